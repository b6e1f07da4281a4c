package ru.zenvotia.callrecorder.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.utils.PrefsConstants;

/**
 * Without extras: sets the password (typed twice) that protects the app. On a match it is stored
 * under PrefsConstants.PASSPROTECT and "switch_passprotection" becomes true in user_prefs; the
 * settings screens re-read that flag when they resume. Cancel leaves protection off.
 *
 * With the boolean extra "check": asks for the stored password at start. The right one writes
 * "switch_passprotection_passed" = true in main_prefs; a wrong one is refused and asked again.
 * Cancel or back closes the app, since it is protected.
 */
public class PasswordDialogActivity extends Activity {

    AlertDialog dialog;
    Context appContext;
    boolean check;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        check = getIntent().getBooleanExtra("check", false);

        final View dv = LayoutInflater.from(this).inflate(R.layout.password_dialog_activity, null);
        final EditText passwordText = (EditText) dv.findViewById(R.id.password_dialog_password);
        final EditText confirmText = (EditText) dv.findViewById(R.id.password_dialog_confirm);
        if (check) {
            confirmText.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dv)
                .setTitle(check ? R.string.password_dialog_check_title : R.string.password_dialog_set_title)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        close();
                    }
                })
                // Replaced after show(), so that a refused password keeps the dialog open.
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        close();
                    }
                });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!check);
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordText.getText().toString();
                if (check) {
                    String stored = getSharedPreferences("user_prefs", MODE_PRIVATE).getString(PrefsConstants.PASSPROTECT, null);
                    if (stored != null && stored.equals(password)) {
                        getSharedPreferences("main_prefs", MODE_PRIVATE).edit().putBoolean("switch_passprotection_passed", true).apply();
                        dialog.dismiss();
                        finish();
                    } else {
                        passwordText.setText("");
                        passwordText.setError(appContext.getResources().getString(R.string.password_dialog_wrong));
                    }
                } else {
                    if (password.length() == 0) {
                        passwordText.setError(appContext.getResources().getString(R.string.password_dialog_empty));
                    } else if (!password.equals(confirmText.getText().toString())) {
                        confirmText.setText("");
                        confirmText.setError(appContext.getResources().getString(R.string.password_dialog_mismatch));
                    } else {
                        SharedPreferences sPref = getSharedPreferences("user_prefs", MODE_PRIVATE);
                        sPref.edit().putString(PrefsConstants.PASSPROTECT, password)
                                .putBoolean("switch_passprotection", true).apply();
                        dialog.dismiss();
                        finish();
                    }
                }
            }
        });

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
    }

    /**
     * Setting a password: nothing is stored. Checking it: the whole app closes.
     */
    private void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (check) {
            ActivityCompat.finishAffinity(this);
        } else {
            finish();
        }
    }
}
