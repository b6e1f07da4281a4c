/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthUtil of Google Play services auth, with the
 * two methods google-api-client-android's GoogleAccountCredential calls. Play services is the
 * sign-in service, not part of this build: there is no real OAuth, the token for an account is
 * "token-" followed by the account name, and invalidating it changes nothing.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("No account selected");
        }
        return "token-" + accountName;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
