/*
 * Stand-in for com.google.android.gms.ads.AdSize of the Google Mobile Ads SDK (pre-v20 API).
 * Only the size the code sets is here; the stand-in AdView shows no ad of any size.
 */
package com.google.android.gms.ads;

public class AdSize {

    // A banner as wide as the screen.
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
