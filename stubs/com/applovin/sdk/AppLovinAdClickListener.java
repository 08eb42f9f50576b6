/* Stand-in for the AppLovin SDK (ad networks cannot be reached here): only what AppLovinChannel calls. */
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
