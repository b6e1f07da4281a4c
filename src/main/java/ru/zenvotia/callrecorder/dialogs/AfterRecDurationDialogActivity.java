/*
 * Lets the user set a minimum recording length in seconds, stored as "after_rec_duration" in the
 * "user_prefs" preferences. A seek bar from 0 to 600 starts at the saved value, and 0 means the
 * option is disabled. Each change updates the message text. OK writes the value; Cancel, Back or
 * an outside tap only finish the activity, leaving the stored value unchanged.
 */
package ru.zenvotia.callrecorder.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.zenvotia.callrecorder.R;

public class AfterRecDurationDialogActivity extends Activity {

    /**
     * Seconds in the range 0 to 600; the seek bar listener writes it and the OK button saves it.
     */
    int selectedDuration;
    /**
     * Application context used for string resources and button colours.
     */
    Context appContext;
    /**
     * Kept so the OK handler can cancel the dialog before finishing.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        View promptView = LayoutInflater.from(this).inflate(R.layout.seekbar_dialog_activity, null);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        final TextView messageView = (TextView) promptView.findViewById(R.id.textView_dialog);
        final SeekBar seekBar = (SeekBar) promptView.findViewById(R.id.seekBar_dialog);
        selectedDuration = getSharedPreferences("user_prefs", MODE_PRIVATE).getInt("after_rec_duration", 0);
        // 10 * 60 gives a maximum of 600 seconds.
        seekBar.setMax(10 * 60);
        seekBar.setProgress(selectedDuration);
        // At 0 the text shows the disabled string plus a newline; otherwise "$2" is replaced with
        // the seconds, e.g. 45 gives "45".
        if (selectedDuration == 0) {
            messageView.setText(appContext.getResources().getString(R.string.disabled));
            messageView.append("\n");
        } else {
            messageView.setText(appContext.getResources().getString(R.string.delete_records_shorter_than_sec).replace("$2", String.valueOf(selectedDuration)));
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                // Fires for both user and programmatic changes; the fromUser flag is ignored.
                selectedDuration = p;
                if (selectedDuration == 0) {
                    messageView.setText(appContext.getResources().getString(R.string.disabled));
                    messageView.append("\n");
                } else {
                    messageView.setText(appContext.getResources().getString(R.string.delete_records_shorter_than_sec).replace("$2", String.valueOf(selectedDuration)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        alertBuilder.setView(promptView)
                .setTitle(R.string.do_not_save_short_record)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // apply() queues the write and returns without waiting for it to finish.
                        getSharedPreferences("user_prefs", MODE_PRIVATE).edit().putInt("after_rec_duration", selectedDuration).apply();
                        if (AfterRecDurationDialogActivity.this.dialog != null) {
                            // Cancelling also triggers the cancel listener, which calls finish as
                            // well.
                            AfterRecDurationDialogActivity.this.dialog.cancel();
                        }
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        dialog = alertBuilder.create();
        dialog.show();
        // The buttons exist only after show(), so their colours are set afterwards.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
    }

}
