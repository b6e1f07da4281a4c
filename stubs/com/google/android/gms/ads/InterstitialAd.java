/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd of the Google Mobile Ads SDK (pre-v20
 * API; v20 removed this class). It serves no ad: loadAd reports a failed load (no fill) to the
 * listener on the main thread, isLoaded stays false and show has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    // The SDK's code for "the request succeeded but no ad was returned".
    private static final int ERROR_CODE_NO_FILL = 3;

    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // The listener is read when the failure is delivered, so one set right after loadAd
        // still hears of it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Never loaded, so there is never an ad to show.
    }
}
