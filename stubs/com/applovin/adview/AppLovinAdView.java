/* Stand-in for the AppLovin SDK (ad networks cannot be reached here): only what AppLovinChannel calls. */
package com.applovin.adview;

import android.content.Context;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

/** A banner: a real View whose loads report to its load listener. */
public class AppLovinAdView extends View {
    private AppLovinAdLoadListener loadListener;

    public AppLovinAdView(AppLovinAdSize size, Context context) {
        super(context);
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void loadNextAd() {
        final boolean fill = !AppLovinSdk.noFill;
        AppLovinSdk.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    loadListener.adReceived(new AppLovinAd() {
                    });
                } else {
                    loadListener.failedToReceiveAd(AppLovinSdk.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
    }
}
