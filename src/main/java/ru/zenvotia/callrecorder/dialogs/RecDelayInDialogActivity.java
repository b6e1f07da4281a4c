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

public class RecDelayInDialogActivity extends Activity {

    AlertDialog dialog;
    Context appContext;

    int recordDelayIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();

        final View dv = LayoutInflater.from(this).inflate(R.layout.seekbar_dialog_activity, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TextView textSample = (TextView) dv.findViewById(R.id.textView_dialog);
        final SeekBar seekBar = (SeekBar) dv.findViewById(R.id.seekBar_dialog);

        SharedPreferences sPref = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        recordDelayIn = sPref.getInt("recorder_delay_in", PrefsConstants.REC_DELAY_IN_DEFAULT());

        seekBar.setMax(60);
        seekBar.setProgress(recordDelayIn);
        if (recordDelayIn == 0){
            textSample.setText(appContext.getResources().getString(R.string.disabled));
            textSample.append("\n");
        }
        else {
            String devider = appContext.getResources().getString(R.string.delay_recording_in_summary);
            devider = devider.replace("$1", ""+String.valueOf(recordDelayIn));
            textSample.setText(devider);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                recordDelayIn = progresValue;
                if (recordDelayIn == 0){
                    textSample.setText(appContext.getResources().getString(R.string.disabled));
                    textSample.append("\n");
                }
                else {
                    String devider = appContext.getResources().getString(R.string.delay_recording_in_summary);
                    devider = devider.replace("$1", ""+String.valueOf(recordDelayIn));
                    textSample.setText(devider);
                }
            }
        });


        builder.setView(dv)
                .setTitle(R.string.delay_recording_incoming)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RecDelayInDialogActivity.this.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences sPref = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putInt("recorder_delay_in", recordDelayIn);
                        ed.apply();
                        if (RecDelayInDialogActivity.this.dialog != null)
                            RecDelayInDialogActivity.this.dialog.cancel();
                        RecDelayInDialogActivity.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        RecDelayInDialogActivity.this.finish();
                    }
                });

        dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext,R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext,R.color.colorAccent));
    }
}
