/*
 * Stand-in for com.microsoft.live.LiveAuthException of the Microsoft Live SDK for Android (not
 * served by any registry). The stand-in sign-in never fails, so it is never raised.
 */
package com.microsoft.live;

public class LiveAuthException extends Exception {

    LiveAuthException(String message) {
        super(message);
    }
}
