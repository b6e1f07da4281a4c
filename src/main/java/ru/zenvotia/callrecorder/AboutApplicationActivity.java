/*
 * Fills the About screen once in onCreate. It turns on the Up button in the action bar and formats
 * the installed version name into the about_version string. It also underlines the privacy-policy
 * line so that a tap opens PrivacyPolicyActivity, and Up in the action bar finishes the activity.
 */
package ru.zenvotia.callrecorder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * The drawer's "About" screen: the app name, its version, and a link to the privacy policy.
 */
public class AboutApplicationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_application_layout);

        // getSupportActionBar returns null when the theme gives no action bar, and the whole
        // action bar setup is then skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Utility.setActionBarBackgroundColor(actionBar, getApplicationContext());
        }

        TextView versionText = (TextView) findViewById(R.id.about_version);
        try {
            // The version comes from the package manager for this app's own package. If that
            // lookup fails, the exception is only logged and the text view keeps whatever the
            // layout gave it.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(e.getMessage());
        }

        TextView privacyLink = (TextView) findViewById(R.id.about_privacy_policy);
        // OR-ing in the underline flag keeps the paint's other flags and only adds underlining, so
        // the text reads as a link.
        privacyLink.setPaintFlags(privacyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutApplicationActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled above; finish() closes this screen, and any
        // other item goes to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
