/*
 * Stand-in for com.microsoft.live.LiveStatus of the Microsoft Live SDK for Android (not served by
 * any registry). The stand-in sign-in reports CONNECTED after login and initialize, and UNKNOWN
 * after logout.
 */
package com.microsoft.live;

public enum LiveStatus {
    CONNECTED,
    UNKNOWN
}
