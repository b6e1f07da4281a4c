/*
 * Shows a dialog-only activity where a seek bar picks a delay from 0 to 60, read from and written
 * to the "user_prefs" preferences under delayKey. The bar's listener keeps recordDelay and the
 * caption in step. OK writes recordDelay and closes, while Cancel, back or an outside tap close
 * without saving. The activity has no layout of its own and finishes whenever the dialog ends.
 */
package ru.zenvotia.callrecorder.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.utils.PrefsConstants;

public class RecDelayOutDialogActivity extends Activity {

    /**
     * Kept so the OK handler can cancel the same dialog it belongs to.
     */
    AlertDialog dialog;
    Context appContext;

    /**
     * The delay currently chosen on the bar, shared by the listener and the OK handler, which
     * saves whatever it holds when OK is pressed.
     */
    int recordDelay;

    // What this dialog edits: the outgoing delay here, the incoming one in RecDelayInDialogActivity
    String delayKey = "recorder_delay_out";
    int delayDefault = PrefsConstants.REC_DELAY_OUT_DEFAULT();
    int summaryId = R.string.delay_recording_out_summary;
    int titleId = R.string.delay_recording_outgoing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        final View dv = LayoutInflater.from(this).inflate(R.layout.seekbar_dialog_activity, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TextView textSample = (TextView) dv.findViewById(R.id.textView_dialog);
        final SeekBar seekBar = (SeekBar) dv.findViewById(R.id.seekBar_dialog);

        SharedPreferences sPref = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        recordDelay = sPref.getInt(delayKey, delayDefault);

        // setProgress clamps to this maximum, so a stored value of 90 shows at 60, while
        // recordDelay stays 90 until the thumb moves.
        seekBar.setMax(60);
        seekBar.setProgress(recordDelay);
        // The caption is set by hand here because the change listener is attached only after
        // setProgress, so the initial value never reaches it.
        if (recordDelay == 0){
            textSample.setText(appContext.getResources().getString(R.string.disabled));
            textSample.append("\n");
        }
        else {
            String summary = appContext.getResources().getString(summaryId);
            // This is a plain text replace of the "$1" marker, not String.format; with a delay of
            // 15 the marker becomes "15".
            summary = summary.replace("$1", String.valueOf(recordDelay));
            textSample.setText(summary);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            // Runs for every progress change, whether from the user or not. Zero shows the
            // disabled text, and any other value shows the summary with the number filled in.
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                recordDelay = progresValue;
                if (recordDelay == 0){
                    textSample.setText(appContext.getResources().getString(R.string.disabled));
                    textSample.append("\n");
                }
                else {
                    String summary = appContext.getResources().getString(summaryId);
                    summary = summary.replace("$1", String.valueOf(recordDelay));
                    textSample.setText(summary);
                }
            }
        });


        builder.setView(dv)
                .setTitle(titleId)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RecDelayOutDialogActivity.this.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences sPref = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putInt(delayKey, recordDelay);
                        // apply writes to disk in the background, but the new value is visible at
                        // once to other readers of "user_prefs" in this process.
                        ed.apply();
                        // Cancelling fires the cancel listener below, which also calls finish.
                        if (RecDelayOutDialogActivity.this.dialog != null)
                            RecDelayOutDialogActivity.this.dialog.cancel();
                        RecDelayOutDialogActivity.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RecDelayOutDialogActivity.this.finish();
                    }
                });

        dialog = builder.create();
        dialog.show();

        // getButton returns the buttons only after show has built the dialog, so the recolouring
        // has to come after it.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext,R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext,R.color.colorAccent));
    }
}
