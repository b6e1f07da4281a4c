/*
 * Runs FTP or FTPS uploads one intent at a time on the service's worker thread. Each intent's
 * extras become an FtpTask, which sums the sizes of the local sources, then connects and logs in,
 * makes the remote folders and pushes each file through a counting stream. That stream drives the
 * progress notification and the delegate callbacks. Cancelling works through a shared static
 * counter: onStartCommand stamps each intent with its value, and a task counts as cancelled once
 * the counter has moved past its stamp. A retry carries on from the first file not yet stored, and
 * every delegate callback is posted to the main thread.
 */
package ru.zenvotia.callrecorder.clouds.ftp.upload;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenvotia.callrecorder.clouds.ftp.upload.schemehandlers.SchemeHandlerFactory;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;

/**
 * Runs the queued FTP upload requests one after another on its worker thread and stops itself
 * when the queue is empty. Each request carries its parameters as extras of the intent it was
 * started with; its delegate stays in a static map under the upload id, since it can't travel in
 * an intent.
 */
public class UploadService extends IntentService {

    /**
     * Handed to the FTP client when each connection is set up; as a non-final static, a new value
     * applies to connections opened after the change.
     */
    public static int BUFFER_SIZE = 4096;

    /**
     * Extra keys the caller puts on the start intent; when an extra is absent, FtpTask uses port
     * 21, a 15000 ms timeout, no retries and no SSL.
     */
    public static final String PARAM_ID = "id";
    public static final String PARAM_HOST = "host";
    public static final String PARAM_PORT = "port";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_SSL = "ssl";
    public static final String PARAM_PROTOCOL = "protocol";
    public static final String PARAM_IMPLICIT = "implicit";
    public static final String PARAM_SOCKET_TIMEOUT = "socketTimeout";
    public static final String PARAM_MAX_RETRIES = "maxRetries";
    /**
     * Parallel lists: the file at localPaths index i is stored under remotePaths index i, so
     * remotePaths must be at least as long as localPaths.
     */
    public static final String PARAM_LOCAL_PATHS = "localPaths";
    public static final String PARAM_REMOTE_PATHS = "remotePaths";
    public static final String PARAM_NOTIFICATION_CONFIG = "notificationConfig";

    /**
     * Written only by onStartCommand, never by callers.
     */
    private static final String PARAM_STOP_MARK = "stopMark";
    private static final String CHANNEL_ID = "SERVICE_CHANNEL_ID";

    /**
     * Keyed by upload id and read and written from more than one thread; registering twice under
     * the same id keeps only the last delegate.
     */
    private static final Map<Integer, UploadStatusDelegate> delegates = new ConcurrentHashMap<>();

    // Raised by stopAllUploads: every request queued before that ends as cancelled
    private static volatile int stopCount = 0;

    /**
     * Delegate callbacks are posted through this handler, so they run on the main thread while the
     * upload itself runs on the worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private NotificationManager notificationManager;

    public UploadService() {
        super("UploadService");
    }

    /**
     * Must be called before the worker thread builds the task for this id, because the constructor
     * takes the delegate out of the map; one registered later stays there until a later task with
     * the same id takes it.
     */
    public static void setUploadStatusDelegate(int uploadId, UploadStatusDelegate delegate) {
        delegates.put(uploadId, delegate);
    }

    /**
     * Ends the running upload and the queued ones.
     */
    public static void stopAllUploads() {
        Logger.d("FTP_ stopAllUploads");
        // Example: three queued requests are stamped 2; this call moves the counter to 3, so all
        // three see isCancelled, while a request started afterwards is stamped 3 and runs
        // normally.
        stopCount++;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification must name an existing channel, and the builder in
        // progress() uses CHANNEL_ID; the channel is created only when it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "CallRecorder Service", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stamp is taken when the start request arrives, not when the worker thread reaches
        // it, so a stop also cancels requests still waiting in the queue.
        if (intent != null) {
            intent.putExtra(PARAM_STOP_MARK, stopCount);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request and is skipped.
        if (intent != null) {
            new FtpTask(intent).run();
        }
    }

    /**
     * One upload request: logs in, makes the remote folders, stores each file and reports.
     */
    private class FtpTask {
        private final int uploadId;
        private final String host;
        private final int port;
        private final String username;
        private final String password;
        private final boolean ssl;
        private final String protocol;
        private final boolean implicit;
        private final int socketTimeout;
        private final int maxRetries;
        private final ArrayList<String> localPaths;
        private final ArrayList<String> remotePaths;
        private final UploadNotificationConfig config;
        /**
         * Value of stopCount when this request arrived; compared with it by isCancelled.
         */
        private final int stopMark;
        /**
         * Removed rather than just read, so the map doesn't keep the delegate once its task has
         * started.
         */
        private final UploadStatusDelegate delegate;

        /**
         * Sum of the lengths reported by the scheme handlers; a source whose size can't be read
         * adds 0.
         */
        private long totalBytes;
        /**
         * Bytes of the files fully stored so far; currentFileBytes holds the bytes read of the
         * file in progress.
         */
        private long doneBytes;
        private long currentFileBytes;
        /**
         * Index of the next file to store; it lives on the task, not on a connection, so it
         * survives a failed attempt.
         */
        private int filesDone;
        /**
         * Starts at -1 so the first progress() call always publishes, even at 0%.
         */
        private int lastPercent = -1;
        private ServerResponse lastResponse;
        private NotificationCompat.Builder notificationBuilder;

        FtpTask(Intent intent) {
            uploadId = intent.getIntExtra(PARAM_ID, 0);
            host = intent.getStringExtra(PARAM_HOST);
            port = intent.getIntExtra(PARAM_PORT, 21);
            username = intent.getStringExtra(PARAM_USERNAME);
            password = intent.getStringExtra(PARAM_PASSWORD);
            ssl = intent.getBooleanExtra(PARAM_SSL, false);
            protocol = intent.getStringExtra(PARAM_PROTOCOL);
            implicit = intent.getBooleanExtra(PARAM_IMPLICIT, false);
            socketTimeout = intent.getIntExtra(PARAM_SOCKET_TIMEOUT, 15000);
            maxRetries = intent.getIntExtra(PARAM_MAX_RETRIES, 0);
            localPaths = intent.getStringArrayListExtra(PARAM_LOCAL_PATHS);
            remotePaths = intent.getStringArrayListExtra(PARAM_REMOTE_PATHS);
            config = intent.getParcelableExtra(PARAM_NOTIFICATION_CONFIG);
            // Falls back to the current counter, so an intent without the stamp is not cancelled
            // at this point.
            stopMark = intent.getIntExtra(PARAM_STOP_MARK, stopCount);
            delegate = delegates.remove(uploadId);
        }

        private boolean isCancelled() {
            return stopMark != stopCount;
        }

        void run() {
            Exception error = null;
            try {
                for (String localPath : localPaths) {
                    // Sizes are summed before any connection is made; an exception here skips the
                    // upload and goes straight to reporting.
                    totalBytes += SchemeHandlerFactory.getInstance().get(localPath).getLength(UploadService.this);
                }
                // Publishes 0% first, so the notification appears before the connection is set up.
                progress();
                // Stops on success, on cancellation or after maxRetries extra tries. With
                // maxRetries 2, attempts 0, 1 and 2 run, and the third failure breaks out. Only
                // IOException is retried; any other exception goes to the outer catch.
                for (int attempt = 0; !isCancelled(); attempt++) {
                    try {
                        upload();
                        completed();
                        return;
                    } catch (IOException e) {
                        error = e;
                        Logger.e("FTP_ upload " + uploadId + " attempt " + (attempt + 1) + " failed: " + e.getMessage());
                        if (attempt >= maxRetries) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                error = e;
            }

            // Checked first, because a cancelled transfer ends in an IOException that should be
            // reported as a cancel, not an error.
            if (isCancelled()) {
                cancelled();
            } else {
                failed(error);
            }
        }

        private void upload() throws Exception {
            // With ssl, protocol names the TLS protocol and implicit makes TLS start as soon as
            // the connection opens, instead of after an AUTH command.
            FTPClient client = ssl ? new FTPSClient(protocol, implicit) : new FTPClient();
            if (ssl) {
                // The server's certificate chain is checked against the trusted CAs and its host
                // name against the certificate.
                ((FTPSClient) client).setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
                ((FTPSClient) client).setEndpointCheckingEnabled(true);
            }
            client.setBufferSize(BUFFER_SIZE);
            // The connect timeout and the default socket timeout apply while connecting; the data
            // timeout applies to each transfer's data connection.
            client.setConnectTimeout(socketTimeout);
            client.setDefaultTimeout(socketTimeout);
            client.setDataTimeout(socketTimeout);
            // Lets the client use UTF-8 for commands when the server advertises it, so non-ASCII
            // remote names are sent correctly.
            client.setAutodetectUTF8(true);

            try {
                client.connect(host, port);
                // The TCP connection can succeed while the server's greeting is a refusal, so the
                // reply code is checked too.
                if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    throw new IOException("Connection refused: " + client.getReplyString());
                }
                // Set only after connect, because it applies to the open socket.
                client.setSoTimeout(socketTimeout);
                if (!client.login(username, password)) {
                    throw new IOException("Login failed: " + client.getReplyString());
                }
                // PBSZ 0 followed by PROT P asks the server to encrypt the data connections as
                // well, not just the control connection.
                if (ssl) {
                    ((FTPSClient) client).execPBSZ(0);
                    ((FTPSClient) client).execPROT("P");
                }
                // Passive mode makes the client open each data connection, which works from behind
                // NAT on mobile networks.
                client.enterLocalPassiveMode();
                // Binary type stores the bytes as they are, with no line-ending conversion.
                if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
                    throw new IOException("Binary mode refused: " + client.getReplyString());
                }
                // Saved so each relative remote path resolves from the login folder; it is null if
                // the server won't report it, and then the folder is not reset.
                String home = client.printWorkingDirectory();

                // A retry goes on with the first file not yet stored
                while (filesDone < localPaths.size()) {
                    // A failed attempt leaves its partial count here without adding it to
                    // doneBytes; zeroing it restarts this file's count for the new attempt.
                    currentFileBytes = 0;
                    storeFile(client, localPaths.get(filesDone), remotePaths.get(filesDone));
                    // Kept for the completed callback, so it always holds the reply to the last
                    // stored file.
                    lastResponse = new ServerResponse(client.getReplyCode(), client.getReplyString());
                    // Moved into doneBytes before being zeroed, so info() neither counts the file
                    // twice nor drops it.
                    doneBytes += currentFileBytes;
                    currentFileBytes = 0;
                    filesDone++;
                    if (home != null) {
                        // Undoes the folder changes storeFile made, so the next relative path
                        // starts from home again.
                        client.changeWorkingDirectory(home);
                    }
                }
                client.logout();
            } finally {
                // Runs on failure as well; a disconnect error is only logged so it doesn't replace
                // the upload's own error.
                if (client.isConnected()) {
                    try {
                        client.disconnect();
                    } catch (IOException e) {
                        Logger.e("FTP_ disconnect: " + e.getMessage());
                    }
                }
            }
        }

        private void storeFile(FTPClient client, String localPath, String remotePath) throws Exception {
            // Example "/rec/calls/a.mp3": slash is 10, the file name is "a.mp3" and the folders
            // are "rec" then "calls". "a.mp3" has slash -1 and no folders; "/a.mp3" has slash 0
            // and only the move to the root.
            int slash = remotePath.lastIndexOf('/');
            String fileName = remotePath.substring(slash + 1);

            // An absolute path starts at the root; a relative one starts from the current folder,
            // which upload() resets to home.
            if (remotePath.startsWith("/")) {
                client.changeWorkingDirectory("/");
            }
            if (slash > 0) {
                for (String folder : remotePath.substring(0, slash).split("/")) {
                    if (folder.isEmpty()) {
                        continue;
                    }
                    // An existing folder is entered; a missing one is made and then entered. If
                    // both fail, the IOException makes run() retry.
                    if (!client.changeWorkingDirectory(folder)
                            && !(client.makeDirectory(folder) && client.changeWorkingDirectory(folder))) {
                        throw new IOException("Can't make the remote folder " + folder + ": " + client.getReplyString());
                    }
                }
            }

            // The wrapper counts bytes and checks for a stop on every read; the stream is closed
            // in the finally block whatever the transfer's outcome.
            InputStream stream = new ProgressStream(SchemeHandlerFactory.getInstance().get(localPath).getInputStream(UploadService.this));
            try {
                // storeFile returns false when the server refuses the transfer; turning that into
                // an IOException makes it retryable.
                if (!client.storeFile(fileName, stream)) {
                    throw new IOException("Can't store " + remotePath + ": " + client.getReplyString());
                }
            } finally {
                stream.close();
            }
        }

        private UploadInfo info() {
            // Includes the partial bytes of the current file, so a report in the middle of a file
            // shows them.
            return new UploadInfo(uploadId, filesDone, doneBytes + currentFileBytes, totalBytes);
        }

        private void progress() {
            // Integer math on longs. Example: done 3000, current 500, total 7000 gives 3500 * 100
            // / 7000 = 50. A total of 0 gives 0 and avoids dividing by zero.
            int percent = totalBytes > 0 ? (int) ((doneBytes + currentFileBytes) * 100 / totalBytes) : 0;
            // Publishes only when the whole percent changes, so reads of a few KB each don't flood
            // the notification manager and the main thread.
            if (percent == lastPercent) {
                return;
            }
            lastPercent = percent;

            if (config != null) {
                // Built once per task and reused, so later calls only move the progress bar.
                if (notificationBuilder == null) {
                    notificationBuilder = new NotificationCompat.Builder(UploadService.this, CHANNEL_ID)
                            .setContentTitle(config.getTitle())
                            .setSmallIcon(config.getIcon())
                            .setOngoing(true);
                    if (config.getClickIntent() != null) {
                        // The upload id serves as the request code, so each upload gets its own
                        // PendingIntent instead of replacing another one.
                        notificationBuilder.setContentIntent(PendingIntent.getActivity(UploadService.this, uploadId,
                                config.getClickIntent(), PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                }
                notificationBuilder.setProgress(100, percent, false);
                notificationManager.notify(notificationId(), notificationBuilder.build());
            }

            if (delegate != null) {
                // Taken on the worker thread before posting, so the callback sees this moment's
                // values and not later ones.
                final UploadInfo uploadInfo = info();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onProgress(getApplicationContext(), uploadInfo);
                    }
                });
            }
        }

        private void completed() {
            Logger.d("FTP_ upload " + uploadId + " completed");
            // Whether the notification is cleared or left depends on the config's flag for this
            // outcome.
            finishNotification(config != null && config.isAutoClearOnSuccess());
            if (delegate != null) {
                final UploadInfo uploadInfo = info();
                // Copied into a final local so the posted Runnable can use it.
                final ServerResponse response = lastResponse;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onCompleted(getApplicationContext(), uploadInfo, response);
                    }
                });
            }
        }

        private void failed(final Exception error) {
            Logger.e("FTP_ upload " + uploadId + " failed: " + error.getMessage());
            finishNotification(config != null && config.isAutoClearOnError());
            if (delegate != null) {
                final UploadInfo uploadInfo = info();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onError(getApplicationContext(), uploadInfo, error);
                    }
                });
            }
        }

        private void cancelled() {
            Logger.d("FTP_ upload " + uploadId + " cancelled");
            finishNotification(config != null && config.isAutoClearOnCancel());
            if (delegate != null) {
                final UploadInfo uploadInfo = info();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onCancelled(getApplicationContext(), uploadInfo);
                    }
                });
            }
        }

        /**
         * Clears the notification, or leaves it, no longer ongoing, without the progress bar.
         */
        private void finishNotification(boolean clear) {
            // A null builder means progress() never showed a notification, because there was no
            // config.
            if (notificationBuilder == null) {
                return;
            }
            if (clear) {
                notificationManager.cancel(notificationId());
            } else {
                notificationBuilder.setProgress(0, 0, false).setOngoing(false);
                notificationManager.notify(notificationId(), notificationBuilder.build());
            }
        }

        private int notificationId() {
            // Each upload gets its own notification, offset from a shared base by the upload id.
            return Constants.FTP_UPLOAD_NOTIFICATION_ID + uploadId;
        }

        /**
         * Counts the bytes read for the progress, and ends the transfer once the uploads are stopped.
         */
        private class ProgressStream extends FilterInputStream {

            ProgressStream(InputStream in) {
                super(in);
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // Sent through the array read so that a single-byte read is also counted and
                // checked for a stop.
                int count = read(one, 0, 1);
                return count == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                // An exception thrown here aborts client.storeFile, and run() then reports the
                // upload as cancelled.
                if (isCancelled()) {
                    throw new IOException("Upload cancelled");
                }
                int count = super.read(buffer, offset, length);
                // The end of the stream (-1) and empty reads add nothing and trigger no progress
                // update.
                if (count > 0) {
                    currentFileBytes += count;
                    progress();
                }
                return count;
            }
        }
    }
}
