/* Stand-in for the Google Mobile Ads SDK (not served by the package registries): only what AdMobChannel calls. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    /** Set only by a test: every load then fails with AdRequest.ERROR_CODE_NO_FILL. */
    public static boolean noFill = false;

    public static void initialize(Context context, String appId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }

    /** Runs an SDK callback on the main looper, as the SDK does. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
