package ru.zenvotia.callrecorder.clouds.dropbox;

import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import com.dropbox.core.android.Auth;

/**
 * Base activity that initializes the Dropbox client from the stored or freshly obtained access token.
 */
public abstract class DropboxActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences mainPreferences = getSharedPreferences("main_prefs", MODE_PRIVATE);
        String accessToken = mainPreferences.getString("dropbox_access-token", null);
        if (accessToken == null) {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                mainPreferences.edit().putString("dropbox_access-token", accessToken).apply();
                initAndLoadData(accessToken);
            }
        } else {
            initAndLoadData(accessToken);
        }

        // Store the user id if it changed
        String uid = Auth.getUid();
        String storedUid = mainPreferences.getString("dropbox_user-id", null);
        // Written only when Auth reports a uid that differs from the stored one.
        if (uid != null && !uid.equals(storedUid)) {
            mainPreferences.edit().putString("dropbox_user-id", uid).apply();
        }
    }

    private void initAndLoadData(String accessToken) {
        // The Dropbox client must exist before Picasso is given it, and both before loadData.
        DropboxClientFactory.init(accessToken, getApplicationContext());
        PicassoClient.init(getApplicationContext(), DropboxClientFactory.getClient()); // Initialize the Picasso to handle File Thumbnail requests
        loadData();
    }

    protected abstract void loadData();

}
