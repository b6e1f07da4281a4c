/*
 * Shows the Dropbox settings screen and handles sign-in, the choice of upload folder and manual
 * upload of recordings. The activity inflates the layout and places PrefsFragment into it. The
 * fragment wires each switch and entry to listeners that write to the shared "user_prefs" store.
 * Static fields hold that store and two preferences, so the activity's static helpers can update
 * the fragment's views; this means the fragment must have built its preferences before onResume or
 * a folder result reaches them. The folder name is entered in a dialog activity and comes back
 * through onActivityResult, while manual upload calls back into the activity to filter records by
 * size and hand them to the upload task.
 */
package ru.zenvotia.callrecorder.clouds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.dropbox.DropboxActivity;
import ru.zenvotia.callrecorder.clouds.dropbox.DropboxClientFactory;
import ru.zenvotia.callrecorder.clouds.dropbox.DropboxUploadTask;
import ru.zenvotia.callrecorder.clouds.dropbox.GetCurrentAccountTask;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.dialogs.PreferenceDialogActivity;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * Settings screen that can synchronize records via Dropbox
 *
 */

public class CloudDropboxActivity extends DropboxActivity {

    AppCompatActivity activity;
    Context appContext;
    /**
     * Static so the static helpers setLoggedIn and setFolder can write to it; the activity and the
     * fragment both open the same "user_prefs" file.
     */
    static SharedPreferences prefs;
    /**
     * Set to true when the manual upload entry is clicked while the sign-in switch is on.
     */
    static boolean syncRequested;

    /**
     * Assigned in PrefsFragment.onCreatePreferences and used by setLoggedIn and setFolder, which
     * dereference them without a null check.
     */
    static SwitchPreferenceCompat dropboxSyncPref;
    static Preference folderPref;

    // -----------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        appContext = activity.getApplicationContext();
        prefs = activity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        activity.setContentView(R.layout.settingsactivity_layout);
        activity.setTitle(R.string.dropbox_drive);

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Utility.setActionBarBackgroundColor(actionBar, appContext);
        }

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so replacing it again would build a second instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content, new PrefsFragment())
                    .commit();
        }
    }

    // -----------------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    // -----------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen returns, for example after the OAuth flow comes back, the stored
        // sign-in flag is written back to both the store and the switch; if "cloud_dropbox" was
        // never stored, the switch is set to off.
        setLoggedIn(prefs.getBoolean("cloud_dropbox", false));
    }

    @Override
    protected void loadData() {
        // Fetches the account asynchronously with the factory's client and only logs the email,
        // display name and account type; nothing on screen changes.
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                Logger.d( getClass().getName() + result.getEmail());
                Logger.d( getClass().getName() + result.getName().getDisplayName());
                Logger.d( getClass().getName() + result.getAccountType().name());
            }

            @Override
            public void onError(Exception e) {
                Logger.e( getClass().getName() +" Failed to get account details.", e);
            }
        }).execute();
    }

    // -----------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent ii) {
        super.onActivityResult(requestCode, resultCode, ii);

        switch (requestCode) {
            case Constants.REQUEST_DROPBOX_SERVER_FOLDER:
                // A cancelled dialog or a missing intent leaves the stored folder unchanged.
                if (resultCode == Activity.RESULT_OK && ii != null) {
                    Bundle bundle = ii.getExtras();
                    if (bundle != null) {
                        String folderName = bundle.getString("value");
                        // A blank or whitespace-only entry such as "  " is replaced by the default
                        // application folder name; a null value skips this check and is passed on
                        // as it is.
                        if (folderName != null && folderName.trim().equalsIgnoreCase("")) {
                            folderName = getResources().getString(R.string.application_folder);
                        }
                        // The name is stored first so that reopening the folder dialog prefills it
                        // and a rebuilt fragment shows it; setFolder then updates the visible
                        // title at once.
                        prefs.edit().putString("cloud_dropbox_directory_name", folderName).apply();
                        setFolder(folderName);
                    }
                }
                break;
        }
    }

    // -----------------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
    }

    // -----------------------------------------------------------------------------------------------------
    private void moveToBack() {
        // The keyboard is hidden before leaving so it does not stay open over the previous screen.
        Utility.hideKeyboard(this);
        onBackPressed();
        // Zero animation ids turn off the exit transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event of a back press triggers moveToBack; auto-repeat events
        // with a repeat count above zero are ignored. The event is still passed to super
        // afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            moveToBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    // -----------------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow behaves like back.
            case android.R.id.home:
                moveToBack();
                break;
        }
        // True is returned for every item, so every menu selection is reported as handled.
        return true;
    }

    // -----------------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    // -----------------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Writes the flag and mirrors it onto the switch; dropboxSyncPref must already be assigned by
     * the fragment.
     */
    private static void setLoggedIn(boolean b) {
        prefs.edit().putBoolean("cloud_dropbox", b).apply();
        dropboxSyncPref.setChecked(b);
    }

    /**
     * Only the entry's title changes; nothing is stored here.
     */
    private static void setFolder(String s) {
        folderPref.setTitle(s);
    }

    private static void sync(Context context) {
        // Starts the Dropbox SDK's OAuth2 sign-in with the given app key; the screen re-reads its
        // state when the activity resumes.
        Auth.startOAuth2Authentication(context, "YOUR_DROPBOX_APP_KEY");
    }

    private void uploadFiles() {
        // When the Wi-Fi-only option is on, the connectivity check is asked to accept only Wi-Fi.
        boolean bWifiOnly = prefs.getBoolean("cloud_dropbox_only_wifi", false);

        if (Utility.isDeviceOnline(appContext, bWifiOnly)) {
            // Every record in the database is a candidate, and its file path is taken from the
            // record.
            List<Records> recordsList = DBRecordsManager.getDataSource(appContext).read();
            List<File> filesList = new ArrayList<>();
            String[] sizeValues = appContext.getResources().getStringArray(R.array.cloud_file_size_value);
            for (int i = 0; i < recordsList.size(); i++) {
                File file = new File(recordsList.get(i).getFilepath());
                // Sizes are compared in MB. With a limit of "10", a 7 MB file or a 10 MB file is
                // kept and a 12 MB file is dropped. A missing file reports length 0 and passes the
                // filter.
                long fileSize = FileUtils.getMBSizeFromSize(file.length());
                // The limit is read again for each record and defaults to the fifth entry of
                // cloud_file_size_value; a stored value that is not an integer throws
                // NumberFormatException.
                int sizeLimit = Integer.parseInt(prefs.getString("cloud_file_size_limit", sizeValues[4]));
                if (fileSize <= sizeLimit) {
                    filesList.add(file);
                }
            }
            File[] arrayFiles = new File[filesList.size()];
            arrayFiles = filesList.toArray(arrayFiles);
            // The filtered files go to the upload task as an array together with this activity,
            // the context and the store; an empty array is passed as well when no file qualifies.
            new DropboxUploadTask().upload(this, appContext, prefs, arrayFiles);
        } else {
            // When offline nothing is uploaded and only a toast is shown.
            Toast.makeText(appContext, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
        }
    }

    // -----------------------------------------------------------------------------------------------------
    public static class PrefsFragment extends PreferenceFragmentCompat {
        Context context;
        PrefsFragment fragment;
        SharedPreferences prefs;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The XML must be loaded first so that findPreference can resolve the keys below.
            addPreferencesFromResource(R.xml.settings_cloud_dropbox);
            fragment = this;
            context = getActivity().getApplicationContext();
            prefs = getActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

            dropboxSyncPref = (SwitchPreferenceCompat) findPreference("dropbox_synchronize");
            String tokenFromSDK = Auth.getOAuth2Token();
            // The token is read only to log whether one is present.
            Logger.d("FRT_ Auth.getOAuth2Token() present=" + (tokenFromSDK != null));
            dropboxSyncPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The switch's new value is parsed through its string form into a boolean.
                    boolean bLogin = Boolean.valueOf(newValue.toString());
                    if (bLogin) {
                        Utility.enableConnectivityNetvork(context);
                        // provide login

                        setLoggedIn(true);

                        sync(context);
                    } else {
                        logOut();
                    }
                    // Returning true lets the switch take the new state.
                    return true;
                }
            });

            folderPref = findPreference("dropbox_folder");
            // The title shows the stored folder, or the default application folder when none is
            // stored.
            setFolder(prefs.getString("cloud_dropbox_directory_name", context.getResources().getString(R.string.application_folder)));
            folderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.cloud_upload_folder));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    // The dialog is prefilled with the current folder name.
                    intent.putExtra("text", prefs.getString("cloud_dropbox_directory_name", context.getResources().getString(R.string.application_folder)));
                    // Started from the activity so the result lands in
                    // CloudDropboxActivity.onActivityResult under REQUEST_DROPBOX_SERVER_FOLDER.
                    getActivity().startActivityForResult(intent, Constants.REQUEST_DROPBOX_SERVER_FOLDER);
                    return false;
                }
            });

            // manual upload
            Preference drpbxMakeSyncPref = findPreference("dropbox_make_sync");
            drpbxMakeSyncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Uploads run only while the sign-in switch is checked; otherwise the click is
                    // just logged.
                    if (dropboxSyncPref.isChecked()) {
                        syncRequested = true;
                        // The cast assumes the fragment is hosted by CloudDropboxActivity.
                        CloudDropboxActivity castedActivity = (CloudDropboxActivity) getActivity();
                        castedActivity.uploadFiles();
                    } else {
                        Logger.d("RJM_ dropbox_synchronize not checked");
                    }
                    return false;
                }
            });

            SwitchPreferenceCompat onlyWifiPref = (SwitchPreferenceCompat) findPreference("dropbox_only_wifi");
            // The switch starts from the stored value, defaulting to off; uploadFiles reads the
            // same key on its next run.
            onlyWifiPref.setChecked(prefs.getBoolean("cloud_dropbox_only_wifi", false));
            onlyWifiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean bValue = Boolean.valueOf(newValue.toString());
                    // Stored immediately, so a later upload sees the new setting without the
                    // screen being reopened.
                    prefs.edit().putBoolean("cloud_dropbox_only_wifi", bValue).apply();
                    return true;
                }
            });
            SwitchPreferenceCompat notificationPref = (SwitchPreferenceCompat) findPreference("dropbox_notification");
            // The notification switch defaults to on when nothing is stored.
            notificationPref.setChecked(prefs.getBoolean("cloud_dropbox_notification", true));
            notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean bValue = Boolean.valueOf(newValue.toString());
                    prefs.edit().putBoolean("cloud_dropbox_notification", bValue).apply();
                    return true;
                }
            });

        }

        /**
         * Clears the stored sign-in flag and unchecks the switch through the shared static helper.
         */
        private void logOut() {
            setLoggedIn(false);
        }
    }
}
