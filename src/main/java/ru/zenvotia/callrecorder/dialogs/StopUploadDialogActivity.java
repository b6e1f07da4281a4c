/*
 * Shows a full-screen overlay asking whether to stop the running upload, and stops that upload
 * when the user confirms. The intent action carries the notification id of one upload kind as
 * text; onCreate reads it, and onStart draws the overlay through WindowManager when overlay
 * permission is recorded as granted. OK matches the action against each upload task's id, tells
 * that task to finish and interrupts its thread. Both buttons then go through exitFromDialog,
 * which removes the overlay and finishes the activity. onStart and exitFromDialog read the same
 * "granted_perm_system_alert_window" flag, so removeView is tried only when addView was.
 */
package ru.zenvotia.callrecorder.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.auto_email.AutoEmailUploadTask;
import ru.zenvotia.callrecorder.clouds.dropbox.DropboxUploadTask;
import ru.zenvotia.callrecorder.clouds.gmail_auto_email.GmailEmailUploadTask;
import ru.zenvotia.callrecorder.clouds.googledrive.GoogleDriveUploadTask;
import ru.zenvotia.callrecorder.clouds.onedrive.OnedriveUploadTask;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;

public class StopUploadDialogActivity extends Activity {

    Context appContext;
    /**
     * Notification id as a string, taken from the launching intent and compared with each task's
     * id when OK is pressed.
     */
    String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        action = getIntent().getAction();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Logger.d("SSA_ notificationId="+action);

        try {
            boolean isGranted = true;
            // Below Android 6 the overlay is assumed to be allowed. From 6 on, the app's own
            // stored flag decides, not a query to the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SharedPreferences sPref;
                sPref = appContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                isGranted = sPref.getBoolean("granted_perm_system_alert_window", false);
            }
            if (isGranted) {
                int LAYOUT_FLAG = 0;
                // Android 8 and later accept only TYPE_APPLICATION_OVERLAY for app overlay
                // windows, so older releases get the system alert types instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT | WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                }

                final WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
                // FLAG_NOT_FOCUSABLE leaves key input with the window behind, and
                // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds pass through to
                // it.
                WindowManager.LayoutParams alertParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSPARENT);
                alertParams.x = 0;
                alertParams.y = 0;
                // This replaces the TRANSPARENT format given to the constructor, so the window is
                // created as TRANSLUCENT.
                alertParams.format = PixelFormat.TRANSLUCENT;

                // Built on the application context, because the view lives in a WindowManager
                // window rather than in the activity's own layout.
                final LinearLayout alertContainer = new LinearLayout(appContext);
                alertContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                alertContainer.setOrientation(LinearLayout.HORIZONTAL);
                LayoutInflater vi = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without attaching, so the layout gets the container's parameters, and
                // then added by hand.
                View dialogLayout = vi.inflate(R.layout.simple_layout_2, alertContainer, false);

                alertContainer.addView(dialogLayout);
                // The click listeners capture windowManager and alertContainer, so exitFromDialog
                // can later remove this exact view.
                windowManager.addView(alertContainer, alertParams);

                final AppCompatButton btBottomOK = (AppCompatButton) dialogLayout.findViewById(R.id.ok);
                final AppCompatButton btBottomCancel = (AppCompatButton) dialogLayout.findViewById(R.id.cancel);
                btBottomCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exitFromDialog(windowManager, alertContainer);
                    }
                });

                btBottomOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each check is separate. The task whose id text equals the action,
                        // ignoring case, gets finishCreation with false and then has its thread
                        // interrupted. If none match, OK just closes the overlay.
                        if (action.equalsIgnoreCase(String.valueOf(Constants.AUTO_EMAIL_UPLOAD_NOTIFICATION_ID))) {
                            AutoEmailUploadTask.finishCreation(appContext, false);
                            AutoEmailUploadTask.interruptThread();
                        }
                        if (action.equalsIgnoreCase(String.valueOf(Constants.GMAIL_EMAIL_UPLOAD_NOTIFICATION_ID))) {
                            GmailEmailUploadTask.finishCreation(appContext, false);
                            GmailEmailUploadTask.interruptThread();
                        }
                        if (action.equalsIgnoreCase(String.valueOf(Constants.DROPBOX_UPLOAD_NOTIFICATION_ID))) {
                            DropboxUploadTask.finishCreation(appContext, false);
                            DropboxUploadTask.interruptThread();
                        }
                        if (action.equalsIgnoreCase(String.valueOf(Constants.GOOGLE_UPLOAD_NOTIFICATION_ID))) {
                            GoogleDriveUploadTask.finishCreation(appContext, false);
                            GoogleDriveUploadTask.interruptThread();
                        }
                        if (action.equalsIgnoreCase(String.valueOf(Constants.ONEDRIVE_UPLOAD_NOTIFICATION_ID))) {
                            OnedriveUploadTask.finishCreation(appContext, false);
                            OnedriveUploadTask.interruptThread();
                        }

                        exitFromDialog(windowManager, alertContainer);
                    }
                });

                TextView messageText = (TextView) dialogLayout.findViewById(R.id.textView);
                messageText.setText(R.string.stop_uploading_files);

            }
        }
        catch (Exception e){
            // Catches failures while building or adding the overlay, such as WindowManager
            // rejecting the window; these are only logged.
            Logger.e(""+e);
        }
    }

    /**
     * Repeats the permission check from onStart, so removeView runs only when addView could have
     * run. A failed removal is logged, and finish is called either way.
     */
    private void exitFromDialog(WindowManager windowManager, LinearLayout alertContainer){
        try {
            boolean isGranted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SharedPreferences sPref;
                sPref = appContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                isGranted = sPref.getBoolean("granted_perm_system_alert_window", false);
            }
            if (isGranted) {
                windowManager.removeView(alertContainer);
            }
        }
        catch (Exception e){
            Logger.e(e.getMessage());
        }
        finish();
    }
}
