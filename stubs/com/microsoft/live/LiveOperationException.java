/*
 * Stand-in for com.microsoft.live.LiveOperationException of the Microsoft Live SDK for Android
 * (not served by any registry): why a LiveConnectClient request failed (no answer from the
 * server, or an HTTP error status).
 */
package com.microsoft.live;

public class LiveOperationException extends Exception {

    LiveOperationException(String message) {
        super(message);
    }

    LiveOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
