package com.group.gp.lt.ad.config;

import android.content.Context;

import java.util.Map;

/**
 * 读取游戏id
 */
public class GameIdReader {

    /** cha.chg 中的 gameId (如 lt_10086), 没有时返回 null */
    public static String readGameId(Context context) {
        Map<String, String> map = AdConfig.read(context);
        return map == null ? null : map.get("gameId");
    }
}
