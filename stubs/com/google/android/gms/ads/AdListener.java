/*
 * Stand-in for com.google.android.gms.ads.AdListener of the Google Mobile Ads SDK (pre-v20 API,
 * which still has onAdFailedToLoad(int) and onAdLeftApplication). Every callback does nothing
 * unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
