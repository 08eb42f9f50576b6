/* Stand-in for the Facebook Audience Network SDK (ad networks cannot be reached here): only what FacebookChannel calls. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner: a real View whose loads report to its listener. */
public class AdView extends View implements Ad {
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        final boolean fill = !AdSettings.noFill;
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    listener.onAdLoaded(AdView.this);
                } else {
                    listener.onError(AdView.this, AdError.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
    }
}
