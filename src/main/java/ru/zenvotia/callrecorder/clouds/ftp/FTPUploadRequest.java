/*
 * Collects the settings of one FTP upload through chained setters. startUpload gives the upload a
 * process-wide id, registers the delegate under that id with UploadService, and starts
 * UploadService with every setting as an intent extra. Local and remote paths are kept in two
 * parallel lists whose entries pair up by index. The intent is built from the values held at that
 * moment, so setters called after startUpload do not affect an upload already sent.
 */
package ru.zenvotia.callrecorder.clouds.ftp;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadNotificationConfig;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadService;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadStatusDelegate;

/**
 * One FTP upload: the server, the login, the files and how to report. startUpload queues it with
 * UploadService.
 */
public class FTPUploadRequest {

    /**
     * Shared by all requests in the process, so ids start at 1 and each startUpload takes the next
     * one. The counter starts again when the process restarts.
     */
    private static final AtomicInteger lastUploadId = new AtomicInteger();

    private final Context context;
    private final String host;
    private final int port;
    /**
     * Empty rather than null when no login is set, so the username and password extras always hold
     * a string.
     */
    private String username = "";
    private String password = "";
    private final ArrayList<String> localPaths = new ArrayList<>();
    private final ArrayList<String> remotePaths = new ArrayList<>();
    private UploadNotificationConfig notificationConfig;
    private UploadStatusDelegate delegate;
    /**
     * Defaults are plain FTP, "TLS" once SSL is turned on, implicit mode off, a socket timeout of
     * 15000 and no retries.
     */
    private boolean ssl = false;
    private String secureSocketProtocol = "TLS";
    private boolean securityModeImplicit = false;
    private int socketTimeout = 15000;
    private int maxRetries = 0;

    public FTPUploadRequest(Context context, String host, int port) {
        this.context = context;
        this.host = host;
        this.port = port;
    }

    public FTPUploadRequest setUsernameAndPassword(String username, String password) {
        this.username = username;
        this.password = password;
        return this;
    }

    /**
     * @param localPath  path of the file on the device
     * @param remotePath path on the server, relative to the login folder unless it starts with "/"
     */
    public FTPUploadRequest addFileToUpload(String localPath, String remotePath) {
        // Both lists grow together, so index i of localPaths pairs with index i of remotePaths.
        // The same pair added twice is kept twice.
        localPaths.add(localPath);
        remotePaths.add(remotePath);
        return this;
    }

    /**
     * Null shows no notification.
     */
    public FTPUploadRequest setNotificationConfig(UploadNotificationConfig notificationConfig) {
        this.notificationConfig = notificationConfig;
        return this;
    }

    public FTPUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public FTPUploadRequest useSSL(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    public FTPUploadRequest setSecureSocketProtocol(String secureSocketProtocol) {
        this.secureSocketProtocol = secureSocketProtocol;
        return this;
    }

    public FTPUploadRequest setSecurityModeImplicit(boolean securityModeImplicit) {
        this.securityModeImplicit = securityModeImplicit;
        return this;
    }

    public FTPUploadRequest setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public FTPUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    /**
     * @return the upload id the delegate's UploadInfo carries
     */
    public int startUpload() {
        // incrementAndGet keeps ids unique even when two threads start uploads at the same moment.
        int uploadId = lastUploadId.incrementAndGet();
        // The delegate is registered before the service is started. With no delegate, nothing is
        // stored for this id.
        if (delegate != null) {
            UploadService.setUploadStatusDelegate(uploadId, delegate);
        }

        // Every setting is copied into extras and the request object itself is not passed on, so
        // it can be dropped after this call.
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra(UploadService.PARAM_ID, uploadId);
        intent.putExtra(UploadService.PARAM_HOST, host);
        intent.putExtra(UploadService.PARAM_PORT, port);
        intent.putExtra(UploadService.PARAM_USERNAME, username);
        intent.putExtra(UploadService.PARAM_PASSWORD, password);
        intent.putExtra(UploadService.PARAM_SSL, ssl);
        intent.putExtra(UploadService.PARAM_PROTOCOL, secureSocketProtocol);
        intent.putExtra(UploadService.PARAM_IMPLICIT, securityModeImplicit);
        intent.putExtra(UploadService.PARAM_SOCKET_TIMEOUT, socketTimeout);
        intent.putExtra(UploadService.PARAM_MAX_RETRIES, maxRetries);
        intent.putStringArrayListExtra(UploadService.PARAM_LOCAL_PATHS, localPaths);
        intent.putStringArrayListExtra(UploadService.PARAM_REMOTE_PATHS, remotePaths);
        // May be null when no notification was configured; otherwise the config is written into
        // the intent as a Parcelable.
        intent.putExtra(UploadService.PARAM_NOTIFICATION_CONFIG, notificationConfig);
        context.startService(intent);

        // The same id that went into PARAM_ID and keyed the delegate.
        return uploadId;
    }
}
