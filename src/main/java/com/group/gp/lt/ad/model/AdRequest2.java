/*
 * Mutable request state: AdController rewrites channel to the channel actually chosen and reports
 * results to listener with adType.value.
 */
package com.group.gp.lt.ad.model;

import com.group.gp.lt.ad.channel.ChannelType;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.listener.AdListener2;

/**
 * 一次广告请求
 */
public class AdRequest2 {
    public AdListener2 listener;
    public int slotId;
    /** 渠道不能显示时是否换用其他渠道 */
    public boolean fallback;
    public ChannelType channel;
    public AdType adType;
}
