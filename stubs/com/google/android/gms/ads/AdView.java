/* Stand-in for the Google Mobile Ads SDK (not served by the package registries): only what AdMobChannel calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner: a real View whose loads report to its listener. */
public class AdView extends View {
    private AdListener listener = new AdListener() {
    };

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean fill = !MobileAds.noFill;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void destroy() {
    }
}
