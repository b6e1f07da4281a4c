/*
 * Stand-in for com.microsoft.live.LiveAuthListener of the Microsoft Live SDK for Android (not
 * served by any registry): the result of login, initialize and logout.
 */
package com.microsoft.live;

public interface LiveAuthListener {

    void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState);

    void onAuthError(LiveAuthException exception, Object userState);
}
