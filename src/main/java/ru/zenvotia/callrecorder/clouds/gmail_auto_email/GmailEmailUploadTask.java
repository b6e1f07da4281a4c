/*
 * Emails files through the Gmail API as attachments. upload stores its inputs in static fields,
 * builds a Gmail client for the saved account and starts one worker thread. That thread groups the
 * files into batches whose total size stays under Constants.MAX_UPLOAD_SIZE_FILE. Each batch goes
 * through unload, then uploadFiles, then toMimeMessage, and is sent as one message in 256 KB
 * chunks. Files at or over the limit are split by FileUtils.splitFile, and each piece is mailed
 * alone. A shared progress notification tracks the send, and interruptThread stops the thread from
 * sending further batches.
 */
package ru.zenvotia.callrecorder.clouds.gmail_auto_email;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.GmailAutoEmailActivity;
import ru.zenvotia.callrecorder.dialogs.StopUploadDialogActivity;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class GmailEmailUploadTask {

    /**
     * Built in upload and used by uploadFiles. upload must therefore run before any message is
     * sent.
     */
    private Gmail mService = null;
    /**
     * The notification fields are static so that the static finishCreation reaches the
     * notification that the latest upload call set up. A new upload call replaces them.
     */
    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder notificationBuilder;
    private static Notification notification; //object of notification
    /**
     * Preferences passed to upload. They supply the recipient, subject, body, notification switch
     * and attachment naming.
     */
    private static SharedPreferences mUserprefs;
    private static File[] mFilesToUpload;
    /**
     * Written by the worker thread as it walks mFilesToUpload. It holds the index of the file
     * being batched.
     */
    private static int mCurrentFileIndex;
    private static int mFilesUploaded;
    /**
     * The worker started by upload. Before the first upload it is null, so interruptThread's call
     * fails and the catch there only logs it.
     */
    private static Thread upThread;

    /**
     * Serializes the MIME message and base64url-encodes the bytes into the raw field of a Gmail
     * Message.
     */
    private Message createMessageWithEmail(MimeMessage email)
            throws MessagingException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        email.writeTo(bytes);
        String encodedEmail = Base64.encodeBase64URLSafeString(bytes.toByteArray());
        Message message = new Message();
        message.setRaw(encodedEmail);
        return message;
    }

    /**
     * Static so it can be called from outside and from the progress listener. It fetches the
     * NotificationManager itself in case no upload has set one.
     */
    public static void finishCreation (Context context, boolean isSuccess) {
        // When the task is complete, remove the progress bar from view
        if (notificationManager == null) notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On success a full bar is posted just before the cancel below. In every case the
        // notification ends up removed. This branch needs notificationBuilder, which only upload
        // creates.
        if (isSuccess) {
            notificationBuilder.setProgress(100, 100, false);
            notification = notificationBuilder.build();
            notificationManager.notify(Constants.GMAIL_EMAIL_UPLOAD_NOTIFICATION_ID, notification);
        }

        // Cancel the notification
        notificationManager.cancel(Constants.GMAIL_EMAIL_UPLOAD_NOTIFICATION_ID);
    }

    /**
     * Posts an indeterminate upload notification, titled with the configured subject or else the
     * app name. It does nothing when the gmail_email_notification preference is off (it defaults
     * to on).
     */
    private void initNotice(Context context) {
        String noticeTitle = mUserprefs.getString("gmail_email_subject", Utility.getApplicationName(context));

        /* Display a notification and allow the user to cancel the operation */
        if (mUserprefs.getBoolean("gmail_email_notification", true)) {

            // Create the progress notification and set it to ongoing
            notificationBuilder
                    .setContentTitle(noticeTitle)
                    .setContentText(Utility.getApplicationName(context) + " - " + context.getResources().getString(R.string.gmail_auto_email))
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setColor(0)
                    .setProgress(100, 0, true)
                    .setOngoing(true);
            // Tapping the notification opens StopUploadDialogActivity. The intent carries the
            // notification id as its action.
            Intent notificationIntent = new Intent(context, StopUploadDialogActivity.class);
            notificationIntent.setAction(String.valueOf(Constants.GMAIL_EMAIL_UPLOAD_NOTIFICATION_ID));
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The notification is built first because the PendingIntent is assigned straight to
            // its contentIntent field rather than through the builder.
            notification = notificationBuilder.build();
            // If the "cancel" button is clicked, stop the transfer and dismiss the notification.
            notification.contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    notificationIntent,
                    0);
            notificationManager.notify(Constants.GMAIL_EMAIL_UPLOAD_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Only sets the worker's interrupt flag. unload and the oversized-file loop check that flag
     * before each send, so batches not yet started are skipped.
     */
    public static void interruptThread() {
        try {
            upThread.interrupt();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Turns the uploader's 0..1 fraction into a whole percent. For example, 0.4372 becomes 43.72,
     * which rounds to 44.
     */
    private void publishProgress(double percentsProgress) {

        Logger.d("RJM_ onProgressUpdate bytes="+percentsProgress);

        // Math.round returns a long, so the cast narrows it to int. Inputs in 0..1 give 0..100.
        int progress = (int) Math.round(percentsProgress*100);
        Logger.d("RJM_ progress = " + progress);

        notificationBuilder.setProgress(100, progress, false);
        notification = notificationBuilder.build();
        notificationManager.notify(Constants.GMAIL_EMAIL_UPLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Builds a multipart message. The first part is the body text, followed by one base64
     * attachment per file. Attachment names come from Utility.getCloudFileName and are
     * MIME-encoded so that non-ASCII names survive the headers.
     */
    private MimeMessage toMimeMessage(Context context, String from, String[] to, String subject, String body, ArrayList<File> fileToAttach) throws MessagingException {
        Properties props = new Properties();
        Session session = Session.getDefaultInstance(props, null);
        MimeMessage email = new MimeMessage(session);
        email.setFrom(new InternetAddress(from));

        // Each comma-separated recipient becomes an InternetAddress. A malformed one throws a
        // MessagingException, which unload catches.
        InternetAddress[] mimeTo = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            mimeTo[i] = new InternetAddress(to[i]);
        }
        email.setRecipients(javax.mail.Message.RecipientType.TO, mimeTo);
        email.setSubject(subject);
        email.setSentDate(new Date());

        MimeBodyPart mimetext = new MimeBodyPart();
        mimetext.setContent(body, "text/html");
        mimetext.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");

        Multipart mainPart = new MimeMultipart();

        mainPart.addBodyPart(mimetext);

        // With a null or empty list the message is still built with only the text part, but the
        // progress notification is cancelled at the else branch.
        if (fileToAttach != null && fileToAttach.size() > 0) {
            for (File f : fileToAttach) {
                MimeBodyPart attachPart = new MimeBodyPart();
                FileDataSource source;
                String name = Utility.getCloudFileName(context, mUserprefs, f.getName());
                Logger.d("DEQ_ filename =" + name);
                String mimeType = Utility.getMimeType(f);
                // encodeText can throw an IOException for an unsupported encoding. The
                // notification is cancelled and the error is rethrown as a MessagingException so
                // that unload handles it.
                try {
                    attachPart.setFileName(MimeUtility.encodeText(name));
                    attachPart.setHeader("Content-Type", mimeType + "; name=\"" + MimeUtility.encodeText(name) + "\"");

                    source = new FileDataSource(f);
                    attachPart.setDataHandler(new DataHandler(source));

                    attachPart.setHeader("Content-Transfer-Encoding", "base64");
                    attachPart.setDisposition(javax.mail.Part.ATTACHMENT);

                    // here we add the file:
                    mainPart.addBodyPart(attachPart);
                } catch (IOException e) {
                    Logger.e("DEQ_ " + e.getMessage());
                    finishCreation(context, false);
                    throw new MessagingException(e.getMessage());
                }
            }
        } else {
            finishCreation(context, false);
            Logger.d("AAG_ attach null");
        }

        email.setContent(mainPart);

        return email;
    }

    /**
     * Sends one batch as one email. Errors are logged and the notification is cancelled instead of
     * thrown, so the worker goes on to the next batch.
     */
    private void unload(Context context, ArrayList<File> uploadingFiles, String account) {
        // Once the upload thread is interrupted by a cancel, no further batch is sent.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        try {
            /* Display a notification and allow the user to cancel the operation */
            initNotice(context);
            // initNotice runs before sending so that the listener's progress updates have a posted
            // notification to replace.
            uploadFiles(context, uploadingFiles, account);

        } catch (MessagingException e) {
            Logger.e(e.getMessage());
            finishCreation(context, false);
        } catch (IOException e) {
            Logger.e(e.getMessage());
            finishCreation(context, false);
        }
    }

    /**
     * Reads the recipient, subject and body from preferences. When no recipient is set, it mails
     * the sending account itself.
     */
    private void uploadFiles(final Context context, final ArrayList<File> uploadingFiles, final String account) throws MessagingException, IOException {
        String recipient = mUserprefs.getString("gmail_email_recipient", account);
        String subject = mUserprefs.getString("gmail_email_subject", Utility.getApplicationName(context));
        String body = mUserprefs.getString("gmail_email_body", "");
        Logger.d("SES_ files size="+uploadingFiles.size());

        // The summed size is only logged. Batch limits are enforced by the worker in upload.
        long totalSize = 0;
        for (int i = 0; i < uploadingFiles.size(); i++) {
            Logger.d("SES_ files name="+uploadingFiles.get(i).getName());
            totalSize = totalSize + uploadingFiles.get(i).length();
        }

        Logger.d("SES_ common size="+totalSize);

        MimeMessage mimeMessage = toMimeMessage(context, account, recipient.split(","), subject, body, uploadingFiles);
        Gmail.Users.Messages messages = mService.users().messages();

        ByteArrayOutputStream out = null;

        // The whole message, attachments included, is serialized into memory before the request is
        // made.
        try {
            out = new ByteArrayOutputStream();
            mimeMessage.writeTo(out);
        } catch (Exception e) {
            Logger.e("SES_ " + e.getMessage());
        }

        if (out != null) {
            // Sends the raw RFC 822 bytes as media content for the account's mailbox, with no
            // separate Message metadata.
            Gmail.Users.Messages.Send sendRequest = messages.send(account, null, new ByteArrayContent("message/rfc822", out.toByteArray()));

            if (sendRequest != null) {

                MediaHttpUploader uploader = sendRequest.getMediaHttpUploader();
                if (uploader == null) Logger.d("AAG_ getMediaHttpUploader null");

                if (uploader != null) {

                    //requires exact multiple of 256k for intermediary chunks so 256k, 512k, 768k, 1024k [1mb], 1280k
                    uploader.setChunkSize(256 * 1024);

                    // MEDIA_IN_PROGRESS moves the bar only when notifications are on.
                    // MEDIA_COMPLETE passes the same switch to finishCreation, so a full bar is
                    // posted before removal only in that case.
                    MediaHttpUploaderProgressListener listener = new MediaHttpUploaderProgressListener() {
                        public void progressChanged(MediaHttpUploader uploader) throws IOException {

                            switch (uploader.getUploadState()) {
                                case INITIATION_STARTED:
                                    Logger.d("AAG_ Initiation has started!");

                                    break;
                                case INITIATION_COMPLETE:
                                    Logger.d("AAG_ Initiation is complete!");
                                    break;
                                case MEDIA_IN_PROGRESS:
                                    Logger.d("AAG_ progress=" + uploader.getProgress());
                                    // Nothing is posted with notifications off.
                                    if (mUserprefs.getBoolean("gmail_email_notification", true)) {
                                        publishProgress(uploader.getProgress());
                                    }
                                    break;
                                case MEDIA_COMPLETE:
                                    Logger.d("AAG_ Upload is complete!");
                                    finishCreation(context, mUserprefs.getBoolean("gmail_email_notification", true));
                                    break;
                            }

                        }
                    };
                    // set the listener before execute so that the initiation request is not missed
                    uploader.setProgressListener(listener);
                }
                // Blocks the worker thread until the message is sent. An IOException from the
                // request propagates to unload.
                sendRequest.execute(); // here is file upload
            }
        }
    }

    /**
     * Resets the shared state, prepares the notification builder and Gmail client, and then starts
     * the worker. It returns before any mail is sent.
     */
    public void upload(GmailAutoEmailActivity activity, Context context, SharedPreferences prefs, File[] filesToUpload) {

        mUserprefs = prefs;
        mFilesUploaded = 0;
        mFilesToUpload = filesToUpload;
        mCurrentFileIndex = 0;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O onward a notification channel must exist before notifications are posted,
        // so one is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("UPLOAD_CHANNEL_ID",
                    "CallRecorder Upload",
                    NotificationManager.IMPORTANCE_DEFAULT);

            if (notificationManager != null) notificationManager.createNotificationChannel(channel);

            notificationBuilder = new NotificationCompat.Builder(context, "SERVICE_CHANNEL_ID");
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        SharedPreferences mainPrefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        // The account is read from main_prefs. If it is null, the credential is left without a
        // selected account.
        final String accountName = mainPrefs.getString("accountName", null);
        Logger.d("RJM_ accountName="+accountName);

        // The OAuth2 credential covers Constants.GMAIL_SCOPES and retries token requests with
        // exponential backoff.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                context, Arrays.asList(Constants.GMAIL_SCOPES))
                .setBackOff(new ExponentialBackOff());
                if (accountName != null) {
                    Logger.d("RJM_ accountName="+accountName);
                    credential.setSelectedAccountName(accountName);
                }

        if (credential != null) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The API root can be redirected through the google.api.root.url system property.
            // Otherwise it uses Gmail's default root.
            mService = new Gmail.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("Gmail API Android Quickstart")
                    .setRootUrl(System.getProperty("google.api.root.url", Gmail.DEFAULT_ROOT_URL))
                    .build();
        }

        try {

            // Batches the files in order. For example, with a limit L and files of 0.6L, 0.3L and
            // 0.5L, the first two sum to 0.9L and are kept. The third raises the sum to 1.4L, so
            // the first two are sent and the third starts a new batch of 0.5L. Because it is the
            // last file, it is then sent alone. The comparisons are strict, so a batch that
            // reaches exactly L is split. An empty array sends nothing.
            Runnable task = new Runnable() {
                public void run() {
                    Logger.d("SEQ_ here 0");
                    ArrayList<File> filesToUpload = new ArrayList<>();
                    ArrayList<File> oversizedFiles = new ArrayList<>();
                    long currentFilesSize = 0;
                    for (int i = 0; i < mFilesToUpload.length; i++) {
                        mCurrentFileIndex = i;
                        File currentFile = mFilesToUpload[i];

                        // A file at or above the limit is set aside for splitting. Any pending
                        // batch is sent first, which also covers the case where that file is the
                        // last one.
                        if (currentFile.length() < Constants.MAX_UPLOAD_SIZE_FILE) {
                            currentFilesSize = currentFilesSize + currentFile.length();
                            if (currentFilesSize < Constants.MAX_UPLOAD_SIZE_FILE) {
                                filesToUpload.add(currentFile);
                                if (i==mFilesToUpload.length-1) {
                                    unload(context, filesToUpload, accountName);
                                    currentFilesSize=0;
                                    filesToUpload.clear();
                                }
                            } else {
                                unload(context, filesToUpload, accountName);
                                filesToUpload.clear();
                                currentFilesSize=currentFile.length();
                                filesToUpload.add(currentFile);
                                if (i==mFilesToUpload.length-1) unload(context, filesToUpload, accountName);
                            }
                        } else {
                            try {
                                if (filesToUpload.size()>0) {
                                    unload(context, filesToUpload, accountName);
                                    filesToUpload.clear();
                                    currentFilesSize=0;
                                }
                                oversizedFiles.add(currentFile);
                            } catch (Exception e) {
                                Logger.e("SES_ " + e.getMessage());
                            }
                        }
                    }

                    // Each oversized file is split and its pieces are mailed one per message. The
                    // loop stops early once the thread is interrupted.
                    for (int i=0; i<oversizedFiles.size() && !Thread.currentThread().isInterrupted(); i++) {
                        try {
                            /* Display a notification and allow the user to cancel the operation */
                            initNotice(context);
                            // The indeterminate notice stays up only while splitting.
                            // finishCreation(false) then removes it, and each piece's unload posts
                            // it again.
                            ArrayList<File> splittedFiles = FileUtils.splitFile(oversizedFiles.get(i));
                            finishCreation(context, false);

                            Logger.d("SES_ splittedFiles="+splittedFiles);

                            for (int j=0; j<splittedFiles.size(); j++) {
                                ArrayList<File> fileToUpload = new ArrayList<>();
                                fileToUpload.add(splittedFiles.get(j));
                                unload(context, fileToUpload, accountName);
                            }
                        } catch (IOException e) {
                            Logger.e("SES_ " + e.getMessage());
                        }
                    }
                }
            };

            // The thread is kept in upThread so that interruptThread can reach the running worker.
            upThread = new Thread(task);
            upThread.start();

        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

    }
}
