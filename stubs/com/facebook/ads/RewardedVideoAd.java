/* Stand-in for the Facebook Audience Network SDK (ad networks cannot be reached here): only what FacebookChannel calls. */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends FullScreenAd {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    @Override
    AdListener listener() {
        return listener;
    }

    public void setAdListener(RewardedVideoAdListener adListener) {
        listener = adListener;
    }

    /** A viewer watches the video to the end and closes it. */
    public void show() {
        loaded = false;
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoggingImpression(RewardedVideoAd.this);
                listener.onRewardedVideoCompleted();
                listener.onRewardedVideoClosed();
            }
        });
    }
}
