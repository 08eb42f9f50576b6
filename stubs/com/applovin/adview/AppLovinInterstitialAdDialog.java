/* Stand-in for the AppLovin SDK (ad networks cannot be reached here): only what AppLovinChannel calls. */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

/** Ready once created, unless loads fail; then its load listener hears NO_FILL. */
public class AppLovinInterstitialAdDialog {
    private final boolean ready = !AppLovinSdk.noFill;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdLoadListener loadListener;

    AppLovinInterstitialAdDialog() {
        if (!ready) {
            AppLovinSdk.post(new Runnable() {
                @Override
                public void run() {
                    loadListener.failedToReceiveAd(AppLovinSdk.NO_FILL);
                }
            });
        }
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    public boolean isAdReadyToDisplay() {
        return ready;
    }

    /** A viewer sees the ad and closes it. */
    public void show() {
        AppLovinSdk.post(new Runnable() {
            @Override
            public void run() {
                AppLovinAd ad = new AppLovinAd() {
                };
                displayListener.adDisplayed(ad);
                displayListener.adHidden(ad);
            }
        });
    }
}
