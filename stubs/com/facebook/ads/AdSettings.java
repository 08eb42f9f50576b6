/* Stand-in for the Facebook Audience Network SDK (ad networks cannot be reached here): only what FacebookChannel calls. */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

public class AdSettings {
    /** Set only by a test: every load then fails with AdError.NO_FILL. */
    public static boolean noFill = false;

    /** Runs an SDK callback on the main looper, as the SDK does. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
