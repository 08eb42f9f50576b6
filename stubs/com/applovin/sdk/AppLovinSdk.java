/* Stand-in for the AppLovin SDK (ad networks cannot be reached here): only what AppLovinChannel calls. */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    /** Error code of a load that found no ad. */
    public static final int NO_FILL = 204;

    /** Set only by a test: every load then fails with NO_FILL. */
    public static boolean noFill = false;

    private static final AppLovinSdk instance = new AppLovinSdk();

    public static void initializeSdk(Context context) {
    }

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    /** Runs an SDK callback on the main looper, as the SDK does. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
