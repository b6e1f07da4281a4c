/*
 * Uploads a set of files to a Dropbox folder named in preferences, with one asynchronous upload
 * task per file and a shared progress notification that opens a stop dialog. upload stores the
 * files and settings, then starts a thread that posts the notification and calls uploadFile for
 * each file without waiting. Each upload's callback updates the progress from its index and lists
 * the target folder again. On error the callback instead removes the notification and shows a
 * single toast. The thread, started tasks, file list and notification objects are static, so
 * interruptThread can stop the latest run from anywhere.
 */
package ru.zenvotia.callrecorder.clouds.dropbox;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.CloudDropboxActivity;
import ru.zenvotia.callrecorder.dialogs.StopUploadDialogActivity;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class DropboxUploadTask extends DropboxActivity{

    private Context         mContext;

    /**
     * Preferences of the latest upload call; refreshNotification reads the notification switch
     * from them.
     */
    private SharedPreferences  mUserprefs;

    private static Thread           upThread;
    // The started uploads, each a task of its own, so STOP can cancel them
    private static final List<UploadFileTaskDropBox> uploadTasks = new CopyOnWriteArrayList<>();
    /**
     * Static, so refreshNotification can name the next file in the notification title.
     */
    private static File[]           mFilesToUpload;
    private static int              mCurrentFileIndex;
    private static String           folderName;
    private String          pathFolder;
    /**
     * Target folder, "/" plus the configured folder name; uploads and the folder listing both use
     * it.
     */
    private String          mPath;
    /**
     * File count of this call, and the divisor for the progress percentage.
     */
    private int             mTotalFiles;
    private CloudDropboxActivity mActivity;
    private String folderId=null;
    private static Notification notification;
    private static NotificationManager  mNM;
    private static NotificationCompat.Builder notificationBuilder;

    boolean uploadStarted=false;


    public DropboxUploadTask(){

    }

    /**
     * Limits the error toast to the first failure seen by this instance.
     */
    private boolean showError = true;

    /**
     * Уведомление об окончании загрузки, закрываем
     * @param context Контекст
     */
    public static void finishCreation(Context context, boolean success) {
        // On success the bar is set to full and reposted, then cancelled right after, so the
        // notification is removed either way; a success call needs the builder set by upload.
        if (mNM == null) {
            mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if(success) {
            notificationBuilder.setProgress(100, 100, false);
            notification = notificationBuilder.build();

            mNM.notify(Constants.DROPBOX_UPLOAD_NOTIFICATION_ID, notification);
        }

        if (mNM != null) {
            mNM.cancel(Constants.DROPBOX_UPLOAD_NOTIFICATION_ID);
        }

    }


    /**
     * Уведомление об окончании загрузки, закрываем
     * @param context Контекст
     */
    public static void finishNotification(Context context, String id) {
        if (mNM == null) {
            mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (mNM != null) {
            // Cancels the base id plus the parsed id, so id "3" cancels
            // DROPBOX_UPLOAD_NOTIFICATION_ID + 3; a non-numeric id throws NumberFormatException.
            mNM.cancel(Constants.DROPBOX_UPLOAD_NOTIFICATION_ID+Integer.parseInt(id));
        }

    }





    /**
     * Уведомление закрытие трэда по нажатию на кнопку STOP в Диалоге
     */
    public static void interruptThread() {
        try {
            // A null thread before any upload is caught and logged; the started tasks are still
            // cancelled below.
            upThread.interrupt();
        }
        catch (Exception e){
            Logger.e(e.getMessage());
        }
        for (UploadFileTaskDropBox task : uploadTasks) {
            // cancel(true) also interrupts a task that is running; the list is emptied afterwards
            // so later calls do not cancel these tasks again.
            task.cancel(true);
        }
        uploadTasks.clear();
    }


    /**
     * Обновление прогресса загрузки в уведомлении
     */
    private void refreshNotification(int current_index) {
        if(mUserprefs.getBoolean("cloud_dropbox_notification", true)) {
            Logger.d("RJD_ current = " + current_index);
            Logger.d("RJD_ total = " + mTotalFiles);
            // Progress is the finished index over the total, so index 1 of 4 files gives 25.
            int percentage = (int) (((float) current_index / (float) mTotalFiles) * 100);
            Logger.d("RJD_ progress = " + percentage);


            // Any index except the last names the next file and shows the percentage; the last
            // index removes the notification through finishCreation.
            if (current_index != mTotalFiles - 1) {
                notificationBuilder.setContentTitle(mFilesToUpload[current_index + 1].getName());
                notificationBuilder.setProgress(100, percentage, false);

                notification = notificationBuilder.build();
                mNM.notify(Constants.DROPBOX_UPLOAD_NOTIFICATION_ID, notification);
            }else {
                finishCreation(mContext, true);
            }
        }
    }


    private void uploadFile(final String cloudfilename, final File file, final int i) {
        String mediaPath = Uri.fromFile(file).toString();
        Logger.d("TAK_ fileUri="+mediaPath);

        // Argument order: local file URI, target folder, cloud name, index. The index string comes
        // back to the callback and is parsed for progress.
        uploadTasks.add((UploadFileTaskDropBox) new UploadFileTaskDropBox(DropboxUploadTask.this, DropboxClientFactory.getClient(), new UploadFileTaskDropBox.Callback() {
            @Override
            public void onUploadComplete(FileMetadata result, String index) {

                try {
                    // The index comes back as text; a parse failure is logged and skips the
                    // progress update.
                    refreshNotification(Integer.parseInt(index));
                }catch (Exception e){
                    Logger.e(e.getMessage());
                }

                // Each completed file triggers a new listing of the target folder.
                loadData();

            }

            @Override
            public void onError(Exception e, String index) {
                try {
                    // Any failed file removes the shared notification, even while other uploads
                    // continue.
                    finishCreation(mContext, false);
                }catch (Exception exception){
                    Logger.e(exception.getMessage());
                }

                Logger.e("TAG Failed to upload file.", e);
                if (showError) {
                    showError = false;
                    Toast.makeText(mContext, R.string.error_occured, Toast.LENGTH_SHORT).show();
                }
            }
        }).execute(mediaPath, mPath, cloudfilename, String.valueOf(i)));
    }

    @Override
    protected void loadData() {
        // Lists mPath asynchronously on each call; a failure is logged and shows a fixed toast.
        new ListFolderTask(DropboxClientFactory.getClient(), new ListFolderTask.Callback() {
            @Override
            public void onDataLoaded(ListFolderResult result) {

            }

            @Override
            public void onError(Exception e) {
                Logger.e("TAG Failed to list folder.", e);
                Toast.makeText(mContext, "An error has occurred", Toast.LENGTH_SHORT).show();
            }
        }).execute(mPath);
    }


    public void upload(CloudDropboxActivity activity, Context context, SharedPreferences userprefs, File[] files){
        mActivity = activity;
        mUserprefs = userprefs;
        mContext = context;
        mFilesToUpload = files;
        mCurrentFileIndex = 0;
        // Must be set before any callback arrives, since refreshNotification divides by it.
        mTotalFiles = mFilesToUpload.length;
        // Finished uploads of earlier calls need no stopping any more.
        for (UploadFileTaskDropBox task : uploadTasks) {
            if (task.getStatus() == AsyncTask.Status.FINISHED) {
                // Removing while iterating is allowed because the list is copy-on-write; tasks
                // that are still running stay in the list so STOP can reach them.
                uploadTasks.remove(task);
            }
        }
        mNM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(mContext);

        folderName = userprefs.getString("cloud_dropbox_directory_name", mContext.getResources().getString(R.string.application_folder));
        // A folder name "Calls" gives the path "/Calls".
        pathFolder = "/"+ folderName;
        mPath = pathFolder;


        // Instantiate the builder and build notification
        mNM = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later the builder takes a channel id; older versions use the
        // constructor without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("UPLOAD_CHANNEL_ID", "CallRecorder Upload", NotificationManager.IMPORTANCE_DEFAULT);
            if (mNM != null) {
                mNM.createNotificationChannel(notificationChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(mContext, "SERVICE_CHANNEL_ID");
        }else{
            notificationBuilder = new NotificationCompat.Builder(mContext);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(mUserprefs.getBoolean("cloud_dropbox_notification", true)) {

                    // The first file names the notification; later titles come from
                    // refreshNotification.
                    notificationBuilder.setContentTitle(mFilesToUpload[0].getName())
                            .setContentText(Utility.getApplicationName(mContext) + " - " + mContext.getResources().getString(R.string.dropbox_drive))
                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                            .setColor(0)
                            .setProgress(100, 0, true)
                            .setOngoing(true);

                    // Tapping the notification opens the stop dialog as a new task; the action
                    // carries the Dropbox notification id as text.
                    Intent stopDialogActivity = new Intent(mContext, StopUploadDialogActivity.class);
                    stopDialogActivity.setAction(String.valueOf(Constants.DROPBOX_UPLOAD_NOTIFICATION_ID));
                    stopDialogActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0, stopDialogActivity, 0);
                    notification = notificationBuilder.build();
                    notification.contentIntent = resultPendingIntent;

                    mNM.notify(Constants.DROPBOX_UPLOAD_NOTIFICATION_ID, notification);
                }
                // Uploads are started one per file without waiting. Completion callbacks may
                // arrive in any order. STOP ends the loop.
                for (int i = 0; i < mTotalFiles && !Thread.currentThread().isInterrupted(); i++) {
                    mCurrentFileIndex = i;
                    File file = mFilesToUpload[i];
                    String filename = Utility.getCloudFileName(mContext, mUserprefs, file.getName());
                    // Each file is uploaded under the name from getCloudFileName, with its own
                    // index for progress.
                    uploadFile(filename, file, i);
                }
            }
        };
        // Returns immediately; the next upload call replaces upThread and the shared state.
        upThread = new Thread(runnable);
        upThread.start();
    }

}
