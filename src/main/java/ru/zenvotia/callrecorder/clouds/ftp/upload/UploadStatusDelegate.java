package ru.zenvotia.callrecorder.clouds.ftp.upload;

import android.content.Context;

/**
 * Receives the state of one upload. UploadService calls it on the main thread.
 */
public interface UploadStatusDelegate {

    void onProgress(Context context, UploadInfo uploadInfo);

    void onError(Context context, UploadInfo uploadInfo, Exception exception);

    void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse);

    void onCancelled(Context context, UploadInfo uploadInfo);
}
