/*
 * Uploads files to an FTP or FTPS server whose settings come from SharedPreferences, or only tests
 * the connection to it. upload is the entry point. It reads the settings and maps the encryption
 * choice to an SSL flag, a protocol and an implicit or explicit mode. It then either starts
 * connect's background connection test or queues one FTPUploadRequest per file. connect,
 * checkConnectionWithOneRetry and reconnect all build clients through init and log in through
 * logIn, so the test sessions share one set of timeouts and trust settings.
 */
package ru.zenvotia.callrecorder.clouds.ftp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.TransparentActivity;
import ru.zenvotia.callrecorder.clouds.ftp.upload.ServerResponse;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadInfo;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadNotificationConfig;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadService;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadStatusDelegate;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * Holds one shared instance, got through getInstance. The context it keeps is whatever the most
 * recent upload call passed in.
 */
public class FtpUploadMainTask {
    private static FtpUploadMainTask instance=null;
    /**
     * Set only by upload. The handler in connect and checkConnectionWithOneRetry show their
     * messages through it, so upload must have run before either of them.
     */
    private Context mContext;

    private FtpUploadMainTask() { }

    /**
     * Sends NOOP to an open, logged-in session and returns true if it succeeds. A refused NOOP, a
     * closed connection, any other IOException or a NullPointerException each lead to exactly one
     * reconnect attempt, and that attempt's outcome becomes the result. The attempt works on a
     * fresh client inside reconnect, so true here means some session answered. It does not mean
     * the passed client is still usable. An IOException thrown by reconnect itself is not caught
     * here and reaches the caller.
     */
    private boolean checkConnectionWithOneRetry(FTPClient client, String host, int port, String username, String password, boolean ssl, String sslProtocol, boolean securityModeImplicit) throws IOException {
        boolean result=false;

        try {
            result = client.sendNoOp();
            if(!result) {
                Utility.showMessage(mContext, R.string.server_connection_failed);
                if (reconnect(client, host, port, username, password, ssl, sslProtocol, securityModeImplicit)) {
                    result = true;
                    Utility.showMessage(mContext, "Reconnect attempt have succeeded!");
                } else {
                    Utility.showMessage(mContext, "Reconnect attempt failed!");
                }
            }
        }catch(FTPConnectionClosedException exc){
            // This catch must come before the IOException catch, because
            // FTPConnectionClosedException is a subclass of IOException and would otherwise never
            // get its own message.
            Utility.showMessage(mContext, R.string.server_connection_closed);
            if(reconnect(client, host, port, username, password, ssl, sslProtocol, securityModeImplicit)) {
                result = true;
                Utility.showMessage(mContext, "Reconnect attempt have succeeded!");
            }else{
                Utility.showMessage(mContext, "Reconnect attempt have failed!");
            }
        }catch(IOException exc){
            Utility.showMessage(mContext, R.string.server_connection_failed);
            if(reconnect(client, host, port, username, password, ssl, sslProtocol, securityModeImplicit)) {
                result = true;
                Utility.showMessage(mContext, "Reconnect attempt have succeeded!");
            }else{
                Utility.showMessage(mContext, "Reconnect attempt have failed!");
            }
        }catch(NullPointerException exc){
            // A NullPointerException from the client is treated like a closed connection: the same
            // message, then one reconnect.
            Utility.showMessage(mContext, R.string.server_connection_closed);
            if(reconnect(client, host, port, username, password, ssl, sslProtocol, securityModeImplicit)) {
                result = true;
                Utility.showMessage(mContext, "Reconnect attempt have succeeded!");
            }else{
                Utility.showMessage(mContext, "Reconnect attempt have failed!");
            }
        }

        return result;
    }

    /**
     * Disables the preference, then runs login and NOOP checks on a new thread. The result comes
     * back to the thread that called connect through a Handler built with no Looper argument, so
     * connect must be called from a thread that has a Looper, such as the UI thread.
     */
    private void connect(final String host, final int port, final String username, final String password, final boolean ssl, final String sslProtocol, final boolean securityModeImplicit, final Preference preference) {
        preference.setEnabled(false);

        // Only message code 1 is handled. It re-enables the preference and picks the message by
        // comparing the obj's text with "true", ignoring case. A Boolean false and the string
        // "false" therefore both show the no-connection message.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:{
                        preference.setEnabled(true);
                        if(msg.obj.toString().equalsIgnoreCase("true")) {
                            Utility.showMessage(mContext, R.string.server_connection_ok);
                        }else{
                            Utility.showMessage(mContext, R.string.no_connection);
                        }
                        break;
                    }
                }
            }
        };

        // Each exit sends message 1, so the preference is re-enabled: success, failed login or
        // NOOP, and any exception. That includes the IllegalStateException init throws for
        // trust-manager setup errors.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                FTPClient client = null;
                try{
                    client = init(ssl, sslProtocol, securityModeImplicit);
                    client.connect(host, port);
                    // USER and PASS are sent only when they are set, and the last reply must
                    // complete the login. With no stored login, the NOOP check runs on a session
                    // that has not logged in.
                    if (logIn(client, username, password) && checkConnectionWithOneRetry(client, host, port, username, password, ssl, sslProtocol, securityModeImplicit)) {
                        handler.obtainMessage(1, "true").sendToTarget();

                    }else{
                        handler.obtainMessage(1, "false").sendToTarget();
                    }
                } catch(Exception exc) {
                    Logger.e(exc.getMessage());
                    try {
                    // Posts a Boolean rather than a String. The handler's toString comparison
                    // still treats it as a failure.
                    handler.obtainMessage(1, false).sendToTarget();}
                    catch (Exception ex)
                    {
                        Logger.e(ex.getMessage());
                    }
                } finally {
                    // Closes the test session on every path. A disconnect IOException is only
                    // logged.
                    try {
                        if (client != null && client.isConnected())
                            client.disconnect();
                    } catch (IOException exc) {
                        Logger.e(exc.getMessage());
                    }
                }
                }
        };
        // Start thread:
        Thread thr = new Thread(runnable);
        thr.start();
    }

    /**
     * @return the shared instance of FtpUploadMainTask
     */
    public static FtpUploadMainTask getInstance() {
        // Lazy creation on first call. Later calls return the same object.
        if(instance==null) {
            instance = new FtpUploadMainTask();
        }
        return instance;
    }

    /**
     * Builds an unconnected client. With ssl set it makes an FTPSClient with the given protocol
     * and implicit flag; otherwise it makes a plain FTPClient. Both kinds get the upload buffer
     * size, 15000 ms default and connect timeouts, and UTF-8 autodetection.
     */
    private FTPClient init(boolean ssl, String sslProtocol, boolean securityModeImplicit) {
        FTPClient client;

        if (ssl) {
            // A null or empty protocol falls back to "TLS", so callers may pass either.
            if(sslProtocol == null || sslProtocol.isEmpty()) {
                sslProtocol = "TLS";
            }
            FTPSClient ftpsClient = new FTPSClient(sslProtocol, securityModeImplicit);
            // The server's certificate chain is checked against the trusted CAs and its host name
            // against the certificate.
            try {
                ftpsClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
            } catch (GeneralSecurityException exc) {
                // Wraps the checked exception so init needs no throws clause. connect's
                // catch(Exception) turns it into a failed check.
                throw new IllegalStateException(exc);
            }
            ftpsClient.setEndpointCheckingEnabled(true);
            client = ftpsClient;
            Logger.d("RJF_ Created FTP over SSL (FTPS) client with " + sslProtocol + " protocol and " + (securityModeImplicit ? "implicit security" : "explicit security"));
        } else {
            client = new FTPClient();
        }
        client.setBufferSize(UploadService.BUFFER_SIZE);
        client.setDefaultTimeout(15000);
        client.setConnectTimeout(15000);
        client.setAutodetectUTF8(true);

        return client;
    }

    /**
     * Sends USER and PASS, each only when it is set. True when the last reply completes the login,
     * or when there was nothing to send.
     */
    private static boolean logIn(FTPClient client, String username, String password) throws IOException {
        // Starts at 200, a positive completion code, so with both fields null the login counts as
        // done. For example, USER returning 331 and then PASS returning 230 gives true. USER
        // returning 331 with a null password leaves 331, which is not 2xx, so the result is false.
        int loginReply = FTPReply.COMMAND_OK;
        if(username!=null)
            loginReply = client.user(username);
        if(password!=null)
            loginReply = client.pass(password);
        return FTPReply.isPositiveCompletion(loginReply);
    }

    /*Should be called from network thread*/
    private boolean reconnect(FTPClient client, String host, int port, String username, String password, boolean ssl, String sslProtocol, boolean securityModeImplicit) throws IOException {
        
        // Disconnects the old session first. Then it repeats connect's connect, USER and PASS
        // sequence on a new client with the same settings, and returns whether that session logged
        // in and answered NOOP. The new session is closed before returning.
        if(client != null) {
            // Disconnects the caller's client, so after a reconnect attempt the original session
            // is closed whatever the outcome.
            client.disconnect();
        }
        // Reassigns only the local parameter. The caller's reference still points at the
        // disconnected client.
        client = init(ssl, sslProtocol, securityModeImplicit);
        try {
            client.connect(host, port);
            return logIn(client, username, password) && client.sendNoOp();
        } finally {
            if(client.isConnected())
                client.disconnect();
        }
    }

    /**
     * Only asks Utility to stop the uploading dialog for the given activity.
     */
    public void stop(AppCompatActivity activity){
        Logger.d("AAS_ stop in FtpUploadMainTask ");
        Utility.stopUploadingDialog(activity);
    }

    /**
     * With checkNow true, it only tests the server and uses neither filesToUpload nor the
     * notification settings. Otherwise it queues one upload per file, and does nothing when the
     * host is unset or the file array is null.
     */
    public void upload(Context context, SharedPreferences sharedPreferences, File[] filesToUpload, boolean checkNow, Preference preference) {
        mContext = context;
        String host = sharedPreferences.getString("cloud_ftp_server_address", null);
        // The port is stored as text. A value that is not a number makes Integer.valueOf throw
        // NumberFormatException out of upload before anything starts.
        int port = Integer.valueOf(sharedPreferences.getString("cloud_ftp_server_port", "21"));
        String username = sharedPreferences.getString("cloud_ftp_server_login", null);
        String password = sharedPreferences.getString("cloud_ftp_server_pass", null);
        // The remote folder always ends in "/". For example, a directory "calls" and a cloud name
        // "a.mp3" give "calls/a.mp3".
        String folder = sharedPreferences.getString("cloud_ftp_directory_name", context.getResources().getString(R.string.application_folder)) + "/";
        boolean showNotification=sharedPreferences.getBoolean("cloud_ftp_notification", true);
        String ssl_type=sharedPreferences.getString("cloud_ftp_encryption", "ftp");


        boolean ssl=false;
        String sslProtocol="TLS";
        boolean securityModeImplicit=false;
        // Matches the choice ignoring case. A value that matches no branch keeps the defaults
        // above, meaning plain FTP with no encryption.
        if(ssl_type.equalsIgnoreCase("ftp"))
        {
            ssl=false;
            sslProtocol="TLS";
            securityModeImplicit=false;
        }
        else if(ssl_type.equalsIgnoreCase("ftps_tls_implicit"))
        {
            ssl=true;
            sslProtocol="TLS";
            securityModeImplicit=true;
        }
        else if(ssl_type.equalsIgnoreCase("ftps_tls_explicit"))
        {
            ssl=true;
            sslProtocol="TLS";
            securityModeImplicit=false;
        }
        else if(ssl_type.equalsIgnoreCase("ftps_ssl_implicit"))
        {
            ssl=true;
            sslProtocol="SSL";
            securityModeImplicit=true;
        }
        else if(ssl_type.equalsIgnoreCase("ftps_ssl_explicit"))
        {
            ssl=true;
            sslProtocol="SSL";
            securityModeImplicit=false;
        }

        if(checkNow) {
            // With no host, nothing runs and the preference keeps its current enabled state.
            if(host!=null)
                connect(host, port, username, password, ssl, sslProtocol, securityModeImplicit, preference);
            return;
        } else{
            Logger.d("FTP_ upload");
            if(filesToUpload!=null){
                Logger.d("FTP_ filesToUpload not null");
                for (File file : filesToUpload) {

                    // The remote name comes from Utility.getCloudFileName using the preferences,
                    // not from the local name as is.
                    String newFileName = Utility.getCloudFileName(context, sharedPreferences, file.getName());
                    // Checked inside the loop, so with no host each file is skipped and nothing is
                    // queued.
                    if(host!=null){
                        //Get ready for notification:
                        Intent intent = new Intent(mContext, TransparentActivity.class);
                        intent.setAction("action_ftp_clousd");
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK is needed because the intent may be started from a context that
                        // is not an activity, such as a notification tap.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        UploadNotificationConfig config = null;
                        // With notifications off, config stays null and the request gets a null
                        // notification config.
                        if(showNotification) {
                            config = new UploadNotificationConfig();
                            config.setTitle(newFileName);
                            config.setIcon(android.R.drawable.stat_sys_upload);
                            config.setAutoClearOnSuccess(true);
                            config.setAutoClearOnCancel(true);
                            config.setAutoClearOnError(true);
                            config.setClickIntent(intent);
                        }

                        try {
                            // Null login fields become empty strings for the request. The
                            // delegate's callbacks only log, so upload results are not reported
                            // back to the caller or the preference.
                            FTPUploadRequest request = new FTPUploadRequest(mContext, host, port)
                                    .setUsernameAndPassword((username != null) ? username : "", (password != null) ? password : "")
                                    .addFileToUpload(file.getAbsolutePath(), folder + newFileName)
                                    .setNotificationConfig(config)
                                    .setDelegate(new UploadStatusDelegate() {
                                        @Override
                                        public void onProgress(Context context, UploadInfo uploadInfo) {
                                            Logger.d("RJF_ onProgress");
                                        }

                                        @Override
                                        public void onError(Context context, UploadInfo uploadInfo, Exception exception) {
                                            Logger.d("RJF_ onError exception=" + exception.getMessage());
                                        }

                                        @Override
                                        public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                                            Logger.d("RJF_ onCompleted");
                                        }

                                        @Override
                                        public void onCancelled(Context context, UploadInfo uploadInfo) {
                                            Logger.d("RJF_ onCancelled");
                                        }
                                    })
                                        .useSSL(ssl)
                                        .setSecureSocketProtocol(sslProtocol);

                                // Mode, a 10000 ms socket timeout and 2 retries are passed on to
                                // the request before startUpload, which returns the id that is
                                // logged.
                                int uploadId = request.setSecurityModeImplicit(securityModeImplicit)
                                    .setSocketTimeout(10000)
                                    .setMaxRetries(2)
                                    .startUpload();
                                Logger.d("RJF_ uploadId=" + uploadId);

                        } catch (Exception exc) {
                            // A failure building or starting one file's request is logged, and the
                            // loop goes on to the next file.
                            Logger.e(exc.getMessage());
                        }
                    }
                }
            }
            else
            {
                Logger.d("FTP_ filesToUploadd null");
            }
        }
    }


}
