/*
 * Runs after a recording finishes and asks, in a dialog that cannot be cancelled, whether to keep
 * the file. The record's name, path, number, date, duration, direction, size, crypt value and
 * notification id arrive as intent extras and are stored in fields that the click listeners and
 * onStart read later. The keep button moves the file up one directory level and registers it
 * through Utility.addRecord. The other button deletes the file. Both then cancel the notification
 * with the passed id, dismiss the dialog and finish. onStart hands the same fields to
 * Utility.afterRecordNotification each time the activity starts.
 */
package ru.zenvotia.callrecorder.dialogs;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.ui.ImageLoader;
import ru.zenvotia.callrecorder.ui.RoundedImageView;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class AfterCallDialogActivity extends Activity {
    /**
     * Filled once from the intent extras in onCreate, then read by both click listeners and by
     * onStart.
     */
    String recordName, filePath, number, dateTime, duration, direction, fileSize, crypt;
    /**
     * Holds -1 when the extra is absent; both buttons then skip cancelling a notification.
     */
    int notificationId;

    /**
     * Assigned at the end of onCreate; the listeners use it to dismiss, and they can only fire
     * after show().
     */
    AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent intent = getIntent();
        recordName = intent.getStringExtra("delayed_recordname_");
        filePath = intent.getStringExtra("delayed_filePath_");
        number = intent.getStringExtra("delayed_number_");
        // An empty string keeps the later setText, equalsIgnoreCase and contact lookup calls from
        // receiving null.
        if (number == null)
            number = "";
        dateTime = intent.getStringExtra("delayed_datetime_");
        duration = intent.getStringExtra("delayed_duration_");
        direction = intent.getStringExtra("delayed_direction_");
        fileSize = intent.getStringExtra("delayed_fileSize_");
        crypt = intent.getStringExtra("delayed_crypt_");
        notificationId = intent.getIntExtra("delayed_notification_id_", -1);


        Logger.d("LKO_ delayed_recordname_=" + recordName);
        Logger.d("LKO_ delayed_filePath_=" + filePath);
        Logger.d("LKO_ delayed_number_=" + number);
        Logger.d("LKO_ delayed_datetime_=" + dateTime);
        Logger.d("LKO_ delayed_duration_=" + duration);
        Logger.d("LKO_ delayed_direction_=" + direction);
        Logger.d("LKO_ delayed_fileSize_=" + fileSize);
        Logger.d("LKO_ delayed_crypt_=" + crypt);
        Logger.d("LKO_ delayed_notification_id_=" + notificationId);


        Logger.d("DSE_ dialogAskActionAfterRecord");

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        // Back and outside taps do not close the dialog, so it ends only through one of the two
        // buttons.
        alertBuilder.setCancelable(false);

        // The horizontal wrapper centres the inflated layout inside the dialog.
        LinearLayout dialogLayout = new LinearLayout(this);

        dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        dialogLayout.setOrientation(LinearLayout.HORIZONTAL);


        View inflatedLayout = null;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // With attachToRoot false, the wrapper only supplies layout params; the view is
            // attached by the explicit addView below.
            inflatedLayout = inflater.inflate(R.layout.after_call_dialog_layout, dialogLayout, false);
        }

        dialogLayout.addView(inflatedLayout);

        alertBuilder.setView(dialogLayout);

        AppCompatButton ok = null;
        if (inflatedLayout != null) {
            ok = (AppCompatButton) inflatedLayout.findViewById(R.id.ok_after);
        }

        if (inflatedLayout != null) {
            AppCompatButton cancel = (AppCompatButton) inflatedLayout.findViewById(R.id.cancel_after);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Logger.d("DSE_ file not Deleting path :" + filePath);
                        // Removes the file only if it exists; a failed delete is logged and the
                        // dialog still closes.
                        File sdFile = new File(filePath);
                        if (sdFile.exists()) {
                            //Check the file. If the file exists, delete it.
                            boolean deleted = sdFile.delete();
                            if (deleted) {
                                Logger.d("file Deleted :" + filePath);
                            } else
                                Logger.d("file not Deleted :" + filePath);
                        }

                        try {
                            // The notification is cancelled only when a real id was passed in.
                            if (notificationId != -1) {
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                if (notificationManager != null) {
                                    notificationManager.cancel(notificationId);
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }

                        // Dismiss and finish sit inside the outer try, so an exception earlier in
                        // the handler leaves the dialog open.
                        dialog.dismiss();
                        finish();
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
            });
        }

        if (ok != null) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        File sdFile = new File(filePath);

                        String finalFileName = sdFile.getName();
                        String initFilesDir = sdFile.getParent();
                        // Drops the last directory, e.g. filePath "/a/rec/tmp/x.amr" gives parent
                        // "/a/rec/tmp", initFilesDir "/a/rec" and final name "x.amr", so the file
                        // is moved one level up under the same name.
                        initFilesDir = initFilesDir.substring(0, initFilesDir.lastIndexOf("/"));

                        FileUtils.moveFile(sdFile.getParent(), sdFile.getName(), initFilesDir, finalFileName, getApplicationContext().getSharedPreferences("user_prefs", Context.MODE_PRIVATE));

                        // This local shadows the field and holds the moved location that is stored
                        // with the record.
                        String filePath = initFilesDir + File.separator + finalFileName;

                        Utility.addRecord(getApplicationContext(), recordName, filePath, number, dateTime, duration, direction, fileSize, crypt);

                        try {
                            if (notificationId != -1) {
                                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                if (notificationManager != null) {
                                    notificationManager.cancel(notificationId);
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }

                        dialog.dismiss();
                        finish();

                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                }
            });
        }

        if (inflatedLayout != null) {

            TextView numberTV = (TextView) inflatedLayout.findViewById(R.id.numberTV_after);
            numberTV.setText(number);
            Logger.d("LKO_ delayed_number_=" + number);
            TextView nameTV = (TextView) inflatedLayout.findViewById(R.id.nameTV_after);
            String name = Utility.getContactName(getApplicationContext(), number);
            Logger.d("LKO_ name=" + name);
            nameTV.setText(name);

            // When the resolved name equals the number, ignoring case, the number line is hidden
            // so the same text is not shown twice.
            if (name.equalsIgnoreCase(number)) {
                numberTV.setVisibility(View.GONE);
            } else {
                numberTV.setVisibility(View.VISIBLE);
            }

            ImageView directionImageView = (ImageView) inflatedLayout.findViewById(R.id.direction_after);
            // Only "in" and "out", in any case, pick an icon; any other value hides the direction
            // image.
            if (direction.equalsIgnoreCase("in")) {
                // setBackground exists from API 16; older releases use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    directionImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.call_incoming));
                } else {
                    directionImageView.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.call_incoming));
                }
            } else if (direction.equalsIgnoreCase("out")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    directionImageView.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.call_outgoing));
                } else {
                    directionImageView.setBackgroundDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.call_outgoing));
                }
            } else {
                directionImageView.setVisibility(View.GONE);
            }


            TextView dateTimeTV = (TextView) inflatedLayout.findViewById(R.id.datetimeTV_after);
            dateTimeTV.setText(Utility.getFormattedDate(getApplicationContext(), dateTime));

            RoundedImageView img1 = (RoundedImageView) inflatedLayout.findViewById(R.id.img1_after);
            // A letter bitmap built from the name is used when available; otherwise the default
            // contact icon is shown.
            if (Utility.getLetterBitmap(getApplicationContext(), name, name) != null) {
                img1.setImageBitmap(Utility.getLetterBitmap(getApplicationContext(), name, name));
            } else {
                img1.setImageResource(R.drawable.ic_contact_def);
            }

            // Skipped when the number equals the "unknown" string resource; otherwise ImageLoader
            // is asked to display an image for the number into img1.
            if (!number.equalsIgnoreCase(getResources().getString(R.string.unknown))) {
                ImageLoader imageLoader = new ImageLoader(getApplicationContext());
                imageLoader.DisplayImage(number, img1, "contact");
            }

        }

        // Built only after every view and listener is set up.
        dialog = alertBuilder.create();
        dialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the first one after onCreate and each later return to the
        // foreground, and passes all record fields plus the notification id.
        Utility.afterRecordNotification(this, recordName, filePath, number, dateTime, duration, direction, fileSize, crypt, notificationId);
    }
}
