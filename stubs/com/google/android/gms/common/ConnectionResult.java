/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services. Play
 * services is a host program on the device, not part of this build; the stand-in always reports
 * SUCCESS, so a result never carries a resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // Without a resolution there is nothing to start.
    }
}
