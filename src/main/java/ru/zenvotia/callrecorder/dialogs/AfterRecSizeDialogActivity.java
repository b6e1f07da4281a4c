/*
 * Lets the user set a minimum recording size in bytes, stored as "after_rec_size" in the
 * "user_prefs" preferences. A seek bar from 0 to 6,000,000 starts at the saved value, and 0 means
 * the option is disabled. Each change rewrites the message with the size converted by
 * FileUtils.getHumanSizeFromSize. OK saves the value; Cancel, Back or an outside tap finish the
 * activity, leaving the stored value unchanged.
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
import ru.zenvotia.callrecorder.utils.FileUtils;

public class AfterRecSizeDialogActivity extends Activity {

    /**
     * Bytes in the range 0 to 6,000,000; the seek bar sets it and the OK button saves it.
     */
    int selectedSize;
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

        selectedSize = getSharedPreferences("user_prefs", MODE_PRIVATE).getInt("after_rec_size", 0);
        // The maximum is a byte count, well within the int range that the seek bar and the
        // preference use.
        seekBar.setMax(6000000);
        seekBar.setProgress(selectedSize);
        // At 0 the text shows the disabled string plus a newline; otherwise "$2" is replaced with
        // the readable size.
        if (selectedSize == 0) {
            messageView.setText(appContext.getResources().getString(R.string.disabled));
            messageView.append("\n");
        } else {
            String size = FileUtils.getHumanSizeFromSize(selectedSize);
            messageView.setText(appContext.getResources().getString(R.string.delete_records_less_than_bytes).replace("$2", "" + size));
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                // Fires for both user and programmatic changes; the fromUser flag is ignored.
                selectedSize = p;
                if (selectedSize == 0) {
                    messageView.setText(appContext.getResources().getString(R.string.disabled));
                    messageView.append("\n");
                } else {
                    String size = FileUtils.getHumanSizeFromSize(selectedSize);
                    messageView.setText(appContext.getResources().getString(R.string.delete_records_less_than_bytes).replace("$2", "" + size));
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
                .setTitle(R.string.do_not_save_small_record)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // apply() queues the write and returns without waiting for it to finish.
                        getSharedPreferences("user_prefs", MODE_PRIVATE).edit().putInt("after_rec_size", selectedSize).apply();
                        if (AfterRecSizeDialogActivity.this.dialog != null) {
                            // Cancelling also triggers the cancel listener, which calls finish as
                            // well.
                            AfterRecSizeDialogActivity.this.dialog.cancel();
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
