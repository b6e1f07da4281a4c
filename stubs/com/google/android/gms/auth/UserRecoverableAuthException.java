/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services
 * auth, as google-api-client-android's UserRecoverableAuthIOException reads it: an auth failure
 * the user can fix through the activity its intent starts. The stand-in sign-in never raises it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
