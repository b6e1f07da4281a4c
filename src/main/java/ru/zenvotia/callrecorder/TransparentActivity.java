/*
 * Shows a transparent layout. Each time it resumes, it stops the FTP upload task singleton if its
 * launching intent carries the action_ftp_clousd action, compared without regard to case.
 */
package ru.zenvotia.callrecorder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ru.zenvotia.callrecorder.clouds.ftp.FtpUploadMainTask;
import ru.zenvotia.callrecorder.utils.Logger;

public class TransparentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transparent_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Logger.d("AAS_ onResume action=" + intent.getAction());

        String action = intent.getAction();

        // The null check covers launches that carry no action. getIntent keeps returning the same
        // launch intent, so each resume repeats the stop call.
        if (action != null && action.equalsIgnoreCase("action_ftp_clousd")) {

            FtpUploadMainTask.getInstance().stop(this);
        }
    }
}
