/*
 * Uploads a batch of local files into a named Google Drive folder and shows a progress
 * notification for each file. upload() stores the caller's context, preferences and file array. It
 * then builds the notification builder, a GoogleApiClient and a Drive service, and connects the
 * client. Once the client connects, one worker thread finds or creates the target folder through
 * getFolder, then starts a second thread that passes each file in turn to uploadFile, which blocks
 * until that file's transfer ends. The notification objects and the upload thread are static, so
 * finishCreation and interruptThread act on whatever the latest upload() call set up.
 */
package ru.zenvotia.callrecorder.clouds.googledrive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.CloudGoogleDriveActivity;
import ru.zenvotia.callrecorder.dialogs.StopUploadDialogActivity;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class GoogleDriveUploadTask {
    private Context mContext;
    private CloudGoogleDriveActivity mActivity;
    private GoogleApiClient mClient;
    private SharedPreferences mUserprefs;

    /**
     * Static so that the static finishCreation and interruptThread can reach the notification and
     * thread an instance created; each upload() call replaces them, and every upload posts under
     * the same notification id.
     */
    private static NotificationManager notificationManager = null;
    private static NotificationCompat.Builder notificationBuilder = null;
    private static Notification notification;
    private static Thread upThread = null;
    boolean uploadActive = false;

    /**
     * Static batch state that upload() resets; the upload thread sets mCurrentFileIndex to the
     * file it is on, while mFilesUploaded is set to zero and never incremented by this class.
     */
    private static File[] mFilesToUpload;
    private static int mFilesUploaded;
    private static int mCurrentFileIndex;

    /**
     * Written by the folder thread before it starts the upload thread; it stays null when mService
     * is null or the folder lookup fails, and the upload thread then uploads nothing.
     */
    private String folderId = null;
    private static String folderName;

    private Drive mService = null;

    /**
     * Lists the non-trashed Drive folders and returns the id of the first one whose title matches
     * folderName ignoring case, so "Calls" and "calls" count as the same folder. If none matches,
     * it creates a folder with that title and no parents set, and returns the new id. It returns
     * null when mService is null or when a Drive request throws IOException. The requests block on
     * the network, so it must run off the main thread, as folderRunnable does.
     */
    private String getFolder(String folderName) {
        String folderId = null;
        if (mService != null) {
            try {
                Logger.d("RJM_ do result execute");
                FileList result = mService.files().list()
                        .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false")
                        .execute();
                Logger.d("RJM_ result executed and ready for use");
                boolean folderFound = false;
                List<com.google.api.services.drive.model.File> folders = result.getItems();
                for (com.google.api.services.drive.model.File folder : folders) {
                    Logger.d("RJM_ Found file: name=" + folder.getTitle() + "id =" + folder.getId());
                    if (folder.getTitle().equalsIgnoreCase(folderName)) {
                        folderId = folder.getId();
                        folderFound = true;
                        break;
                    }
                }
                if (!folderFound) {
                    com.google.api.services.drive.model.File fbody = new com.google.api.services.drive.model.File();
                    fbody.setTitle(folderName);
                    fbody.setMimeType("application/vnd.google-apps.folder");
                    com.google.api.services.drive.model.File file = mService.files().insert(fbody).execute();
                    folderId = file.getId();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e("RJM_ e:" + e.getMessage());
            }
        }
        return folderId;
    }

    /**
     * Ends the upload notification. When successfully is true, the bar is first set to 100 of 100
     * and posted again; in every case the notification with GOOGLE_UPLOAD_NOTIFICATION_ID is then
     * cancelled. The success branch reads the static notificationBuilder, so it relies on upload()
     * having built one.
     */
    static public void finishCreation(Context context, boolean successfully) {
        // Fetched lazily so the method still has a manager when upload() has not set one.
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (successfully) {
            notificationBuilder.setProgress(100, 100, false);
            notification = notificationBuilder.build();
            notificationManager.notify(Constants.GOOGLE_UPLOAD_NOTIFICATION_ID, notification);
        }
        if (notificationManager != null) {
            notificationManager.cancel(Constants.GOOGLE_UPLOAD_NOTIFICATION_ID);
        }
    }

    /**
     * Interrupts the thread running uploadRunnable. Until an upload has passed its folder step,
     * upThread is null, and the exception this raises is caught and only logged.
     */
    static public void interruptThread() {
        try {
            upThread.interrupt();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Launches the connection result's resolution from the caller activity with
     * RESOLVE_CONNECTION_REQUEST_CODE; with no activity, nothing more is done here and the upload
     * does not start.
     */
    private void onConnectionFailedHasResolution(ConnectionResult connectionResult) {
        Logger.d("RJM_ onConnectionFailedHasResolution");
        try {
            if (mActivity != null)
                connectionResult.startResolutionForResult(mActivity, Constants.RESOLVE_CONNECTION_REQUEST_CODE);
        } catch (IntentSender.SendIntentException e) {
            Logger.e("RJM_ " + e.getMessage());
        }
    }

    /**
     * Turns bytes sent into a whole percentage for the notification bar: 512 of 2048 bytes gives
     * 0.25 * 100 = 25. Float division avoids the zero that long division would give for every
     * partial upload, and the cast truncates, so 99.9 shows as 99.
     */
    private void publishProgress(long transferedBytes, long totalSize) {
        Logger.d("RJM_ onProgressUpdate");
        int progress = (int) ((float) transferedBytes / totalSize * 100f);
        Logger.d("RJM_ progress = " + progress);
        notificationBuilder.setProgress(100, progress, false);
        notification = notificationBuilder.build();
        notificationManager.notify(Constants.GOOGLE_UPLOAD_NOTIFICATION_ID, notification);
    }

    /**
     * Uploads one file into the Drive folder folderId with the given title and MIME type, and
     * blocks the calling thread until the request finishes. A missing file throws
     * FileNotFoundException to the caller. Request failures and a null service are logged instead
     * and end the notification through finishCreation(false).
     */
    private void uploadFile(String folderId, String fileName, String mimeType, File file) throws FileNotFoundException {
        if (mService != null) {
            Logger.d("RJM_ mService not null");
            InputStream is = new BufferedInputStream(new FileInputStream(file));
            InputStreamContent mediaContent = new InputStreamContent(mimeType, is);
            // Declares the content length as the file size; the same size is kept as fileLength
            // below as the denominator of the progress percentage.
            mediaContent.setLength(file.length());
            com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
            body.setTitle(fileName);
            body.setMimeType(mimeType);
            // The single parent reference places the uploaded file inside the target folder.
            body.setParents(Arrays.asList(new ParentReference().setId(folderId)));
            final long fileLength = file.length();
            Drive.Files.Insert upload = null;
            try {
                upload = mService.files().insert(body, mediaContent);
            } catch (IOException e) {
                Logger.e("RJM_ error:" + e.getMessage());
                try {
                    finishCreation(mContext, false);
                } catch (Exception e1) {
                    Logger.e(e1.getMessage());
                }
            }
            if (upload != null) {
                MediaHttpUploader uploader = upload.getMediaHttpUploader();
                // The uploader calls this listener as its state changes while execute() runs, on
                // the same upload thread.
                uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                    @Override
                    public void progressChanged(MediaHttpUploader mediaHttpUploader) throws IOException {
                        switch (mediaHttpUploader.getUploadState()) {
                            case INITIATION_STARTED:
                                Logger.d("RJM_ Initiation has started!");
                                break;
                            case INITIATION_COMPLETE:
                                Logger.d("RJM_ Initiation is complete!");
                                break;
                            case MEDIA_IN_PROGRESS:
                                Logger.d("RJM_ progress=" + mediaHttpUploader.getProgress());
                                // Nothing is posted with notifications off.
                                if (mUserprefs.getBoolean("cloud_google_drive_notification", true)) {
                                    publishProgress(mediaHttpUploader.getNumBytesUploaded(), fileLength);
                                }
                                break;
                            // Completion ends the notification; with notifications off,
                            // finishCreation gets false and only cancels, without posting a full
                            // bar first.
                            case MEDIA_COMPLETE:
                                Logger.d("RJM_ Upload is complete!");
                                finishCreation(mContext, mUserprefs.getBoolean("cloud_google_drive_notification", true));
                        }
                    }
                });
            }
            if (upload != null)
                try {
                    // Blocks until the whole file is sent or the request fails; the loop in
                    // uploadRunnable moves to the next file only after this returns.
                    upload.execute();
                } catch (IOException e) {
                    Logger.e("RJM_ error:" + e.getMessage());
                    try {
                        finishCreation(mContext, false);
                    } catch (Exception e1) {
                        Logger.e(e1.getMessage());
                    }
                }
        } else {
            finishCreation(mContext, false);
            Logger.d("RJM_ mService null");
        }
    }

    /**
     * Starts an asynchronous upload of filesToUpload and returns once the client connection has
     * been requested; the real work runs on background threads after onConnected. The account name
     * comes from the main_prefs file, and the folder name comes from userprefs with the
     * application_folder string as fallback. Connection failures and any exception while wiring
     * the callbacks are only logged.
     */
    public void upload(CloudGoogleDriveActivity callerActivity, Context context, SharedPreferences userprefs, File[] filesToUpload) {
        this.mActivity = callerActivity;
        this.mUserprefs = userprefs;
        this.mContext = context;
        mFilesUploaded = 0;
        mCurrentFileIndex = 0;
        mFilesToUpload = filesToUpload;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need notification channels, so this branch registers one and passes
        // a channel id to the builder; older versions use the builder constructor that takes no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel("UPLOAD_CHANNEL_ID", "CallRecorder Upload", NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(serviceChannel);
            }
            notificationBuilder = new NotificationCompat.Builder(context, "SERVICE_CHANNEL_ID");
        } else {
            notificationBuilder = new NotificationCompat.Builder(context);
        }
        folderName = userprefs.getString("cloud_google_drive_directory_name", mContext.getResources().getString(R.string.application_folder));

        SharedPreferences prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
        String currentAccountName = prefs.getString("accountName", null);
        Logger.d("RJM_ accountName=" + currentAccountName);
        // In this class the client serves only for its connection callbacks, which trigger the
        // folder lookup; the file transfers themselves go through mService.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.setAccountName(currentAccountName);
        builder.addApi(com.google.android.gms.drive.Drive.API).addScope(com.google.android.gms.drive.Drive.SCOPE_FILE);
        mClient = builder.build();

        // This credential authorizes the REST Drive service with GOOGLEDRIVE_SCOPES and an
        // exponential back-off between retries; with no saved account name, no account is selected
        // on it.
        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
                mContext, Arrays.asList(Constants.GOOGLEDRIVE_SCOPES))
                .setBackOff(new ExponentialBackOff());
        if (currentAccountName != null) {
            mCredential.setSelectedAccountName(currentAccountName);
        }
        if (mCredential != null) {
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The root URL can be overridden through the google.api.root.url system property;
            // otherwise the standard Drive endpoint is used.
            mService = new Drive.Builder(transport, jsonFactory, mCredential)
                    .setApplicationName(Utility.getApplicationName(mContext))
                    .setRootUrl(System.getProperty("google.api.root.url", Drive.DEFAULT_ROOT_URL))
                    .build();
        } else
            Logger.d("RJM_ mCredential null");
        try {
            // Runs on upThread and handles the files in array order: for each one it builds the
            // cloud file name, optionally posts a progress notification, and uploads the file. The
            // try wraps the whole loop, so an exception from any one file, such as a file that no
            // longer exists, stops all the files after it.
            final Runnable uploadRunnable = new Runnable() {
                public void run() {
                    try {
                        // folderId is written by folderRunnable before this thread starts, so it is
                        // already set or null here.
                        if (folderId != null) {
                            Logger.d("RJM_ sFolder not null");
                            File file = null;
                            for (int i = 0; i < mFilesToUpload.length; i++) {
                                mCurrentFileIndex = i;
                                file = mFilesToUpload[i];
                                String fileName = Utility.getCloudFileName(mContext, userprefs, file.getName());
                                boolean showNotification = mUserprefs.getBoolean("cloud_google_drive_notification", true);
                                // Each file reuses the same notification with its own title and an
                                // indeterminate bar until the first progress callback; setOngoing
                                // stops the user from swiping it away.
                                if (showNotification) {
                                    notificationBuilder.setContentTitle(fileName)
                                            .setContentText(Utility.getApplicationName(mContext) + " - " + mContext.getResources().getString(R.string.google_drive))
                                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                                            .setColor(0)
                                            .setProgress(100, 0, true)
                                            .setOngoing(true);
                                    // Tapping the notification opens StopUploadDialogActivity in a
                                    // new task; the intent action carries the notification id as
                                    // text.
                                    Intent notificationIntent = new Intent(mContext, StopUploadDialogActivity.class);
                                    notificationIntent.setAction(String.valueOf(Constants.GOOGLE_UPLOAD_NOTIFICATION_ID));
                                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    notification = notificationBuilder.build();

                                    notification.contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
                                    notificationManager.notify(Constants.GOOGLE_UPLOAD_NOTIFICATION_ID, notification);
                                }
                                String type = Utility.getMimeType(file);
                                uploadFile(folderId, fileName, type, file);
                            }
                        } else {
                            Logger.d("RJM_ sFolder null");
                        }
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
            };
            // Runs on its own thread because getFolder makes blocking network calls. upThread
            // starts only after folderId is assigned, so the upload loop always sees the lookup's
            // result.
            final Runnable folderRunnable = new Runnable() {
                public void run() {
                    Logger.d("RJM_ folder");
                    folderId = getFolder(folderName);
                    upThread = new Thread(uploadRunnable);
                    upThread.start();
                }
            };

            // Registered before connect() is called; each time onConnected fires, a new folder
            // thread starts and with it a new upload of the whole batch.
            mClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    Logger.d("RJM_ onConnected");
                    new Thread(folderRunnable).start();
                }

                @Override
                public void onConnectionSuspended(int i) {
                    Logger.d("RJM_ onConnectionSuspended cause=" + i);
                }
            });
            // A failure with no resolution is only logged, so the upload never starts.
            mClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    Logger.d("RJM_ onConnectionFailed arg0=" + connectionResult);
                    if (connectionResult.hasResolution()) {
                        onConnectionFailedHasResolution(connectionResult);
                    } else {
                        Logger.d("RJM_ onConnectionFailed and cannot resolution");
                    }
                }
            });
            mClient.connect();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }
}
