/*
 * Immutable snapshot of one upload's progress. It holds the upload's id from
 * FTPUploadRequest.startUpload, how many files are finished, and the bytes sent out of the total.
 * The constructor is package-private, so code outside the upload package can only read these
 * values.
 */
package ru.zenvotia.callrecorder.clouds.ftp.upload;

/**
 * State of one upload when it is reported to the delegate.
 */
public class UploadInfo {

    private final int uploadId;
    private final int filesDone;
    private final long uploadedBytes;
    private final long totalBytes;

    UploadInfo(int uploadId, int filesDone, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.filesDone = filesDone;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public int getUploadId() {
        return uploadId;
    }

    public int getFilesDone() {
        return filesDone;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }
}
