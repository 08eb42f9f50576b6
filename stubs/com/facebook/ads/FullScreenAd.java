/* Stand-in for the Facebook Audience Network SDK (ad networks cannot be reached here): only what FacebookChannel calls. */
package com.facebook.ads;

/** What the interstitial and the rewarded video share: a placement and a load that fills. */
abstract class FullScreenAd implements Ad {
    private final String placementId;
    boolean loaded = false;

    FullScreenAd(String placementId) {
        this.placementId = placementId;
    }

    abstract AdListener listener();

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void loadAd() {
        final boolean fill = !AdSettings.noFill;
        AdSettings.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    loaded = true;
                    listener().onAdLoaded(FullScreenAd.this);
                } else {
                    listener().onError(FullScreenAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }
}
