/* Stand-in for the AppLovin SDK (ad networks cannot be reached here): only what AppLovinChannel calls. */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private boolean ready = false;

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void preload(final AppLovinAdLoadListener listener) {
        final boolean fill = !AppLovinSdk.noFill;
        AppLovinSdk.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    ready = true;
                    listener.adReceived(new AppLovinAd() {
                    });
                } else {
                    listener.failedToReceiveAd(AppLovinSdk.NO_FILL);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ready;
    }

    /** A viewer watches the video to the end, its reward is verified, and it closes. */
    public void show(Context context, final AppLovinAdRewardListener rewardListener, Object playbackListener,
                     final AppLovinAdDisplayListener displayListener) {
        ready = false;
        AppLovinSdk.post(new Runnable() {
            @Override
            public void run() {
                AppLovinAd ad = new AppLovinAd() {
                };
                // Every show here verifies the reward and ignores the playback listener, whereas
                // the AppLovin SDK reports playback to that listener and can reject or fail reward
                // validation.
                displayListener.adDisplayed(ad);
                rewardListener.userRewardVerified(ad, new HashMap<String, String>());
                displayListener.adHidden(ad);
            }
        });
    }
}
