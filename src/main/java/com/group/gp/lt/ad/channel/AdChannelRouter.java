/*
 * Maps a ChannelType to its channel object. admob, applovin and facebook go to their singletons,
 * and every other type shares one lazily built channel that supports nothing and can show nothing.
 */
package com.group.gp.lt.ad.channel;

import com.group.gp.lt.ad.channel.admob.AdMobChannel;
import com.group.gp.lt.ad.channel.applovin.AppLovinChannel;
import com.group.gp.lt.ad.channel.facebook.FacebookChannel;
import com.group.gp.lt.ad.constants.AdConstants.AdType;

/**
 * 按渠道类型取得渠道
 */
public class AdChannelRouter {
    /** Null 和 unity 共用的渠道, 不支持任何广告 */
    private static AdChannel none = null;

    public static AdChannel getChannel(ChannelType type) {
        switch (type) {
            case admob:
                return AdMobChannel.getInstance();
            case applovin:
                return AppLovinChannel.getInstance();
            case facebook:
                return FacebookChannel.getInstance();
            default:
                // Created once and then reused. Because its isSupported and canShow are always
                // false, load runs no hook on it and firstCanShow always passes over it.
                if (none == null) {
                    none = new AdChannel() {
                        @Override
                        public ChannelType getChannel() {
                            return ChannelType.Null;
                        }

                        @Override
                        public boolean isSupported(AdType type) {
                            return false;
                        }

                        @Override
                        public boolean canShow(AdType type) {
                            return false;
                        }
                    };
                }
                return none;
        }
    }
}
