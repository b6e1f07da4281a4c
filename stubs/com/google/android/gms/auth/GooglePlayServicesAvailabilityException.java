/*
 * Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException of Google
 * Play services auth, as google-api-client-android's GooglePlayServicesAvailabilityIOException
 * reads it. The stand-in Play services is always available, so it is never raised.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
