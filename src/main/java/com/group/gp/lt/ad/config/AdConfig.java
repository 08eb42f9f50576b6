/*
 * Reads ad parameters from the cha.chg asset of AdManager's activity. The first getValue parses
 * the JSON into configMap and stores each top-level value as its toString text, so nested arrays
 * such as slots come back as JSON text for the caller to parse.
 */
package com.group.gp.lt.ad.config;

import android.content.Context;

import com.group.gp.ad.AdManager;
import com.group.gp.logging.Logger;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

/**
 * 广告参数, 第一次使用时从当前活动的 assets/cha.chg 读取
 */
public class AdConfig {
    /** cha.chg 的每个顶层值, 以文本保存 */
    public static Map<String, String> configMap = null;

    /**
     * 读取参数
     * @param key 参数名
     * @param defaultValue 没有该参数时的值
     */
    public static String getValue(String key, String defaultValue) {
        // Parses once. If read returned null because there was no activity, configMap stays null
        // and each later call tries again.
        if (configMap == null) {
            configMap = read(AdManager.getActivity());
        }
        String value = configMap == null ? null : configMap.get(key);
        return value == null ? defaultValue : value;
    }

    /** 读取 cha.chg; 没有活动对象时返回 null, 没有文件时返回空表 */
    static Map<String, String> read(Context context) {
        if (context == null) {
            Logger.logWarning("没有活动对象, 广告参数使用默认值");
            return null;
        }
        Map<String, String> map = new HashMap<String, String>();
        try {
            InputStream in = context.getAssets().open("cha.chg");
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            // An empty asset gives no token, so "{}" is parsed instead and the map stays empty.
            JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            in.close();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // toString turns the number 5 into "5" and an array into its JSON text.
                map.put(key, json.get(key).toString());
            }
        } catch (Exception e) {
            Logger.logWarning("cha.chg 读取失败, 广告参数使用默认值");
            Logger.logException(e);
        }
        // On any exception the map is returned as filled so far; a missing file or bad JSON leaves
        // it empty.
        return map;
    }
}
