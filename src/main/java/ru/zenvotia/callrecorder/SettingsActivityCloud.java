/*
 * Preference screen for six cloud and email destinations, plus a file name pattern and a file size
 * limit. The activity only hosts PrefsFragment, which reads and writes the private user_prefs file
 * rather than the preferences' own storage. Each destination checkbox shows a stored on/off flag,
 * but only for paid users. Tapping a box never toggles it: it opens that destination's setup
 * activity, or the pay dialog for unpaid users. onResume re-reads every flag, and the two lists
 * save their own values, again only for paid users.
 */
package ru.zenvotia.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Arrays;

import ru.zenvotia.callrecorder.clouds.AutoEmailActivity;
import ru.zenvotia.callrecorder.clouds.CloudDropboxActivity;
import ru.zenvotia.callrecorder.clouds.CloudFTPActivity;
import ru.zenvotia.callrecorder.clouds.CloudGoogleDriveActivity;
import ru.zenvotia.callrecorder.clouds.CloudOneDriveActivity;
import ru.zenvotia.callrecorder.clouds.GmailAutoEmailActivity;
import ru.zenvotia.callrecorder.ui.CustomCheckBoxPreferenceCloud;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class SettingsActivityCloud extends AppCompatActivity {

    //******************************************************************************************************************************
    private void moveToBack() {
        // Hides the soft keyboard, navigates back and then turns off the transition animation, so
        // the previous screen appears without animation.
        Utility.hideKeyboard(this);
        onBackPressed();
        overridePendingTransition(0, 0);
    }

    //******************************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsactivity_layout);
        setTitle(R.string.cloud_storage);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Utility.setActionBarBackgroundColor(actionBar, getApplicationContext());
        }

        // On recreation the fragment manager restores the existing fragment by itself. Replacing
        // only on a fresh start avoids placing a second PrefsFragment over it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.content, new PrefsFragment()).commit();
        }
    }

    //******************************************************************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared settings menu; returning true makes the menu shown.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    //******************************************************************************************************************************
    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    //******************************************************************************************************************************
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the first Back press by returning true, so the superclass does not handle the
        // same press again. Repeats from a held key fall through to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            moveToBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as Back. Every item returns true, which marks it as handled.
        if (item.getItemId() == android.R.id.home) {
            moveToBack();
        }
        return true;
    }

    //******************************************************************************************************************************
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //******************************************************************************************************************************
    @Override
    protected void onStart() {
        super.onStart();
    }

    //******************************************************************************************************************************
    @Override
    public void setContentView(int layoutResID) {
        // Inflates the layout without a parent view and hands the resulting view to the
        // superclass.
        super.setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    //******************************************************************************************************************************
    public static class PrefsFragment extends PreferenceFragment {

        /**
         * Application context set in onCreate. It is used for the paid check, for opening the
         * user_prefs file and for building the intents that open setup activities.
         */
        Context context;
        /**
         * The user_prefs file; every flag and list value on this screen is read from it and
         * written to it.
         */
        SharedPreferences preferences;
        PrefsFragment prefsFragment;

        /**
         * One box per destination. Each is looked up by key in onCreate and refreshed by the
         * setCheckBox methods.
         */
        CustomCheckBoxPreferenceCloud
                gmailCheckBox,
                ftpCheckBox,
                oneDriveCheckBox,
                dropboxCheckBox,
                googleDriveCheckBox,
                autoEmailCheckBox;

        // ********************************************************************************************************************
        private void setCheckBoxAutoemail() {

            // All six setCheckBox methods follow one pattern: for paid users only, set the box
            // from a boolean flag in user_prefs, or false if the flag is absent. Unpaid users keep
            // whatever state the preference already had. The flag key differs from the preference
            // key; this box, for example, is found as auto_email_drive but shows the email_email
            // flag.
            if (Utility.isPaid(context)) {
                if (autoEmailCheckBox != null) {
                    autoEmailCheckBox.setChecked(preferences.getBoolean("email_email", false));
                }
            }
        }

        // ********************************************************************************************************************
        private void setCheckBoxDropbox() {
            if (Utility.isPaid(context)) {
                if (dropboxCheckBox != null) {
                    dropboxCheckBox.setChecked(preferences.getBoolean("cloud_dropbox", false));
                }
            }
        }

        // ********************************************************************************************************************
        private void setCheckBoxFTP() {
            if (Utility.isPaid(context)) {
                if (ftpCheckBox != null) {
                    ftpCheckBox.setChecked(preferences.getBoolean("cloud_ftp", false));
                }
            }
        }

        // ********************************************************************************************************************
        private void setCheckBoxGmail() {
            if (Utility.isPaid(context)) {
                if (gmailCheckBox != null) {
                    gmailCheckBox.setChecked(preferences.getBoolean("gmail_email", false));
                }
            }
        }

        // ********************************************************************************************************************
        private void setCheckBoxGoogledrive() {
            if (Utility.isPaid(context)) {
                if (googleDriveCheckBox != null) {
                    googleDriveCheckBox.setChecked(preferences.getBoolean("cloud_google_drive", false));
                }
            }
        }

        // ********************************************************************************************************************
        private void setCheckBoxOnedrive() {
            if (Utility.isPaid(context)) {
                if (oneDriveCheckBox != null) {
                    oneDriveCheckBox.setChecked(preferences.getBoolean("cloud_onedrive", false));
                }
            }
        }

        // ********************************************************************************************************************
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Builds the screen from the settings_cloud2 XML, so each findPreference key below has
            // to be declared there.
            addPreferencesFromResource(R.xml.settings_cloud2);

            prefsFragment = this;
            context = getActivity().getApplicationContext();

            // MODE_PRIVATE means the file can be read only by this app.
            preferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

            // google drive
            googleDriveCheckBox = (CustomCheckBoxPreferenceCloud) findPreference("google_drive");
            // Sets the initial state before the listeners are attached.
            setCheckBoxGoogledrive();
            googleDriveCheckBox
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Returning false rejects every new value, so a tap never changes the
                            // box; its state comes only from the setCheckBox methods.
                            return false;
                        }
                    });
            googleDriveCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Paid users get the Google Drive setup activity and everyone else gets the
                    // pay dialog. A failure to start the activity is only logged.
                    if (Utility.isPaid(context)) {

                        try {

                            Intent intent = new Intent(context, CloudGoogleDriveActivity.class);
                            startActivity(intent);
                            // Turns off the opening transition animation.
                            getActivity().overridePendingTransition(0, 0);

                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }

                    } else {
                        Utility.payDialog(getActivity());
                    }

                    // Returning false leaves the click unhandled, so the default click handling
                    // still runs. Any new value it produces reaches the change listener above,
                    // which rejects it.
                    return false;
                }
            });

            // dropbox
            dropboxCheckBox = (CustomCheckBoxPreferenceCloud) findPreference("dropbox_drive");
            // The Dropbox, OneDrive, FTP, Gmail and auto email boxes below repeat the Google Drive
            // wiring. Each loads its flag and rejects value changes. On click it opens its own
            // setup activity when the user has paid, or the pay dialog otherwise.
            setCheckBoxDropbox();
            dropboxCheckBox
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            return false;
                        }
                    });
            dropboxCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    if (Utility.isPaid(context)) {

                        try {

                            Intent intent = new Intent(context, CloudDropboxActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(0, 0);

                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }

                    } else {
                        Utility.payDialog(getActivity());
                    }

                    return false;
                }
            });

            // one drive
            oneDriveCheckBox = (CustomCheckBoxPreferenceCloud) findPreference("onedrive_drive");
            setCheckBoxOnedrive();
            oneDriveCheckBox
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            return false;
                        }
                    });
            oneDriveCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {

                    if (Utility.isPaid(context)) {

                        try {

                            Intent intent = new Intent(context, CloudOneDriveActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(0, 0);

                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                        }

                    } else {
                        Utility.payDialog(getActivity());
                    }

                    return false;
                }
            });

            // ftp
            ftpCheckBox = (CustomCheckBoxPreferenceCloud) findPreference("ftp_drive");
            setCheckBoxFTP();
            ftpCheckBox
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            return false;
                        }
                    });
            ftpCheckBox
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            if (Utility.isPaid(context)) {

                                try {

                                    Intent intent = new Intent(context, CloudFTPActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(0, 0);

                                } catch (Exception e) {
                                    Logger.e(e.getMessage());
                                }

                            } else {
                                Utility.payDialog(getActivity());
                            }


                            return false;
                        }
                    });

            // gmail
            gmailCheckBox = (CustomCheckBoxPreferenceCloud) findPreference("gmail_auto_email_drive");
            setCheckBoxGmail();
            gmailCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return false;
                }

            });
            gmailCheckBox
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            if (Utility.isPaid(context)) {

                                try {

                                    Intent intent = new Intent(context, GmailAutoEmailActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(0, 0);

                                } catch (Exception e) {
                                    Logger.e(e.getMessage());
                                }

                            } else {
                                Utility.payDialog(getActivity());
                            }


                            return false;
                        }
                    });

            // auto email
            autoEmailCheckBox = (CustomCheckBoxPreferenceCloud) findPreference("auto_email_drive");
            setCheckBoxAutoemail();
            autoEmailCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return false;
                }
            });
            autoEmailCheckBox
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {

                            if (Utility.isPaid(context)) {

                                try {

                                    Intent intent = new Intent(context, AutoEmailActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(0, 0);

                                } catch (Exception e) {
                                    Logger.e(e.getMessage());
                                }

                            } else {
                                Utility.payDialog(getActivity());
                            }


                            return false;
                        }
                    });

            // file name
            final ListPreference cloudFileNamePref = (ListPreference) findPreference("cloud_file_name");
            // Values array for the file name list. Its fourth element (index 3) is the default
            // when nothing is stored yet, so the array needs at least four values.
            String[] cloud_file_name_values = getResources().getStringArray(R.array.cloud_file_name_value);
            String cloud_file_name_default = cloud_file_name_values[3];
            String cloud_file_name = preferences.getString("cloud_file_name", cloud_file_name_default);

            // Shows the choice stored in user_prefs, not the list's own persisted value.
            cloudFileNamePref.setValue(cloud_file_name);

            cloudFileNamePref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {

                            // Only paid users may change the pattern. Others get the pay dialog,
                            // and the list keeps its old value.
                            if (Utility.isPaid(context)) {

                                String format = newValue.toString();

                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background, so the read below already returns
                                // format.
                                preferences.edit().putString("cloud_file_name", format).apply();

                                String cloud_file_name = preferences.getString("cloud_file_name", format);

                                cloudFileNamePref.setValue(cloud_file_name);

                            } else {

                                Utility.payDialog(getActivity());
                            }

                            // Returning false stops the framework from saving the value into the
                            // preference's own storage. The value has already been saved to
                            // user_prefs and set on the list by hand.
                            return false;
                        }

                    });

            // file size limit
            final ListPreference fileSizeLimitPref = (ListPreference) findPreference("cloud_file_size_limit");

            // Values and entries are parallel arrays: the stored value is found in values, and the
            // label at the same position becomes the summary.
            final String[] cloud_file_size_limit_values = getResources().getStringArray(R.array.cloud_file_size_value);

            final String[] cloud_file_size_limit_entries = getResources().getStringArray(R.array.cloud_file_size_entry);

            // The fifth value (index 4) is the default, so the values array needs at least five
            // elements.
            String cloud_file_size_limit_default = cloud_file_size_limit_values[4];

            String cloud_file_size_limit = preferences.getString("cloud_file_size_limit", cloud_file_size_limit_default);

            // If the stored value is the one at index 4, for example, entries[4] is shown as the
            // summary.
            int index = Arrays.asList(cloud_file_size_limit_values).indexOf(cloud_file_size_limit);

            fileSizeLimitPref.setSummary(cloud_file_size_limit_entries[index]);
            fileSizeLimitPref.setValue(cloud_file_size_limit);

            fileSizeLimitPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // For paid users this saves the value to user_prefs, sets it on the list and
                    // updates the summary from the parallel entries array. Others get the pay
                    // dialog and nothing changes.
                    if (Utility.isPaid(context)) {

                        String format = newValue.toString();

                        preferences.edit().putString("cloud_file_size_limit", format).apply();

                        String cloud_file_size_limit = preferences.getString("cloud_file_size_limit", format);

                        fileSizeLimitPref.setValue(cloud_file_size_limit);

                        // Looks up format itself rather than the value read back; the two are
                        // equal right after apply().
                        int index = Arrays.asList(cloud_file_size_limit_values).indexOf(format);

                        fileSizeLimitPref.setSummary(cloud_file_size_limit_entries[index]);

                    } else {

                        Utility.payDialog(getActivity());
                    }

                    // As with the file name list, returning false keeps the framework from also
                    // storing the value in the preference's own storage.
                    return false;
                }

            });
        }

        // ********************************************************************************************************************
        @Override
        public void onResume() {
            // Re-reads all six flags each time the fragment returns to the front, so the boxes
            // show the current user_prefs values, including any changed while another activity was
            // open.
            super.onResume();

            setCheckBoxGmail();
            setCheckBoxFTP();
            setCheckBoxOnedrive();
            setCheckBoxDropbox();
            setCheckBoxGoogledrive();
            setCheckBoxAutoemail();
        }

    }

}
