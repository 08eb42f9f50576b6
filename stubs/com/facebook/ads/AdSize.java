/* Stand-in for the Facebook Audience Network SDK (ad networks cannot be reached here): only what FacebookChannel calls. */
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
