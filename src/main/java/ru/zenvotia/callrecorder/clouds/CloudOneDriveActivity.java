/*
 * A OneDrive settings screen: the activity hosts a preference fragment, signs in and out through a
 * LiveAuthClient, and keeps the login flag, upload folder, Wi-Fi-only and notification choices in
 * the "user_prefs" SharedPreferences. The activity and fragment share static fields for the
 * preferences store, the sync switch and the folder entry, so auth callbacks and activity results
 * can update widgets the fragment created. onCreate must set the static preferences before the
 * fragment is built, because the fragment calls setLoggedIn through it. A manual sync filters
 * recorded files by a size limit and passes them to OnedriveUploadTask.
 */
package ru.zenvotia.callrecorder.clouds;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.onedrive.OnedriveUploadTask;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.dialogs.PreferenceDialogActivity;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

//********************************************************************************
public class CloudOneDriveActivity extends AppCompatActivity implements LiveAuthListener, EasyPermissions.PermissionCallbacks {

    //region===========================================================OneDrive
    static private SharedPreferences preferences;
    /**
     * Null until the fragment builds its preferences; setLoggedIn checks for null, so onResume and
     * auth callbacks may run before the fragment exists.
     */
    static private SwitchPreferenceCompat syncSwitch = null;
    /**
     * Assigned in onCreatePreferences; setFolder dereferences it directly, so it may only be
     * called after the fragment has built its preferences.
     */
    static private Preference folderPreference = null;
    //--------------------------------------------------------------------------------
    private static void setLoggedIn(boolean val) {
        // The stored flag, not the switch's own value, is what onResume and the fragment read back
        // to restore the switch.
        preferences.edit().putBoolean("cloud_onedrive", val).apply();
        if (syncSwitch != null)
            syncSwitch.setChecked(val);
    }

    //--------------------------------------------------------------------------------
    private static void setFolder(String val) {
        folderPreference.setTitle(val);
    }

    //--------------------------------------------------------------------------------
    public static class PrefsFragment extends PreferenceFragmentCompat  {
        /**
         * The application context, used for intents, resources and network checks so the
         * activity's lifetime is not tied to these listeners.
         */
        Context context;

        PrefsFragment fragment;
        /**
         * This shadows the outer static field, but both open the same "user_prefs" file.
         */
        SharedPreferences preferences;

        //--------------------------------------------------------------------------------
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must run before any findPreference call, or those lookups return null.
            addPreferencesFromResource(R.xml.settings_cloud_onedrive);

            fragment = this;

            context = getActivity().getApplicationContext();
            preferences = getActivity().getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

            // Stored in the shared static so that onAuthComplete and onAuthError in the activity
            // can flip the switch later.
            syncSwitch = (SwitchPreferenceCompat) findPreference("onedrive_synchronize");
            // Initialises the switch from the stored login flag rather than from whatever the
            // preference XML persisted.
            setLoggedIn(preferences.getBoolean("cloud_onedrive", false));
            syncSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Boolean parses "true" ignoring case and everything else as false. Turning
                    // the switch on only starts sign-in; the stored flag is written later by
                    // onAuthComplete or onAuthError, which also reset the switch if login fails.
                    if(new Boolean(newValue.toString())) {
                        Utility.enableConnectivityNetvork(context); //включение интернет соединения
                        ((CloudOneDriveActivity) getActivity()).signIn();
                    }
                    else
                        logOut();
                    // Accepting the change lets the switch move at once; the auth callback then
                    // confirms or reverts it.
                    return true;
                }
            });

            folderPreference = findPreference("onedrive_folder");
            // Falls back to the application_folder string when no folder name has been saved yet.
            setFolder(preferences.getString("cloud_onedrive_directory_name", context.getResources().getString(R.string.application_folder)));
            folderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(context, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.cloud_upload_folder));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", preferences.getString("cloud_onedrive_directory_name", context.getResources().getString(R.string.application_folder)));
                    // Started from the activity so the result reaches
                    // CloudOneDriveActivity.onActivityResult under REQUEST_ONEDRIVE_SERVER_FOLDER.
                    getActivity().startActivityForResult(intent, Constants.REQUEST_ONEDRIVE_SERVER_FOLDER);
                    return false;
                }
            });

            Preference makeSyncPreference = findPreference("onedrive_make_sync");
            makeSyncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // A manual sync only runs while the sync switch is on; otherwise the click is
                    // just logged.
                    if (syncSwitch.isChecked()) {
                        ((CloudOneDriveActivity)getActivity()).uploadFiles(context);
                    }
                    else {
                        Logger.d("RJM_ onedrive_synchronize not checked");
                    }

                    return false;
                }
            });

            final SwitchPreferenceCompat onlyWifiSwitch = (SwitchPreferenceCompat) findPreference("onedrive_only_wifi");
            // Wi-Fi-only defaults to off; uploadFiles reads the same key when checking
            // connectivity.
            onlyWifiSwitch.setChecked(preferences.getBoolean("cloud_onedrive_only_wifi", false));
            onlyWifiSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean boolVal  = new Boolean(newValue.toString());
                    preferences.edit().putBoolean("cloud_onedrive_only_wifi", boolVal).apply();
                    return true;
                }
            });

            final SwitchPreferenceCompat notificationSwitch = (SwitchPreferenceCompat) findPreference("onedrive_notification");
            // Notifications default to on when the key has never been written.
            notificationSwitch.setChecked(preferences.getBoolean("cloud_onedrive_notification", true));
            notificationSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean boolVal  = new Boolean(newValue.toString());
                    preferences.edit().putBoolean("cloud_onedrive_notification", boolVal).apply();
                    return true;
                }
            });

        }

        /**
         * Clears the flag immediately, without waiting for a callback, since signOut passes no
         * listener to logout.
         */
        private void logOut() {
            ((CloudOneDriveActivity)getActivity()).signOut();
            setLoggedIn(false);
        }
    }
    //endregion

    //region===========================================================OneDrive
    private LiveAuthClient auth;

    //--------------------------------------------------------------------------------
    @Override
    public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
        boolean loggedIn = false;
        // Only CONNECTED counts as logged in; any other status leaves the flag false.
        if (status == LiveStatus.CONNECTED) {
            Logger.d("RJM_ connected successful");
            loggedIn = true;
        }
        else {
            Logger.d("RJM_ no connection");
        }
         // Both branches end here so the stored flag and the switch always match the latest auth
         // result.
         setLoggedIn(loggedIn);
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onAuthError(LiveAuthException exception, Object userState) {
        Logger.d("RJM_ no connection with error:" + exception);
        // A failed or cancelled login also unchecks the switch that the user just turned on.
        setLoggedIn(false);
    }

    //--------------------------------------------------------------------------------
    public void signIn() {
        List<String> scopes = Arrays.asList(Constants.ONEDRIVE_SCOPES);
        // Passing this as the listener routes the result to onAuthComplete or onAuthError.
        auth.login(this, scopes, this);
    }

    //--------------------------------------------------------------------------------
    private void signOut() {
        auth.logout(this);
    }

    //--------------------------------------------------------------------------------
    private void updateLoggedInUI(String pictureUri, String name) {
    }
    //endregion

    AppCompatActivity activity;
    Context context;
    //--------------------------------------------------------------------------------
    @Override
    public void setContentView(int resId) {
        // Inflating with a null parent means layout parameters on the root view are not resolved
        // against a container.
        super.setContentView(getLayoutInflater().inflate(resId, null));
    }

    //--------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        context = activity.getApplicationContext();
        // Sets the shared static before the fragment transaction below, because the fragment's
        // setup calls setLoggedIn, which writes through this field.
        preferences = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        setContentView(R.layout.settingsactivity_layout);

        setTitle(R.string.onedrive_drive);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Utility.setActionBarBackgroundColor(actionBar, context);
        }

        // Display the fragment as the main content.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new PrefsFragment())
                    .commit();

        // signIn and signOut depend on this client; they run only from user actions in the
        // fragment after onCreate has returned.
        auth = new LiveAuthClient(this, "YOUR_ONEDRIVE_CLIENT_ID");
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event, not auto-repeats, goes through moveToBack, which also hides
        // the keyboard.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
            moveToBack();
        return super.onKeyDown(keyCode, event);
    }

    //--------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The home arrow behaves like back; every item is reported as handled by returning true.
        if (id == android.R.id.home)
            moveToBack();
        return true;
    }

    //--------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
    }

    //--------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the switch with the stored flag in case it changed while the screen was in the
        // background.
        setLoggedIn(preferences.getBoolean("cloud_onedrive", false));
    }

    //--------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();
    }

    //--------------------------------------------------------------------------------
    private void moveToBack() {
        Utility.hideKeyboard(this);
        onBackPressed();
        // Passing zeros removes the exit animation.
        overridePendingTransition(0, 0);
    }

    //--------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // result of the upload folder dialog
            case Constants.REQUEST_ONEDRIVE_SERVER_FOLDER:
                // A cancelled dialog or a missing extras bundle leaves the saved folder unchanged.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String folderVal = data.getExtras().getString("value");
                    // Blank input falls back to the default; for example "   " trims to "" and
                    // becomes the application_folder string.
                    if (folderVal != null && folderVal.trim().equalsIgnoreCase(""))
                        folderVal = getResources().getString(R.string.application_folder);
                    preferences.edit().putString("cloud_onedrive_directory_name", folderVal).apply();
                    setFolder(folderVal);
                }
                break;

            default:
                break;
        }
    }

    //region===========================================================Upload files
    //--------------------------------------------------------------------------------
    private void uploadFiles(Context context) {
        // With Wi-Fi-only enabled, the connectivity check is given true and the result decides
        // whether anything is uploaded.
        boolean connected = Utility.isDeviceOnline(context, preferences.getBoolean("cloud_onedrive_only_wifi", false));
        if (connected) {
            ArrayList<File> filesToUpload = new ArrayList<File>();
            // Every record in the database is a candidate; the size limit below is the only
            // filter.
            List<Records> list = DBRecordsManager.getDataSource(context).read();

            final String[] fileSizeValueList = context.getResources().getStringArray(R.array.cloud_file_size_value);
            for(int z = 0; z < list.size(); z++) {
                File file = new File(list.get(z).getFilepath());
                // The limit string is parsed on each pass and defaults to the fifth entry of
                // cloud_file_size_value; a non-numeric stored value makes parseInt throw
                // NumberFormatException.
                int fileSizeLimit = Integer.parseInt(preferences.getString("cloud_file_size_limit", fileSizeValueList[4]));
                // A file is kept when its size in MB, as FileUtils computes it, is at most the
                // limit; for example with a limit of 10, a computed size of 10 passes and 11 is
                // skipped. A missing file has length 0 and so passes.
                if (FileUtils.getMBSizeFromSize(file.length()) <= fileSizeLimit)
                    filesToUpload.add(file);
            }

            // The task receives a plain array, which may be empty if no record passed the filter.
            File[] fileList = filesToUpload.toArray(new File[filesToUpload.size()]);
            (new OnedriveUploadTask()).upload(this, context, preferences, fileList);
        }
        else {
            // Uses the activity's stored application context, which onCreate has set by the time a
            // sync click can happen.
            Toast.makeText(this.context, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
        }
    }
    //endregion


    //region===========================================================Pemission
    @AfterPermissionGranted(Constants.REQUEST_PERMISSION_GET_ACCOUNTS)
    private void chooseAccount() {
        // The annotation makes EasyPermissions call this method again after
        // REQUEST_PERMISSION_GET_ACCOUNTS is granted.
        if (EasyPermissions.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
        } else {
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", Constants.REQUEST_PERMISSION_GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions dispatch to onPermissionsGranted, onPermissionsDenied
        // and any @AfterPermissionGranted method for this request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
    }
    //endregion
}
//********************************************************************************
