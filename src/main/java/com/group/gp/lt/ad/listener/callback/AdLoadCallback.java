/*
 * Hands a channel's load report to AdController.onLoaded on the main thread, where the
 * controller's maps are used without locking.
 */
package com.group.gp.lt.ad.listener.callback;

import android.os.Handler;
import android.os.Looper;

import com.group.gp.lt.ad.channel.ChannelType;
import com.group.gp.lt.ad.constants.AdConstants.AdType;
import com.group.gp.lt.ad.controller.AdController;

/**
 * 渠道加载完成的回调, 让等待该渠道和类型的请求开始播放
 */
public class AdLoadCallback {
    /**
     * Bound to the main looper whatever thread constructs the callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** 可以在任何线程调用, 在主线程通知 AdController */
    public void onLoaded(final ChannelType channel, final AdType adType) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdController.getInstance().onLoaded(channel, adType);
            }
        });
    }
}
