/*
 * Uploads a batch of recording files to a OneDrive folder through the Live SDK and mirrors each
 * upload in a status-bar notification. upload() stores the batch and preferences, then signs in
 * through initialize. On a connected session it either checks the cached folder id with getAsync
 * or creates the folder with postAsync through opListener, and then starts upThread, which calls
 * uploadFile for every file. uploadFile's callbacks post progress through publishProgress and end
 * through finishCreation, which cancels the notification. The client, batch, thread and
 * notification objects are static, so a second upload() replaces what the callbacks of an earlier
 * one read.
 */
package ru.zenvotia.callrecorder.clouds.onedrive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.microsoft.live.LiveStatus;
import com.microsoft.live.LiveUploadOperationListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.CloudOneDriveActivity;
import ru.zenvotia.callrecorder.dialogs.StopUploadDialogActivity;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class OnedriveUploadTask {

    // Used for creating folders on OneDrive
    private static String folderName;
    /**
     * Server id of the target folder. It is read from the preference keyed by folderName, replaced
     * by the id returned when the folder is created, and passed as the parent folder of every
     * upload.
     */
    private static String folderId;

    /**
     * Built from the session that initialize restores, and set to null when that sign-in is not
     * connected or fails. Its async calls perform the folder check, the folder creation and each
     * file upload.
     */
    private static LiveConnectClient mClient;

    private static File[] mFilesToUpload;
    private static int mCurrentFileIndex;
    private static int mFilesUploaded;
    /**
     * Read by the upload callbacks for the cloud_onedrive_notification switch, which defaults to
     * true.
     */
    private SharedPreferences mUserprefs;
    private Context mContext;

    /**
     * Assigned in upload() before initialize is called, so it is set by the time any
     * createRunnable thread posts with it.
     */
    private static LiveOperationListener opListener;
    private boolean isConnected = false;

    /**
     * Thread running the per-file loop. A new one is created each time uploading starts, and
     * interruptThread targets the latest one.
     */
    private static Thread upThread;

    /**
     * Notification state shared by the static methods. notificationBuilder exists only after
     * upload() has run, so publishProgress, and finishCreation with isUploaded true, rely on
     * upload() having been called first.
     */
    private static Notification notification;
    private static NotificationManager notificationManager;
    private static NotificationCompat.Builder  notificationBuilder;

    private LiveAuthClient mAuthClient;

    /**
     * When isUploaded is true, posts the builder with a full 100 of 100 bar, then cancels the same
     * id in every case. The full bar is therefore replaced at once by the cancel. The manager is
     * fetched from context if upload() has not set it.
     */
    public static void finishCreation(Context context, boolean isUploaded) {
        if (notificationManager == null) notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (isUploaded)  {
            notificationBuilder.setProgress(100,100,false);
            notification = notificationBuilder.build();
            notificationManager.notify(Constants.ONEDRIVE_UPLOAD_NOTIFICATION_ID, notification);
        }
        if (notificationManager != null) notificationManager.cancel(Constants.ONEDRIVE_UPLOAD_NOTIFICATION_ID);
    }

    /**
     * Interrupts the thread running the file loop. Uploads already handed to uploadAsync are not
     * cancelled here. Before any upload has started, upThread is null; the resulting exception is
     * caught and logged.
     */
    public static void interruptThread() {
        try {
            upThread.interrupt();
        }
        catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * The percentage is computed in float. For example, total 2000 and remaining 500 give (1500 /
     * 2000) * 100 = 75, posted as a determinate bar. Total 0 yields NaN or infinity rather than an
     * ArithmeticException.
     */
    private void publishProgress(long remaining, long total) {
        float uploadPercentage = ((float )(total - remaining) / total) * 100;
        notificationBuilder.setProgress(100,(int) uploadPercentage, false);
        notification = notificationBuilder.build();
        notificationManager.notify(Constants.ONEDRIVE_UPLOAD_NOTIFICATION_ID, notification);
    }



    /**
     * Opens the file and passes the stream to uploadAsync, with folder as the parent. The method
     * returns without waiting; the listener below runs when the SDK reports. If the file cannot be
     * opened, the exception is logged and the call still goes ahead.
     */
    private void uploadFile(final String folder, final String fileName, File file) {
        final long fileSize = file.length();
        FileInputStream uploadStream = null;
        try {
            uploadStream = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
            Logger.e(e.getMessage(), e.getCause());
        }
        // A final copy of the stream, so that the anonymous listener can close it once the upload
        // completes.
        final FileInputStream streamToClose = uploadStream;
        mClient.uploadAsync(folder, fileName, uploadStream, new LiveUploadOperationListener() {
            @Override
            public void onUploadCompleted(LiveOperation operation) {
                Logger.d("RJM_ File uploaded.");

                // Every file that finishes cancels the shared notification 23001, even while other
                // files from the same batch are still uploading. With notifications off there is
                // no full bar to show, only the cancel.
                finishCreation(mContext, mUserprefs.getBoolean("cloud_onedrive_notification", true));
                try {
                    if (streamToClose != null) {
                        streamToClose.close();
                    }
                } catch (IOException e) {
                    Logger.d("RJM_ Error uploading file: " + e.getMessage());
                }
            }

            @Override
            public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
                Logger.d("RJM_ Error uploading file: " + exception.getMessage());
                // A failed file cancels the shared notification without showing a full bar.
                finishCreation(mContext, false);
            }

            @Override
            public void onUploadProgress(int totalBytes, int remainingBytes, LiveOperation operation) {
                // The ternary keeps totalBytes 0 from dividing. For example, 300 of 1200 bytes
                // remaining logs 25%. The multiplication by 100L is done in long, so a large
                // remaining count cannot overflow int.
                Logger.d("RJM_ Uploading file... " + remainingBytes + " bytes remaining (" + (totalBytes == 0 ? 0 : remainingBytes * 100L / totalBytes) + "%)");
                // Progress is measured against the file size read before the upload, not the
                // totalBytes the callback reports. Nothing is posted with notifications off.
                if (mUserprefs.getBoolean("cloud_onedrive_notification", true)) {
                    publishProgress(remainingBytes, fileSize);
                }

            }
        });
    }

    /**
     * Uploading starts only after sign-in and after either the cached folder id is read or a new
     * folder is created. With an activity both paths sign in again for wl.skydrive_update; without
     * one (uploads from Utility.uploadRecord) the session initialize restored, whose scopes
     * include it, is used as it is.
     */
    public void upload(final CloudOneDriveActivity activity, final Context context, final SharedPreferences prefs, File[] filesToUpload) {
        mUserprefs = prefs;
        mContext = context;
        mFilesUploaded = 0;
        // mFilesToUpload is static, so a second upload() call made before this batch's loop starts
        // changes the list that loop iterates.
        mFilesToUpload = filesToUpload;
        mCurrentFileIndex = 0;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification needs a channel, so a channel is registered and the builder
        // is given a channel id. Older versions use the builder without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel uploadCallChannel = new NotificationChannel("UPLOAD_CHANNEL_ID", "CallRecorder Upload", NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) notificationManager.createNotificationChannel(uploadCallChannel);

            notificationBuilder = new NotificationCompat.Builder(context, "SERVICE_CHANNEL_ID");
        }
        else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }

        // The folder name defaults to the application_folder string resource. Its id is cached
        // under a key that includes the name, so renaming the folder looks up a separate entry,
        // which is null when none was stored.
        folderName = prefs.getString("cloud_onedrive_directory_name", mContext.getResources().getString(R.string.application_folder));
        folderId = prefs.getString("cloud_onedrive_directory_id_" + folderName, null);

        try {
            // Runs on its own thread once folderId is known. For each file it works out the cloud
            // name, posts the notification if enabled, and starts an async upload. The loop does
            // not wait for one file's callbacks before moving to the next.
            final Runnable upRunnable = new Runnable() {
                @Override
                public void run() {
                    try {

                                // Upload the files
                                for (int i = 0; i < mFilesToUpload.length; i++) {
                                    mCurrentFileIndex = i;
                                    File file = mFilesToUpload[i];
                                    // The name sent to OneDrive comes from
                                    // Utility.getCloudFileName, not from the local file name.
                                    String fileName = Utility.getCloudFileName(mContext, prefs, file.getName());

                                if (mUserprefs.getBoolean("cloud_onedrive_notification", true)) {
                                    // Each file resets the builder to an ongoing, indeterminate
                                    // bar titled with that file's name. The progress callbacks
                                    // later switch it to a determinate bar.
                                    notificationBuilder
                                            .setContentTitle(fileName)
                                            .setContentText(Utility.getApplicationName(context) + " - " + mContext.getResources().getString(R.string.onedrive_drive))
                                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                                            .setColor(Color.TRANSPARENT)
                                            .setProgress(100, 0, true)
                                            .setOngoing(true);

                                    // Tapping the notification opens StopUploadDialogActivity,
                                    // with the notification id as the intent action.
                                    // FLAG_ACTIVITY_NEW_TASK is set because the context passed in
                                    // need not be an activity.
                                    Intent intent = new Intent(context, StopUploadDialogActivity.class);
                                    intent.setAction(String.valueOf(Constants.ONEDRIVE_UPLOAD_NOTIFICATION_ID));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    notification = notificationBuilder.build();
                                    notification.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

                                    // Send the notification.
                                    notificationManager.notify(Constants.ONEDRIVE_UPLOAD_NOTIFICATION_ID, notification);
                                }

                                    // By now folderId holds either the cached id that getAsync
                                    // checked or the id saved in opListener.onComplete.
                                    uploadFile(folderId, fileName, file);
                                }
                    }
                    catch (Exception e) {
                        // Any exception ends the whole loop, so files after the failing one are
                        // not started.
                        Logger.d("RJM_ Error uploading file: " + e.getMessage());
                    }
                }
            };

            // Posts a folder object to me/skydrive, using the name as its description as well. The
            // result arrives in opListener.
            final Runnable createRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject folder = new JSONObject();
                        folder.put("name", folderName);
                        folder.put("description", folderName);

                        mClient.postAsync("me/skydrive", folder, opListener);
                    } catch (JSONException e) {
                        // A JSONException can only come from put; in that case nothing is posted
                        // and no upload starts.
                        Logger.d("GRE_T Error building folder: " + e.getMessage());
                    }
                }
            };

            // Callbacks from the folder creation operation
            opListener = new LiveOperationListener() {
                @Override
                public void onComplete(LiveOperation operation) {
                    // A non-blank id means the folder exists: the id is cached under the current
                    // name and the upload loop starts. A blank id adds one underscore to the saved
                    // name (Rec becomes Rec_, then Rec__) and posts the create again. This repeats
                    // until an id comes back.
                    JSONObject result = operation.getResult();

                    String message = "Folder created:\n\nID = " + result.optString("id") + "\nName = " + result.optString("name");
                    Logger.d("GRE_T " + message);

                    if (!result.optString("id").trim().equalsIgnoreCase("")) {
                        prefs.edit().putString("cloud_onedrive_directory_id_" + folderName, result.optString("id")).apply();
                        folderId = result.optString("id");
                        upThread = new Thread(upRunnable);
                        upThread.start();
                    } else {
                        folderName = prefs.getString("cloud_onedrive_directory_name", folderName) + "_";
                        prefs.edit().putString("cloud_onedrive_directory_name", folderName).apply();
                        Thread createThread = new Thread(createRunnable);
                        createThread.start();
                    }
                }

                @Override
                public void onError(LiveOperationException exception, LiveOperation operation) {
                    // Creation errors are only logged, so no upload starts and the notification is
                    // left as it is.
                    Logger.d("GRE_T Error creating folder: " + exception.getMessage());
                }
            };

            mAuthClient = new LiveAuthClient(context, "YOUR_ONEDRIVE_CLIENT_ID");

            // initialize reports through onAuthComplete. Only CONNECTED builds mClient and
            // continues the chain. Any other status, or an auth error, leaves mClient null and
            // nothing is uploaded.
            mAuthClient.initialize(Arrays.asList(Constants.ONEDRIVE_SCOPES), new LiveAuthListener() {
                @Override
                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                    if (status == LiveStatus.CONNECTED) {
                        Logger.d("RJM_ mClient connected");
                        isConnected = true;

                        mClient = new LiveConnectClient(session);
                        if(mClient != null) {
                            Logger.d("RJM_ mClient not null");
                            // A non-blank cached id is checked with getAsync before login. If that
                            // read fails (e.g. the folder was deleted on the server), the folder is
                            // created again, which caches its new id.
                            if (folderId != null && !folderId.trim().equalsIgnoreCase("")) {
                                mClient.getAsync(folderId, new LiveOperationListener() {
                                    @Override
                                    public void onComplete(LiveOperation operation) {
                                        Logger.d("RJM_ sync complete");
                                        if (activity != null) {
                                            // With an activity, the loop starts from this login's
                                            // onAuthComplete. A sign-in error is only logged and
                                            // nothing is uploaded.
                                            mAuthClient.login(activity, Arrays.asList("wl.skydrive_update"), new LiveAuthListener() {
                                                @Override
                                                public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                                                    Logger.d("RJM_ auth complete");
                                                    upThread = new Thread(upRunnable);
                                                    upThread.start();
                                                }

                                                @Override
                                                public void onAuthError(LiveAuthException exception, Object userState) {
                                                    Logger.d("RJM_ Error signing in: " + exception.getMessage());
                                                }
                                            });
                                        } else {
                                            upThread = new Thread(upRunnable);
                                            upThread.start();
                                        }
                                    }

                                    @Override
                                    public void onError(LiveOperationException exception, LiveOperation operation) {
                                        Logger.d("GRE_Y Error reading folder: " + exception.getMessage());
                                        new Thread(createRunnable).start();
                                    }
                                });
                            } else {
                                // Folder doesn't exist - create it
                                if (activity != null) {
                                    // The folder is created only after this login completes; a
                                    // sign-in error is logged and stops the chain.
                                    mAuthClient.login(activity, Arrays.asList("wl.skydrive_update"), new LiveAuthListener() {
                                        @Override
                                        public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
                                            new Thread(createRunnable).start();
                                        }

                                        @Override
                                        public void onAuthError(LiveAuthException exception, Object userState) {
                                            Logger.d("GRE_ Error signing in: " + exception.getMessage());
                                        }
                                    });
                                } else {
                                    new Thread(createRunnable).start();
                                }
                            }
                        }
                    }
                    else {
                        Logger.d("RJM_ mClient null");
                        mClient = null;
                    }
                }

                @Override
                public void onAuthError(LiveAuthException exception, Object userState) {
                    Logger.d("RJM_ mClient null exception:" + exception.getMessage());
                    mClient = null;
                }
            });
        }
        catch (Exception e) {
            // Catches only exceptions thrown while the chain is being set up synchronously.
            // Failures in later callbacks and threads are handled, or logged, where they occur.
            Logger.d("GRE_ Error uploading file: " + e.getMessage());
        }
    }






}
