// Stand-in for Google Mobile Ads (play-services-ads); not the real library: ad event callbacks.
// No ad is ever loaded, so only onAdFailedToLoad is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
