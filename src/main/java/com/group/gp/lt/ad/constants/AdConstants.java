/*
 * Holds the AdType enum, whose value numbers are what listeners receive.
 */
package com.group.gp.lt.ad.constants;

/**
 * 广告常量
 */
public class AdConstants {

    /** 广告类型, value 是回调给游戏的数值 */
    public enum AdType {
        Null(0), AD(1), Video(2), Banner(3);

        public final int value;

        AdType(int value) {
            this.value = value;
        }
    }
}
