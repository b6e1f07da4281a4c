/*
 * Lets the user choose after how many days records are deleted automatically, stored as
 * "auto_delete_record" in the "user_prefs" preferences. A number picker from 0 to 365 starts at
 * the saved value, and 0 means the option is disabled. If OK is pressed with an unchanged value,
 * the activity just closes. A changed value opens a second confirmation dialog, and only its OK
 * stores the value and calls refreshList. Cancel or Back at either step finishes the activity,
 * leaving the stored value unchanged.
 */
package ru.zenvotia.callrecorder.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.ui.MaterialNumberPicker;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class AutoDeleteDialogActivity extends Activity {

    /**
     * Sends a broadcast with the records-changed action so that registered receivers can react;
     * any exception is logged, not thrown.
     */
    private void refreshList(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Constants.ACTION_DATABASE_RECORDS_CHANGED);
            context.sendBroadcast(intent);
            Logger.d("SWE_D sendbroadcast");
        } catch (Exception e) {
            Logger.e("SWE_D " + e.getMessage());
        }
    }

    /**
     * Days from 0 to 365; the picker listener sets it and the confirmation dialog saves it.
     */
    int selectedDays;
    /**
     * Application context used for string resources and button colours.
     */
    Context appContext;
    /**
     * The picker dialog; every path that finishes the activity cancels it first when it is still
     * referenced.
     */
    AlertDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        View promptView = LayoutInflater.from(this).inflate(R.layout.numberpicker_dialog_activity, null);
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        final TextView messageView = (TextView) promptView.findViewById(R.id.textView_dialog);
        final MaterialNumberPicker numberPicker = (MaterialNumberPicker) promptView.findViewById(R.id.picker_dialog);
        selectedDays = getSharedPreferences("user_prefs", MODE_PRIVATE).getInt("auto_delete_record", 0);
        numberPicker.setMinValue(0);
        // Allows up to 365 days; 0 keeps automatic deletion disabled.
        numberPicker.setMaxValue(365);
        numberPicker.setValue(selectedDays);
        if (selectedDays == 0) {
            messageView.setText(appContext.getResources().getString(R.string.disabled));
        } else {
            // "$7" in the description is replaced with the day count, e.g. 30 gives "30".
            messageView.setText(appContext.getResources().getString(R.string.auto_delete_descr).replace("$7", String.valueOf(selectedDays)));
        }
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                selectedDays = newVal;
                if (selectedDays == 0) {
                    messageView.setText(appContext.getResources().getString(R.string.disabled));
                } else {
                    messageView.setText(appContext.getResources().getString(R.string.auto_delete_descr).replace("$7", String.valueOf(selectedDays)));
                }
            }
        });

        alertBuilder.setView(promptView)
                .setTitle(R.string.number_of_days)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences p = getSharedPreferences("user_prefs", MODE_PRIVATE);
                        // Opens a confirmation only when the chosen value differs from the stored
                        // one.
                        if (selectedDays != p.getInt("auto_delete_record", 0)) {

                            // This second builder shadows the outer one and builds the
                            // confirmation dialog.
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(AutoDeleteDialogActivity.this);
                            LinearLayout confirmLayout = new LinearLayout(AutoDeleteDialogActivity.this);
                            TextView confirmText = new TextView(AutoDeleteDialogActivity.this);
                            // The text size comes from a pixel dimension resource, so it is
                            // applied with COMPLEX_UNIT_PX.
                            confirmText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AutoDeleteDialogActivity.this.getResources().getDimension(R.dimen.very_big));
                            confirmText.setPadding(12, 20, 12, 20);
                            confirmText.setGravity(Gravity.CENTER);
                            // This second call replaces the gravity set just above, so
                            // CENTER_HORIZONTAL is what takes effect.
                            confirmText.setGravity(Gravity.CENTER_HORIZONTAL);
                            confirmText.setTextColor(Utility.getAttr(AutoDeleteDialogActivity.this, R.attr.textColor));
                            // The question shows the new day count in place of "$7".
                            confirmText.setText(AutoDeleteDialogActivity.this.getResources().getString(R.string.auto_delete_ask).replace("$7", String.valueOf(selectedDays)));
                            confirmLayout.addView(confirmText);
                            alertBuilder.setView(confirmLayout);

                            alertBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Declining closes both dialogs and finishes without saving
                                    // the new value.
                                    dialog.dismiss();

                                    if (AutoDeleteDialogActivity.this.dialog != null) {
                                        AutoDeleteDialogActivity.this.dialog.cancel();
                                    }
                                    finish();
                                }
                            });

                            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences p = getSharedPreferences("user_prefs", MODE_PRIVATE);
                                    // The value is saved before refreshList sends its broadcast.
                                    p.edit().putInt("auto_delete_record", selectedDays).apply();
                                    dialog.dismiss();
                                    refreshList(getApplicationContext());
                                    if (AutoDeleteDialogActivity.this.dialog != null) {
                                        AutoDeleteDialogActivity.this.dialog.cancel();
                                    }
                                    finish();
                                }
                            });

                            // Back or an outside tap leaves nothing open: the picker was already
                            // closed by its button.
                            alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            });
                            AlertDialog confirmDialog = alertBuilder.create();
                            confirmDialog.show();
                            // The buttons exist only after show(), so their colours are set
                            // afterwards.
                            confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
                            confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
                        } else {
                            // The value is unchanged, so nothing is saved and no broadcast is
                            // sent.
                            if (AutoDeleteDialogActivity.this.dialog != null) {
                                AutoDeleteDialogActivity.this.dialog.cancel();
                            }
                            finish();
                        }


                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or an outside tap on the picker finishes the activity without saving.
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
