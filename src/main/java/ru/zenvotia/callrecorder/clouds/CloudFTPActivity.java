/*
 * Provides the settings screen for uploading call recordings to an FTP server, storing every
 * option in the "user_prefs" SharedPreferences. The activity hosts PrefsFragment, which binds each
 * preference to a stored key and, for text values, opens PreferenceDialogActivity through the
 * activity's startActivityForResult. The activity's onActivityResult then parses the returned
 * text, saves it and refreshes the preference titles through the static set helpers. State is
 * shared through static fields: prefs is assigned in onCreate, and the preference references are
 * assigned in onCreatePreferences, so the helpers only work after the fragment has built its
 * preferences. The test and sync entries hand the saved settings, and for sync a size-filtered
 * list of recording files, to FtpUploadMainTask.
 */
package ru.zenvotia.callrecorder.clouds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.ftp.FtpUploadMainTask;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.databases.RecordsDataSource;
import ru.zenvotia.callrecorder.dialogs.PreferenceDialogActivity;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class CloudFTPActivity extends AppCompatActivity {

    /**
     * Application context, used for resources, toasts, the network check, the records database and
     * the upload task.
     */
    Context context;

    /**
     * Static so the static nested PrefsFragment and the static title helpers can read it without
     * an activity instance.
     */
    static SharedPreferences prefs;
    static AppCompatActivity activity;
    /**
     * Read by the "make sync" click so a manual upload runs only while this switch is on.
     */
    static SwitchPreferenceCompat synchronizeSwitch;

    /**
     * These four references are null until PrefsFragment.onCreatePreferences assigns them, so
     * setAddress, setUsername, setPassword and setFolder must not run before that.
     */
    static Preference addressPreference;
    static Preference loginPreference;
    static Preference passwordPreference;
    static Preference folderPreference;

    /**
     * Inflates the layout without a parent and hands the resulting View to the superclass.
     */
    @Override
    public void setContentView(int resID) {
        super.setContentView(getLayoutInflater().inflate(resID, null));
    }

    /**
     * Because of the statement below, a restored fragment never sees a null prefs, even though
     * onCreatePreferences runs during super.onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, which restores a saved PrefsFragment, because
        // PrefsFragment reads this static field in onCreatePreferences.
        prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        super.onCreate(savedInstanceState);

        activity = this;
        context = getApplicationContext();

        // The layout must contain R.id.content, which is the container the fragment is placed in
        // below.
        setContentView(R.layout.settingsactivity_layout);

        setTitle(R.string.ftp);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Utility.setActionBarBackgroundColor(actionBar, context);
        }

        // On recreation the fragment manager restores the existing PrefsFragment itself, so a new
        // one is added only on first creation to avoid stacking two copies.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new PrefsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow takes the same path as the back key.
        if (id == android.R.id.home) {
            moveToBack();
        }

        // Every item is reported as handled, including ones other than home.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of zero means only the first press of a held back key triggers
        // moveToBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            moveToBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the soft keyboard before leaving so it does not stay open over the previous screen,
     * then finishes through onBackPressed and turns off the transition animation with zero
     * animation resources.
     */
    private void moveToBack() {
        Utility.hideKeyboard(this);
        onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Static nested fragment, so it reaches the outer class only through its static fields and by
     * casting getActivity() to CloudFTPActivity.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat {
        Context appContext;
        PrefsFragment fragment;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Every key looked up below is used without a null check, so settings_cloud_ftp must
            // define all of them with matching preference types.
            addPreferencesFromResource(R.xml.settings_cloud_ftp);
            fragment = this;
            appContext = getActivity().getApplicationContext();

            synchronizeSwitch = (SwitchPreferenceCompat) findPreference("ftp_synchronize");
            // The switch shows the stored "cloud_ftp" flag, which is off when it has never been
            // saved.
            synchronizeSwitch.setChecked(prefs.getBoolean("cloud_ftp", false));
            synchronizeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the switch's Boolean; converting it through its string form
                    // yields the same true or false.
                    boolean checkValue = Boolean.valueOf(newValue.toString());
                    prefs.edit().putBoolean("cloud_ftp", checkValue).apply();
                    if (checkValue) {
                        Utility.enableConnectivityNetvork(appContext);
                    }
                    // Returning true lets the switch accept the change and update its checked
                    // state.
                    return true;
                }
            });

            addressPreference = findPreference("ftp_address");
            // A missing address is passed as null so setAddress shows the hint; a missing port
            // defaults to 21.
            setAddress(appContext, prefs.getString("cloud_ftp_server_address", null), prefs.getString("cloud_ftp_server_port", "21"));
            addressPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(appContext, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.ftp_address));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    String address = prefs.getString("cloud_ftp_server_address", null);
                    if (address != null) {
                        intent.putExtra("text", "ftp://" + address + ":" + prefs.getString("cloud_ftp_server_port", "21"));
                    }
                    intent.putExtra("hint", "ftp://<" + getResources().getString(R.string.ftp_hint_address) + ">");

                    // Started from the activity rather than the fragment, so the result arrives in
                    // CloudFTPActivity.onActivityResult, where the request code selects which
                    // setting to update.
                    getActivity().startActivityForResult(intent, Constants.REQUEST_FTP_ADDRESS);
                    // Returning false leaves the click to the preference's default handling once
                    // the dialog has been started.
                    return false;
                }
            });

            loginPreference = findPreference("ftp_login");
            setUsername(appContext, prefs.getString("cloud_ftp_server_login", null));
            loginPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(appContext, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.ftp_login));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    String hint = getResources().getString(R.string.ftp_hint_login);
                    // A login that was never saved passes null, so the dialog opens with no
                    // prefilled text.
                    intent.putExtra("text", prefs.getString("cloud_ftp_server_login", null));
                    intent.putExtra("hint", hint);

                    getActivity().startActivityForResult(intent, Constants.REQUEST_FTP_LOGIN);
                    return false;
                }
            });

            passwordPreference = findPreference("ftp_password");
            String password = prefs.getString("cloud_ftp_server_pass", null);
            setPassword(appContext, password);
            passwordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(appContext, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.ftp_password));
                    intent.putExtra("inputtype", InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    String password = prefs.getString("cloud_ftp_server_pass", null);
                    // The stored password is prefilled so it can be edited rather than retyped.
                    intent.putExtra("text", password);
                    intent.putExtra("hint", getResources().getString(R.string.enter_password));

                    getActivity().startActivityForResult(intent, Constants.REQUEST_FTP_PASSWORD);
                    return false;
                }
            });

            final Preference testPreference = findPreference("test_connection");
            testPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((CloudFTPActivity) getActivity()).testConnection(testPreference);

                    return false;
                }
            });

            folderPreference = findPreference("ftp_folder");
            // A folder that was never saved falls back to the application_folder string resource,
            // both here and in the dialog below.
            String folder = prefs.getString("cloud_ftp_directory_name", appContext.getResources().getString(R.string.application_folder));
            setFolder(folder);
            folderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    Intent intent = new Intent(appContext, PreferenceDialogActivity.class);
                    intent.putExtra("title", getResources().getString(R.string.cloud_upload_folder));
                    intent.putExtra("inputtype", InputType.TYPE_CLASS_TEXT);
                    intent.putExtra("text", prefs.getString("cloud_ftp_directory_name", appContext.getResources().getString(R.string.application_folder)));

                    getActivity().startActivityForResult(intent, Constants.REQUEST_FTP_SERVER_FOLDER);
                    return false;
                }
            });

            final Preference makeSyncPreference = findPreference("ftp_make_sync");
            makeSyncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A manual upload is started only when synchronization is switched on;
                    // otherwise the click just writes a debug log line.
                    if (synchronizeSwitch.isChecked()) {
                        ((CloudFTPActivity) getActivity()).uploadFiles();
                    } else {
                        Logger.d("RJM_ onedrive_synchronize not checked");
                    }
                    return false;
                }
            });

            SwitchPreferenceCompat onlyWifiPreference = (SwitchPreferenceCompat) findPreference("ftp_only_wifi");
            onlyWifiPreference.setChecked(prefs.getBoolean("cloud_ftp_only_wifi", false));
            onlyWifiPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean checkValue = Boolean.valueOf(newValue.toString());
                    prefs.edit().putBoolean("cloud_ftp_only_wifi", checkValue).apply();
                    return true;
                }
            });

            SwitchPreferenceCompat notificationPreference = (SwitchPreferenceCompat) findPreference("ftp_notification");
            // Notifications default to on, unlike the other switches here, which default to off.
            notificationPreference.setChecked(prefs.getBoolean("cloud_ftp_notification", true));
            notificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean checkValue = Boolean.valueOf(newValue.toString());
                    prefs.edit().putBoolean("cloud_ftp_notification", checkValue).apply();
                    return true;
                }
            });

            // Maps the stored value to its display label; any value outside the five known ones,
            // as well as "ftp", shows the plain FTP label.
            final ListPreference encryptionPreference = (ListPreference) findPreference("ftp_encryption");
            String encryptionValue = prefs.getString("cloud_ftp_encryption", "ftp");
            encryptionPreference.setValue(encryptionValue);
            if (encryptionValue.equalsIgnoreCase("ftp")) {
                encryptionPreference.setSummary(R.string.ftp);
            } else if (encryptionValue.equalsIgnoreCase("ftps_tls_implicit")) {
                encryptionPreference.setSummary(R.string.ftps_tls_implicit);
            } else if (encryptionValue.equalsIgnoreCase("ftps_tls_explicit")) {
                encryptionPreference.setSummary(R.string.ftps_tls_explicit);
            } else if (encryptionValue.equalsIgnoreCase("ftps_ssl_implicit")) {
                encryptionPreference.setSummary(R.string.ftps_ssl_implicit);
            } else if (encryptionValue.equalsIgnoreCase("ftps_ssl_explicit")) {
                encryptionPreference.setSummary(R.string.ftps_ssl_explicit);
            } else {
                encryptionPreference.setSummary(R.string.ftp);
            }
            // Saves the raw selected value and repeats the same mapping so the summary changes at
            // once; returning true lets the list record the selection too.
            encryptionPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    String encryptionValue = newValue.toString();
                    prefs.edit().putString("cloud_ftp_encryption", encryptionValue).apply();
                    if (encryptionValue.equalsIgnoreCase("ftp")) {
                        encryptionPreference.setSummary(R.string.ftp);
                    } else if (encryptionValue.equalsIgnoreCase("ftps_tls_implicit")) {
                        encryptionPreference.setSummary(R.string.ftps_tls_implicit);
                    } else if (encryptionValue.equalsIgnoreCase("ftps_tls_explicit")) {
                        encryptionPreference.setSummary(R.string.ftps_tls_explicit);
                    } else if (encryptionValue.equalsIgnoreCase("ftps_ssl_implicit")) {
                        encryptionPreference.setSummary(R.string.ftps_ssl_implicit);
                    } else if (encryptionValue.equalsIgnoreCase("ftps_ssl_explicit")) {
                        encryptionPreference.setSummary(R.string.ftps_ssl_explicit);
                    } else {
                        encryptionPreference.setSummary(R.string.ftp);
                    }
                    return true;
                }
            });

        }

    }

    private static void setAddress(Context context, String address, String port) {
        if (address != null) {
            String replacedString = address.replaceFirst("ftp://", "");
            addressPreference.setTitle("ftp://" + replacedString + ":" + port);
        } else {
            addressPreference.setTitle("ftp://<" + context.getResources().getString(R.string.ftp_hint_address) +  ">");
        }
        addressPreference.setSummary(context.getResources().getString(R.string.ftp_address));
    }

    private static void setUsername(Context context, String username) {
        // A null name, or one that is blank after trimming, shows the "<empty>" placeholder
        // instead.
        if (username != null && !username.trim().equalsIgnoreCase("")) {
            loginPreference.setTitle(username);
        } else {
            loginPreference.setTitle("<" + context.getResources().getString(R.string.empty) + ">");
        }
        loginPreference.setSummary(context.getResources().getString(R.string.ftp_login));
    }

    /**
     * Shows one asterisk per character, so "abc" appears as "***"; a null or zero-length password
     * shows the "<empty>" placeholder.
     */
    private static void setPassword(Context context, String password) {

        String preferenceValue = "";
        if (password != null) {
            for (int i = 0; i < password.length(); i++) {
                preferenceValue += "*";
            }
            if (preferenceValue.equalsIgnoreCase("")) {
                preferenceValue = "<" + context.getResources().getString(R.string.empty) + ">";
            }
        } else {
            preferenceValue = "<" + context.getResources().getString(R.string.empty) + ">";
        }
        passwordPreference.setTitle(preferenceValue);
        passwordPreference.setSummary(context.getResources().getString(R.string.ftp_password));
    }

    /**
     * Uses the folder text directly as the title; callers substitute the default folder before
     * calling.
     */
    private static void setFolder(String folder) {
        folderPreference.setTitle(folder);
    }

    /**
     * Passes no files, the true flag and the clicked preference to the shared upload task, which
     * works from the settings currently held in prefs.
     */
    private void testConnection(Preference preference) {
        FtpUploadMainTask.getInstance().upload(context, prefs, null, true, preference);
    }

    /**
     * Checks connectivity first, honouring the Wi-Fi-only setting, then gathers every recording in
     * the database that fits the configured size limit and hands them to the upload task in one
     * call.
     */
    private void uploadFiles() {
        boolean enableSyncOnlyWifi = prefs.getBoolean("cloud_ftp_only_wifi", false);

        if (Utility.isDeviceOnline(context, enableSyncOnlyWifi)) {

            try {

                RecordsDataSource dbManager = DBRecordsManager.getDataSource(context);
                List<Records> records = dbManager.read();
                List<File> list = new ArrayList<>();

                String[] cloudFileSizeValues = context.getResources().getStringArray(R.array.cloud_file_size_value);

                for (int i = 0; i < records.size(); i++) {

                    Records item = records.get(i);
                    File recordFile = new File(item.getFilepath());

                    // Size is compared in megabytes as computed by FileUtils, not in bytes.
                    long fileSize = FileUtils.getMBSizeFromSize(recordFile.length());
                    // The limit is stored as text and parsed on each pass; the default is the
                    // fifth entry of cloud_file_size_value, and a value that is not a number
                    // throws, which the catch below turns into a skipped upload.
                    int fileSizeLimit = Integer.parseInt(prefs.getString("cloud_file_size_limit", cloudFileSizeValues[4]));

                    // The comparison is inclusive, so a file exactly at the limit is uploaded.
                    if (fileSize <= fileSizeLimit) {
                        list.add(recordFile);
                    }
                }

                // Turns the filtered list into an array for the task; when no record fits, the
                // array is empty rather than null.
                File[] recordsArray = list.toArray(new File[list.size()]);

                FtpUploadMainTask.getInstance().upload(context, prefs, recordsArray, false, null);
            } catch (Exception e) {
                Logger.e("GRE_ " + e.getMessage(), e);
            }

        } else {
            // When offline, or not on Wi-Fi while Wi-Fi-only is set, the user gets a toast and
            // nothing is sent.
            Toast.makeText(context, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );

        // Each case acts only on RESULT_OK, so a cancelled dialog leaves both the stored value and
        // the title unchanged.
        String value;
        switch( requestCode ) {
            case Constants.REQUEST_FTP_ADDRESS:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    value = data.getExtras().getString("value");

                    // Ok button pressed, return data back to preference page
                    String host = null;
                    String port = "21";

                    if (value != null && !value.trim().equalsIgnoreCase("") && value.length() > 0) {
                        String hostAndPort = value.replaceFirst("ftp://", "");
                        String[] hostAndPortArray = hostAndPort.split(":");
                        if (hostAndPortArray[0] != null) {
                            host = hostAndPortArray[0];
                        }
                        if (host != null && host.trim().equalsIgnoreCase("")) {
                            host = null;
                        }
                        if (hostAndPortArray.length > 1 && hostAndPortArray[1] != null) {
                            port = hostAndPortArray[1];
                        }
                        // A trailing colon splits into a single part, so the port stays 21 there
                        // too; this check covers a port made only of spaces.
                        if (port.trim().equalsIgnoreCase("")) {
                            port = "21";
                        }
                    }

                    setAddress(context, host, port);
                    // Saving a null host removes the key in SharedPreferences, so later reads fall
                    // back to their null default and the hint is shown again.
                    prefs.edit().putString("cloud_ftp_server_address", host).apply();
                    prefs.edit().putString("cloud_ftp_server_port", port).apply();

                }
                break;

            case Constants.REQUEST_FTP_LOGIN:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    // Ok button pressed, return data back to preference page
                    value = data.getExtras().getString("value").trim();
                    setUsername(context, value);
                    prefs.edit().putString("cloud_ftp_server_login", value).apply();
                }
                break;

            case Constants.REQUEST_FTP_PASSWORD:
                if (resultCode == RESULT_OK && data != null && data.getExtras().getString("value") != null) {
                    // Ok button pressed, return data back to preference page
                    value = data.getExtras().getString("value").trim();
                    prefs.edit().putString("cloud_ftp_server_pass", value).apply();
                    setPassword(context, value);
                }
                break;

            case Constants.REQUEST_FTP_SERVER_FOLDER:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    value = data.getExtras().getString("value").trim();
                    // A blank folder name falls back to the application_folder resource, and that
                    // default is what gets saved and shown.
                    if (value.trim().equalsIgnoreCase("")) {
                        value = getResources().getString(R.string.application_folder);
                    }
                    prefs.edit().putString("cloud_ftp_directory_name", value).apply();
                    setFolder(value);
                }
                break;

        }

    }

    /**
     * These lifecycle overrides only call through to the superclass and add no behaviour.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
