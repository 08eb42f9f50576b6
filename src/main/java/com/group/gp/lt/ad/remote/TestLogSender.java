/*
 * Posts a UTF-8 JSON body to a URL, turns any non-2xx status into an IOException, and disconnects
 * in every case.
 */
package com.group.gp.lt.ad.remote;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 发送测试日志
 */
public class TestLogSender {

    /**
     * 以 POST 发送 JSON 内容
     * @throws IOException 连接失败或服务器没有返回 2xx
     */
    public static void send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 / 100 = 2 passes, while 302 or 500
            // throw.
            if (code / 100 != 2) {
                throw new IOException("测试日志发送失败: " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
