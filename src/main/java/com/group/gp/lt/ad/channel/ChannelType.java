package com.group.gp.lt.ad.channel;

/**
 * 广告渠道. unity 没有 Java 渠道, 由游戏一侧提供.
 */
public enum ChannelType {
    Null, admob, applovin, facebook, unity;

    /** 渠道的小写名称 */
    public String GetName() {
        return name().toLowerCase();
    }
}
