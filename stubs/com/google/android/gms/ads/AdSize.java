/* Stand-in for the Google Mobile Ads SDK (not served by the package registries): only what AdMobChannel calls. */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
