/*
 * Stand-in for com.microsoft.live.LiveUploadOperationListener of the Microsoft Live SDK for
 * Android (not served by any registry): progress and result of LiveConnectClient.uploadAsync,
 * called on the main thread.
 */
package com.microsoft.live;

public interface LiveUploadOperationListener {

    void onUploadCompleted(LiveOperation operation);

    void onUploadFailed(LiveOperationException exception, LiveOperation operation);

    void onUploadProgress(int totalBytes, int remainingBytes, LiveOperation operation);
}
