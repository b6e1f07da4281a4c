/*
 * Stand-in for com.microsoft.live.LiveAuthClient of the Microsoft Live SDK for Android (not
 * served by any registry). Sign-in is a service outside this build, so there is no OAuth and no
 * sign-in page: login and initialize report CONNECTED with a new session, logout reports UNKNOWN
 * with no session, each to the listener on the main thread.
 */
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LiveAuthClient {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LiveAuthClient(Context context, String clientId) {
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        complete(LiveStatus.CONNECTED, new LiveConnectSession(), listener);
    }

    public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
        complete(LiveStatus.CONNECTED, new LiveConnectSession(), listener);
    }

    public void logout(LiveAuthListener listener) {
        complete(LiveStatus.UNKNOWN, null, listener);
    }

    private void complete(final LiveStatus status, final LiveConnectSession session, final LiveAuthListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthComplete(status, session, null);
            }
        });
    }
}
