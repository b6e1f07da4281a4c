/*
 * Stand-in for com.microsoft.live.LiveOperationListener of the Microsoft Live SDK for Android
 * (not served by any registry): the result of LiveConnectClient.getAsync / postAsync, called on
 * the main thread.
 */
package com.microsoft.live;

public interface LiveOperationListener {

    void onComplete(LiveOperation operation);

    void onError(LiveOperationException exception, LiveOperation operation);
}
