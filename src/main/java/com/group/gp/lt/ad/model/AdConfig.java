/*
 * One parsed slot from cha.chg; AdController fills it, using probability 1000 and maxShowCount 0
 * when these are absent.
 */
package com.group.gp.lt.ad.model;

import com.group.gp.lt.ad.channel.ChannelType;
import com.group.gp.lt.ad.constants.AdConstants.AdType;

/**
 * 广告位配置
 */
public class AdConfig {
    public int slotId;
    public AdType adType;
    public ChannelType channel;
    /** 显示概率, 0-1000 */
    public int probability;
    /** 最大显示次数, 0 表示不限 */
    public int maxShowCount;
}
