/*
 * Stand-in for com.microsoft.live.LiveConnectSession of the Microsoft Live SDK for Android (not
 * served by any registry): the session a sign-in hands to LiveAuthListener and the app hands to
 * LiveConnectClient. The stand-in sign-in has no real OAuth, so the session carries no token.
 */
package com.microsoft.live;

public class LiveConnectSession {

    LiveConnectSession() {
    }
}
