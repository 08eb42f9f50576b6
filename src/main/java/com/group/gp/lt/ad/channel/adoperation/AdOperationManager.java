/*
 * Asks the operation server whether interstitials may be shown for this package. request builds
 * the URL from UrlConfig and the package name, fetches JSON on a new thread, and posts onCanShow
 * to the main looper unless the answer's show field is 0.
 */
package com.group.gp.lt.ad.channel.adoperation;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.common.UrlConfig;
import com.group.gp.logging.Logger;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * 向运营服务器询问插屏是否可以显示
 */
public class AdOperationManager {
    /**
     * Lazy singleton without locking; it holds no other state.
     */
    private static AdOperationManager instance = null;

    private AdOperationManager() {
    }

    public static AdOperationManager getInstance() {
        if (instance == null) {
            instance = new AdOperationManager();
        }
        return instance;
    }

    /**
     * 在工作线程请求运营参数; 除非服务器回答 "show":0, 在主线程调用 onCanShow.
     * 服务器无法访问时不拦截广告.
     */
    public void request(Activity activity, final AdOperationCallback callback) {
        final String url = UrlConfig.getInstance().getURL_REQ_ADOPERATION() + "?package=" + activity.getPackageName();
        new Thread() {
            @Override
            public void run() {
                // Starts true, so a timeout, HTTP error or bad JSON, all caught below, still lets
                // the ad through.
                boolean canShow = true;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream in = connection.getInputStream();
                    // The \A delimiter makes the Scanner return the whole body as one token.
                    JSONObject params = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    in.close();
                    connection.disconnect();
                    // A missing show key counts as 1: {"show":0} blocks, while {"show":2} or {}
                    // allow.
                    canShow = params.optInt("show", 1) != 0;
                } catch (Exception e) {
                    Logger.logException(e);
                }
                Logger.logInfo("AdOperation show: " + canShow);
                if (canShow) {
                    // Posts to the main looper, so the callback runs on the UI thread; when the ad
                    // is blocked, the callback is never called.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCanShow();
                        }
                    });
                }
            }
        }.start();
    }
}
