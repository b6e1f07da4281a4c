/*
 * Hosts a single AlertDialog whose buttons, back press and outside tap all finish the activity, so
 * the activity lives only as long as the dialog and hands its answer back through setResult.
 */
package ru.zenvotia.callrecorder.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import ru.zenvotia.callrecorder.R;

/**
 * Text entry for the cloud and e-mail screens, started for a result. Extras: "title", "inputtype"
 * (an InputType; the text class is always added, since callers also pass a bare
 * TYPE_TEXT_VARIATION_PASSWORD), "text" (the starting text, may be absent) and "hint" (optional).
 * OK returns RESULT_OK with the typed text in "value"; cancel or back returns RESULT_CANCELED.
 */
public class PreferenceDialogActivity extends Activity {

    AlertDialog dialog;
    Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        Intent intent = getIntent();

        final View dv = LayoutInflater.from(this).inflate(R.layout.preference_dialog_activity, null);
        final EditText editText = (EditText) dv.findViewById(R.id.preference_dialog_text);
        // With no "inputtype" extra the default TYPE_CLASS_TEXT is ORed with itself and stays
        // plain text; a password variation becomes a text password.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | intent.getIntExtra("inputtype", InputType.TYPE_CLASS_TEXT));
        String text = intent.getStringExtra("text");
        if (text != null) {
            editText.setText(text);
            // Puts the cursor after the existing text so typing adds to it.
            editText.setSelection(editText.length());
        }
        String hint = intent.getStringExtra("hint");
        if (hint != null) {
            editText.setHint(hint);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dv)
                .setTitle(intent.getStringExtra("title"))
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setResult(RESULT_CANCELED);
                        PreferenceDialogActivity.this.finish();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent result = new Intent();
                        // The text is returned as typed: not trimmed and possibly empty, so
                        // callers must handle an empty value.
                        result.putExtra("value", editText.getText().toString());
                        setResult(RESULT_OK, result);
                        PreferenceDialogActivity.this.finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        PreferenceDialogActivity.this.finish();
                    }
                });

        dialog = builder.create();
        // Buttons exist only after show(), so they are recolored after it.
        dialog.show();

        // Both buttons take the app's accent color in place of the theme default.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
    }
}
