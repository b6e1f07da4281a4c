/*
 * Stand-in for com.google.android.gms.ads.MobileAds of the Google Mobile Ads SDK (pre-v20 API).
 * The ad service is not part of this build: initialize does no work, and no ad is ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.d("MobileAds", "initialize " + applicationCode + " (stand-in, no ads are served)");
    }
}
