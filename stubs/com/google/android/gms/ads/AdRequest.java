/*
 * Stand-in for com.google.android.gms.ads.AdRequest (and its Builder) of the Google Mobile Ads
 * SDK (pre-v20 API). The request carries nothing, since the stand-in ad views serve no ad.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
