/*
 * Sends files by email in the background, grouped into size-limited batches, with a progress
 * notification that opens a stop dialog when tapped. upload reads the sender, password,
 * recipients, subject, body and port from preferences into one Mail object. In test mode it only
 * opens and closes a server connection on the calling thread; otherwise it starts a worker thread.
 * That thread groups files by size and passes each group to unload, which attaches the files and
 * blocks until an UploadingTask has sent them. The notification manager, builder, worker thread
 * and file list are static, so upload must run before the notification helpers, and each new
 * upload replaces the state of the previous one.
 */
package ru.zenvotia.callrecorder.clouds.auto_email;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v7.preference.Preference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.AutoEmailActivity;
import ru.zenvotia.callrecorder.dialogs.StopUploadDialogActivity;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class AutoEmailUploadTask {
    /**
     * Context of the latest upload call; the notification callbacks of UploadingTask and the
     * worker thread read it.
     */
    private Context  mContext;
    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder notificationBuilder;
    /**
     * Worker thread of the latest non-test upload; interruptThread interrupts it, and each new
     * upload replaces the reference.
     */
    private static Thread upThread;
    private static Notification notification;
    private static int mFilesUploaded;
    /**
     * Static, so the worker thread reads whatever the latest upload call stored here.
     */
    private static File[] mFilesToUpload;
    private static int mCurrentFileIndex;
    private static AutoEmailUploadTask instance = null;


    private AutoEmailUploadTask() {

    }

    /**
     * Синглтон
     * @return  единственный экземпляр задачи
     */
    public static AutoEmailUploadTask getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if(instance == null) {
            instance = new AutoEmailUploadTask();
        }
        return instance;
    }



    /**
     * Основной класс для загрузки
     */
    private class UploadingTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * One send of the shared Mail; the preferences and subject are used only for the
         * notification in onPreExecute.
         */
        Mail mail;
        SharedPreferences preferences;
        String subject;
        UploadingTask(Mail mail, SharedPreferences  preferences, String subject) {
            this.mail = mail;
            this.subject = subject;
            this.preferences = preferences;
        }
        @Override
        protected Boolean doInBackground(Void... arg0) {
            // The result is true only when mail.send() returns true, Mail.getInstance() is non-null
            // and Mail.closeInstance() throws nothing. Every other path ends false.
            Boolean result = false;
            try {
                // send runs on a pool thread; an exception from it reaches the outer handler and
                // yields false.
                if (mail.send()) {
                    Logger.d("AAG_ Email sending successfully.");

                    try {
                        if (Mail.getInstance() != null) {
                            // Closing happens only after a successful send; any exception thrown
                            // here turns the result to false although send already returned true.
                            Mail.closeInstance();
                            result = true;
                        }
                    }
                    catch (AuthenticationFailedException e) {
                        Logger.e("AAG_ " + e.getMessage());
                        result = false;                   // for authentication failures
                    } catch (MessagingException e) {
                        Logger.e("AAG_ " + e.getMessage());
                        result = false;                   // for other failures
                    } catch (Exception e) {
                        Logger.e("AAG_ " + e.getMessage());
                        result = false;
                    }
                }
            } catch (Exception e) {
                result = false;
                Logger.e("AAG_ Could not send email",e);
            }
            return result;
        }
        @Override
        protected void onPreExecute() {
            // Shows the ongoing upload notification before doInBackground starts.
            initNotice(mContext, subject, preferences);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
           // Runs on the main thread after the send; the notification is removed whether or not
           // the send worked.
           showResult(result);
        }

        protected void showResult(Boolean result) {
            finishCreation(mContext, result);
        }
    }


    /**
     * Инициализация уведомления
     * @param context Контекст
     */
    private void initNotice(Context context, String toSubj, SharedPreferences userprefs) {
        // The notification is shown only while the email notification preference is on, default
        // true; the builder and manager must already have been set by upload.
        if(userprefs.getBoolean("email_email_notification", true)) {

            notificationBuilder.setContentTitle(toSubj)
                    .setContentText(Utility.getApplicationName(context) + " - " + context.getResources().getString(R.string.auto_email))
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setColor(0)
                    .setProgress(100, 0, true)
                    .setOngoing(true);

            // Tapping the notification opens the stop dialog as a new task; the action carries the
            // notification id as text.
            Intent stopDialogActivity = new Intent(context, StopUploadDialogActivity.class);
            stopDialogActivity.setAction(String.valueOf(Constants.AUTO_EMAIL_UPLOAD_NOTIFICATION_ID));
            stopDialogActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, stopDialogActivity, 0);
            notification = notificationBuilder.build();
            notification.contentIntent = resultPendingIntent;

            // Posting under the fixed auto-email id replaces any notification already shown for an
            // earlier batch.
            notificationManager.notify(Constants.AUTO_EMAIL_UPLOAD_NOTIFICATION_ID, notification);
        }
    }


    /**
     * Уведомление закрытие трэда по нажатию на кнопку STOP в Диалоге
     */
    public static void interruptThread() {
        try {
            // Before any non-test upload the thread is null; the resulting exception is caught and
            // logged.
            upThread.interrupt();
        }
        catch (Exception e){
            Logger.e(e.getMessage());
        }
    }

    public static void stop(){
        // Only writes a log line; the worker thread is stopped through interruptThread.
        Logger.d("AAS_ stop in AutoEmailUploadTask ");
    }


    /**
     * Уведомление об окончании загрузки, закрываем
     * @param context Контекст
     */
    public static void finishCreation(Context context, boolean success) {
        // The manager is fetched lazily so this can run outside an upload, but a success call
        // still needs the builder set by upload.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // On success the bar is first set to full and reposted, then cancelled below, so both
        // outcomes end with the notification removed.
        if(success) {
            notificationBuilder.setProgress(100, 100, false);
            notification = notificationBuilder.build();
            notificationManager.notify(Constants.AUTO_EMAIL_UPLOAD_NOTIFICATION_ID, notification);

        }
        notificationManager.cancel(Constants.AUTO_EMAIL_UPLOAD_NOTIFICATION_ID);

    }




    /**
     * Упаковать файлы для дальнейшей отправки в задачу
     * @param context   Контекст
     * @param filesToUp папка для дальнейшей отправки в задачу
     */
    private void unload(Context context, final SharedPreferences userprefs, final ArrayList<File> filesToUp, Mail mail, String subject) {
        // Once the upload thread is interrupted by STOP, no further batch is sent.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        try {
            for (int i = 0; i < filesToUp.size(); i++) {
                // Each attachment is named by Utility.getCloudFileName from its local name, while
                // the path stays the local absolute path.
                String filename = Utility.getCloudFileName(context, userprefs, filesToUp.get(i).getName());
                try {
                    mail.addAttachment(filesToUp.get(i).getAbsolutePath(), filename);
                } catch (Exception e) {
                    Logger.e("AAG_ Could not send email",e);
                    // A failed attachment removes the notification, but the loop goes on and the
                    // batch is still sent with the remaining files.
                    finishCreation(context, false);
                }
            }
            // All batches share the single Mail instance, so each send is awaited before the next
            // batch adds its attachments.
            UploadingTask mUploadingTask = new UploadingTask( mail, userprefs, subject);
            // get blocks the worker thread until doInBackground returns, so batches go out one
            // after another.
            mUploadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();


        } catch (InterruptedException ex) {
            // STOP interrupted the wait; the flag is kept so the remaining batches are skipped.
            Thread.currentThread().interrupt();
            finishCreation(context, false);
        } catch (Exception ex) {

            Logger.e(ex.getMessage());
            // Failures of the task surfaced by get end here and remove the notification.
            finishCreation(context, false);

        }
    }



    public void upload(final AutoEmailActivity auto_email_activity, Context context, final SharedPreferences userprefs, File[] files, boolean onlyTest, final Preference auto_email_verify){
        // Resets the shared state for this call; the worker thread reads mFilesToUpload and
        // mCurrentFileIndex.
        mContext = context;
        mFilesUploaded = 0;
        mFilesToUpload = files;
        mCurrentFileIndex = 0;

        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later the builder takes a channel id; older versions use the
        // constructor without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("UPLOAD_CHANNEL_ID", "CallRecorder Upload", NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(mContext, "SERVICE_CHANNEL_ID");
        }else{
            notificationBuilder = new NotificationCompat.Builder(mContext);
        }

        // Missing preferences fall back to empty strings, the application name for the subject,
        // and port 465.
        String auto_email_sender_login = userprefs.getString("email_email_sender_login", ""),
                auto_email_password = userprefs.getString("email_email_password", ""),
                auto_email_recipient = userprefs.getString("email_email_recipient", ""),
                subject = userprefs.getString("email_email_subject", Utility.getApplicationName(mContext)),
                body = userprefs.getString("email_email_body", ""),
                auto_email_port = userprefs.getString("email_email_port", "465");

        final Mail mail = new Mail(auto_email_sender_login, auto_email_password) ;

        // The recipient preference is a comma-separated list: the value "a,b" yields the two
        // entries "a" and "b", and spaces after commas are not trimmed.
        mail.setTo(auto_email_recipient.split(","));
        mail.setFrom(auto_email_sender_login);
        mail.setSubject(subject);
        mail.setPort(auto_email_port);
        mail.setBody(body);

        // Test mode only checks the login. It runs synchronously on the caller's thread and sends
        // nothing, and the verify preference is disabled meanwhile to block repeated taps.
        if (onlyTest){
            auto_email_verify.setEnabled(false);
            try {
                // open returning false and an authentication exception both show the wrong-login
                // message; other messaging failures show the connection-failed message.
                if (mail.open()){
                    mail.close();
                    Utility.showMessage(mContext, R.string.server_connection_ok);
                }else {
                    Utility.showMessage(mContext, R.string.incorrect_login_or_password);
                }

            } catch (AuthenticationFailedException e) {
                System.out.println("AuthenticationFailedException - for authentication failures");
                Logger.e("AAG_ " + e.getMessage());
                Utility.showMessage(mContext, R.string.incorrect_login_or_password);
            } catch (MessagingException e) {
                System.out.println("AAG_ for other failures");
                Logger.e("AAG_ " + e.getMessage());
                Utility.showMessage(mContext, R.string.server_connection_failed);
            }catch (Exception e) {
                // Any other exception is only logged, with no message to the user.
                Logger.e("AAG_ " + e.getMessage());
            }

            // Re-enabled on every path, because all exceptions above are caught.
            auto_email_verify.setEnabled(true);

        }else {


            // Groups small files into batches whose summed size stays below MAX_UPLOAD_SIZE_FILE.
            // A batch is sent when the next file would reach the limit or when the last file is
            // reached. With a limit of 10 and files of 4, 5 and 3, the totals 4 and 9 keep both in
            // the batch; 3 makes 12, so [4, 5] is sent and [3] starts a new batch that is sent as
            // the last file. Files at or above the limit flush the pending batch and are kept for
            // splitting after the loop.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final ArrayList<File> filesToUp = new ArrayList<>();
                    final ArrayList<File> filesBig = new ArrayList<>();
                    long uploadFilesSize = 0;

                    Logger.d("AAG_ mFilesToUpload.length=" + mFilesToUpload.length);
                    for (int i = 0; i < mFilesToUpload.length; i++) {
                        mCurrentFileIndex = i;
                        File file = mFilesToUpload[i];
                        if (file.length() < Constants.MAX_UPLOAD_SIZE_FILE) {
                            uploadFilesSize = uploadFilesSize + file.length();
                            if (uploadFilesSize < Constants.MAX_UPLOAD_SIZE_FILE) {
                                filesToUp.add(file);
                                if (i == mFilesToUpload.length - 1) {
                                    Logger.d("AAG_ here 3 i=" + i);
                                    unload(mContext, userprefs, filesToUp, mail, subject);
                                    filesToUp.clear();
                                    uploadFilesSize = 0;
                                }
                            } else {
                                // The running total already includes this file, so after the
                                // previous batch is sent it is reset to this file's size alone.
                                unload(mContext, userprefs, filesToUp, mail, subject);
                                filesToUp.clear();
                                uploadFilesSize = file.length();
                                filesToUp.add(file);
                                if (i == mFilesToUpload.length - 1) unload(mContext, userprefs, filesToUp, mail, subject);
                            }
                        } else {
                            // A file at or above the limit first sends the batch gathered so far,
                            // keeping the small files in their order.
                            try {
                                if (filesToUp.size() > 0) {
                                    unload(mContext, userprefs, filesToUp, mail, subject);
                                    filesToUp.clear();
                                    uploadFilesSize = 0;
                                }
                                filesBig.add(file);
                            } catch (Exception ex) {
                                Logger.e("AAG_ " + ex.getMessage());
                            }
                        }
                    }
                    // Обработка файлов больше 10MB
                    for (int i = 0; i < filesBig.size() && !Thread.currentThread().isInterrupted(); i++) {
                        try {
                                // The notification is shown while the file is split and removed
                                // again afterwards; each part's UploadingTask then posts its own.
                                initNotice(mContext, subject, userprefs);
                                ArrayList<File> splittedFiles = FileUtils.splitFile(filesBig.get(i));
                                finishCreation(mContext, false);
                                Logger.d("AAG_ splittedFiles="+splittedFiles);
                                // Each part goes out as its own email, one after another; after
                                // STOP, the interrupt check in unload skips the rest.
                                for (int j = 0; j < splittedFiles.size(); j++) {
                                    ArrayList<File> file=new ArrayList<>();
                                    file.add(splittedFiles.get(j));
                                    unload(mContext, userprefs, file, mail, subject);
                                }

                        }  catch (IOException ex) {
                            Logger.e("AAG_ " + ex.getMessage());
                        }
                    }



                }
            };
            // Returns at once; all sending happens on this thread and on the pool tasks it waits
            // for.
            upThread = new Thread(runnable);
            upThread.start();
        }
    }



}
