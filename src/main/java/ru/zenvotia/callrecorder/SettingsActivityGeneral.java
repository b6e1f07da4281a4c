/*
 * Hosts the general settings screen: an AppCompat activity that sets up a toolbar, adds
 * PrefsFragment, and shows a banner ad and a full-version link to users Utility.isPaid reports as
 * unpaid. PrefsFragment loads the settings_general preference XML, sets each switch from the
 * "user_prefs" file and writes changes back there under its own keys. While the fragment is
 * started it stays bound to CallRecorderService, so a change to the app-icon switch can refresh
 * the notification at once. Other entries open dialogs to pick and check the recording folder and
 * to show the stored encryption key, reset two dialog flags, and hand password protection to
 * PasswordDialogActivity.
 */
package ru.zenvotia.callrecorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

import ru.zenvotia.callrecorder.dialogs.DirectoryChooserDialog;
import ru.zenvotia.callrecorder.dialogs.PasswordDialogActivity;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class SettingsActivityGeneral extends AppCompatActivity {
    /**
     * Set by configureToolbar from the inflated layout; it stays null when the layout has no
     * R.id.toolbar view.
     */
    Toolbar toolbar;

    /**
     * Preference screen that keeps its switches in step with the separate "user_prefs" file and
     * talks to CallRecorderService through a local binding.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat {
        /**
         * Application context taken in onCreatePreferences, so it outlives the activity and is
         * used for intents and resources.
         */
        Context context;

        CallRecorderService recorderService;
        boolean serviceBound;
        /**
         * recorderService stays null until this callback arrives. serviceBound is set by onStart
         * from bindService, and onStop uses it to decide whether to unbind.
         */
        ServiceConnection serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Also marked true here, so the flag reads true while a live connection exists
                // even if it was set from bindService's result.
                serviceBound = true;
                // The cast only holds when the service runs in this process and returns its
                // LocalBinder from onBind.
                CallRecorderService.LocalBinder binder = (CallRecorderService.LocalBinder) iBinder;
                recorderService = binder.getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                // Clearing the reference makes the icon-switch listener skip refreshNotification.
                // serviceBound is left as is, so onStop still unbinds.
                recorderService = null;
                }
            
        };

        PrefsFragment fragment;
        SharedPreferences preferences;
        /**
         * Kept as a field so onResume can set it again from the stored flag after
         * PasswordDialogActivity returns.
         */
        SwitchPreferenceCompat passprotectSwitch;
        /**
         * Placeholder only; onCreatePreferences replaces it with the saved folder or the default
         * path under external storage.
         */
        String recordingFolder = "/storage/sdcard0/CallRecorder";

        /**
         * Sets the switch to the stored "switch_passprotection" flag, which counts as false when
         * the key is missing.
         */
        private void passprotectChecking(SwitchPreferenceCompat passprotectSwitch) {
            if(preferences.getBoolean("switch_passprotection", false)){
                passprotectSwitch.setChecked(true);
            }
            else{
                passprotectSwitch.setChecked(false);
            }
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String s) {
            // Must run before any findPreference call, since the keys below only exist once the
            // XML is loaded.
            addPreferencesFromResource(R.xml.settings_general);

            fragment = this;
            context = getActivity().getApplicationContext();
            // Switch states come from this private "user_prefs" file, not from the preference
            // screen's own store, so each listener below copies the new value here.
            preferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

            SwitchPreferenceCompat showCustomIconPreference = (SwitchPreferenceCompat) findPreference("switch_application_in_notification_bar");
                // Defaults to true when the key has never been written, so the switch starts on
                // for new installs.
                showCustomIconPreference.setChecked(preferences.getBoolean("icon_application_in_notifications_bar", true));
                showCustomIconPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        // For a switch the new value is a Boolean, so toString gives "true" or
                        // "false" and parseBoolean maps it back.
                        boolean showInStatusBar = Boolean.parseBoolean(o.toString());
                        preferences.edit().putBoolean("icon_application_in_notifications_bar", showInStatusBar).apply();

                        // The service is only reachable after onServiceConnected; before that, or
                        // after a disconnect, the stored value still changes but the notification
                        // waits until the service next refreshes it.
                        if(recorderService != null){
                            recorderService.refreshNotification();
                        }

                        // Returning true lets the switch take the new state.
                        return true;
                    }
                });

            SwitchPreferenceCompat showCallStatusInStatusBarPreference = (SwitchPreferenceCompat) findPreference("switch_recording_call_in_notification_bar");
                showCallStatusInStatusBarPreference.setChecked(preferences.getBoolean("icon_recording_call_in_notifications_bar", true));
                showCallStatusInStatusBarPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean reproInStatusBar = Boolean.parseBoolean(o.toString());
                        // Mirrors the switch into user_prefs under a key that differs from the
                        // preference key; the next screen load reads the state back from there.
                        preferences.edit().putBoolean("icon_recording_call_in_notifications_bar", reproInStatusBar).apply();
                        return true;
                    }
                });

            SwitchPreferenceCompat showLastReprodPreference = (SwitchPreferenceCompat) findPreference("switch_recorded_call_in_notification_bar");
                showLastReprodPreference.setChecked(preferences.getBoolean("icon_recorded_call_in_notifications_bar", true));
                showLastReprodPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean lastReprod = Boolean.parseBoolean(o.toString());
                        // Same mirroring as the switches above, default true.
                        preferences.edit().putBoolean("icon_recorded_call_in_notifications_bar", lastReprod).apply();
                        return true;
                    }
                });

            passprotectSwitch = (SwitchPreferenceCompat) findPreference("passprotect");
            passprotectChecking(passprotectSwitch);
            passprotectSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Turning protection on only starts PasswordDialogActivity; this listener
                    // writes switch_passprotection only when protection is turned off.
                    passprotectSwitch.setChecked(false);
                    // trim guards against stray whitespace; Boolean.valueOf is true only for
                    // "true", ignoring case.
                    boolean pass = Boolean.valueOf(o.toString().trim());
                    if(pass){
                        Intent intent = new Intent(context, PasswordDialogActivity.class);
                        startActivity(intent);
                    }
                    else {
                        preferences.edit().putBoolean("switch_passprotection", false).apply();
                    }

                    return true;
                }
            });

            final SwitchPreferenceCompat encryptSwitch = (SwitchPreferenceCompat) findPreference("encrypt_audio_files");
                // Starts off unless the stored flag is true.
                encryptSwitch.setChecked(preferences.getBoolean("encrypt_audio_files_yeah", false));
                encryptSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        boolean result = false;
                        // Only paid users can change encryption. For others the pay dialog opens,
                        // the switch is forced off and false is returned, so the new value is
                        // rejected and nothing is stored.
                        if (Utility.isPaid(context)){
                            boolean encryptAudioFile = Boolean.parseBoolean(o.toString());
                            preferences.edit().putBoolean("encrypt_audio_files_yeah", encryptAudioFile).apply();
                            result = true;
                        }
                        else {
                            Utility.payDialog(getActivity());
                            encryptSwitch.setChecked(false);
                        }
                        return result;
                    }
                });

            Preference pathToFolderPreference = findPreference("recording_folder");//путь к папке из настроек
            String applicationFolder = context.getResources().getString(R.string.application_folder);
            // Default when nothing is saved: external storage root, a separator, then the
            // application_folder string.
            recordingFolder = preferences.getString("recording_folder", Environment.getExternalStorageDirectory() + File.separator + applicationFolder);
            // The summary shows the saved path so the user sees the current folder without opening
            // the dialog.
            pathToFolderPreference.setSummary(recordingFolder);
            pathToFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.path_layout, null);
                    dialog.setView(dialogView);

                    final TextView labelText = (TextView) dialogView.findViewById(R.id.textView1);

                    // Not cancelable, so the dialog closes only through its Cancel or OK buttons.
                    dialog.setCancelable(false);
                    dialog.setTitle(getResources().getString(R.string.recording_folder));
                    labelText.setText(getResources().getString(R.string.path_to_folder));
                    labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.very_big));

                    final EditText inputText = (EditText) dialogView.findViewById(R.id.editText1);
                    inputText.setText(recordingFolder);
                    // Places the cursor after the prefilled path so typing appends to it.
                    inputText.setSelection(inputText.length()); // курсор в конец

                    Button chooseDirButton = (Button) dialogView.findViewById(R.id.button1);
                    chooseDirButton.setText(R.string.browse);
                    chooseDirButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Browsing needs mounted external storage; otherwise only an error
                            // toast is shown and the typed path is left alone.
                            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                DirectoryChooserDialog directoryChooserDialog =
                                        new DirectoryChooserDialog(getActivity(), new DirectoryChooserDialog.ChosenDirectoryListener() {
                                            @Override
                                            public void onChosenDir(String chosenDir) {
                                                // A picked folder is written to the recordingFolder
                                                // field at once, before OK is pressed, and then into
                                                // the text box.
                                                recordingFolder = chosenDir;
                                                inputText.setText(recordingFolder);
                                                inputText.setSelection(inputText.length()); // курсор в конец
                                            }
                                        });
                                // Lets the user create a new folder inside the chooser.
                                directoryChooserDialog.setNewFolderEnabled(true);
                                String textTxt = inputText.getText().toString().trim();
                                // The chooser opens at whatever path is typed now, trimmed, so
                                // hand edits are respected.
                                directoryChooserDialog.chooseDirectory(textTxt);
                            } else {
                                Logger.e("SD card is not available");
                                Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });//конец

                    dialog.setNegativeButton(android.R.string.cancel, null);
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The path is taken untrimmed, exactly as typed.
                            String newRecordingFolder = inputText.getText().toString();
                            File fileThatFolder = new File(newRecordingFolder);
                            try {
                                // Only an existing directory is saved; a missing path or a plain
                                // file gives the folder_not_exist toast and leaves the saved value
                                // unchanged.
                                if (fileThatFolder.isDirectory()) {
                                    preferences.edit().putString("recording_folder", newRecordingFolder).apply();
                                    // Reads the value just written back from preferences;
                                    // recordingFolder is only the fallback if the key were
                                    // missing.
                                    preference.setSummary(preferences.getString("recording_folder", recordingFolder));
                                } else {
                                    try {
                                        Toast.makeText(getActivity(), R.string.folder_not_exist, Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        Logger.e(e.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                Logger.e(e.getLocalizedMessage());
                                try {
                                    String error = getActivity().getResources().getString(R.string.error);
                                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                                } catch (Exception e1) {
                                    Logger.e(e1.getMessage());
                                }
                            }
                        }
                    });
                    AlertDialog alert = dialog.create();
                    alert.show();
                    // True marks the click as handled.
                    return true;
                }
            });

            Preference restoreDialogsPref = findPreference("restore_all_dialogs");
            restoreDialogsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Resets the stored flags for the contacts-permission prompt and the
                    // favourites-folder prompt to false, so those dialogs can show again.
                    preferences.edit().putBoolean("ask_perm_read_contacts", false).apply();
                    preferences.edit().putBoolean("dontask_favorities_folder", false).apply();

                    // Returning false leaves the click unhandled, so the preference's default
                    // click handling still runs.
                    return false;
                }
            });

            Preference encryptText = findPreference("encrypt_key");
            encryptText.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(true);
                    builder.setTitle(R.string.key_encryption);

                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // Программно создаем строку с текстом
                    TextView textView = new TextView(getActivity());//тут тебе текст будет
                    // The key lives in a different file, "main_prefs", not in user_prefs.
                    SharedPreferences sharedSalt = getActivity().getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
                    String key = sharedSalt.getString("random_salt_audio_file", null);
                    // With no stored salt, the key_absent string is shown instead, so the dialog
                    // always has text.
                    if(key == null){
                        key = getActivity().getResources().getString(R.string.key_absent);//если ключ не сгенерировался
                    }
                    else{
                        key = getActivity().getSharedPreferences("main_prefs", Context.MODE_PRIVATE).getString("random_salt_audio_file", null);
                    }
                    // Black on white with padding keeps the key readable in any dialog theme.
                    textView.setText(key);
                    textView.setPadding(20, 20, 20, 20);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(Color.BLACK);
                    textView.setBackgroundColor(Color.WHITE);
                    // добавляем
                    linearLayout.addView(textView);

                    builder.setView(linearLayout);//сеттим вью в диалог

                    // The only button is OK, placed in the negative slot, and it just dismisses
                    // the dialog.
                    builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                    // Buttons exist only after show(), so they are tinted with the accent colour
                    // after the dialog is shown.
                    alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));
                    alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));

                    // False leaves the click unhandled, as with the restore-dialogs entry.
                    return false;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();//перерисовка сводки при переходе назад с PasswordDialogActivity
            Logger.d("QAS_ onResume preferencefragmen generaal");
            // Each time the fragment resumes, the switch is set from the stored flag, so a change
            // made in PasswordDialogActivity shows up.
            if(passprotectSwitch != null) {
                passprotectChecking(passprotectSwitch);
            }
        }

        @Override
        public void onStart() {
            super.onStart();

            Intent intent = new Intent(context, CallRecorderService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; the binding then lasts
            // until onStop.
            serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onStop() {
            super.onStop();

            // Unbinds whenever bindService succeeded in onStart, also if the callback never
            // arrived.
            if(serviceBound){
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating the layout by hand lets the toolbar be set up on the view before it is
        // attached to the activity.
        View view = getLayoutInflater().inflate(layoutResID, null);
        configureToolbar(view);
        super.setContentView(view);
    }

    /**
     * Hook for subclasses; returning false hides the toolbar instead of making it the action bar.
     */
    protected boolean shouldShowToolbar() {
        return true;
    }

    /**
     * Layouts without R.id.toolbar are skipped. When the toolbar is shown it becomes the support
     * action bar with an up arrow, and a failure there is only logged.
     */
    private void configureToolbar(View view){
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (shouldShowToolbar()) {
                setSupportActionBar(toolbar);
                try {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the light theme applies to the views
        // created later.
        setTheme(R.style.AppTheme_Light);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsactivity_layout);
        setTitle(R.string.general_settings);

        // On recreation the fragment manager restores the existing PrefsFragment, so a new one is
        // added only on first creation.
        if(savedInstanceState == null){
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, new PrefsFragment())
                    .commit();
        }

        advertisement(getApplicationContext());
    }

    private void advertisement(final Context context){
        // Paid users see no ad area at all; the layout's ad views stay as the XML defines them.
        if(Utility.isPaid(context)){
            return;
        }

        Logger.d("DEB_ not paid");
        // Everything below is in one try, so a missing view or a failure in the ad library is
        // logged and the screen still works without ads.
        try{

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.ad_layout_settingsactivity);
            layout.setVisibility(View.VISIBLE);

            final TextView fullText = (TextView) findViewById(R.id.full_version_set);
            // The full-version link shows first and is hidden again only when an ad loads, so
            // unpaid users still see it if ads fail.
            fullText.setVisibility(View.VISIBLE);
            fullText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse("market://details?id=ru.zenvotia.callrecorderlicense"));
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                        try {
                            Toast.makeText(context, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
                        } catch (Exception e1) {
                            Logger.e(e1.getMessage());
                        }
                    }
                }
            });

            MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");

            AdView adView = new AdView(context);
            // SMART_BANNER sizes the ad to the screen width.
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // A loaded ad takes the place of the full-version link.
                    fullText.setVisibility(View.GONE);
                    Logger.d("DEB_ onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Code to be executed when an ad request fails.
                    Logger.d("DEB_ onAdFailedToLoad");
                }

                @Override
                public void onAdOpened() {
                    Logger.d("DEB_ onAdOpened");
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                @Override
                public void onAdLeftApplication() {
                    Logger.d("DEB_ onAdLeftApplication");
                    // Code to be executed when the user has left the app.
                }

                @Override
                public void onAdClosed() {
                    // Code to be executed when when the user is about to return
                    // to the app after tapping on an ad.
                    Logger.d("DEB_ onAdClosed");
                }
            });
            // The ad view is added to the ad layout before the request, so a loaded banner appears
            // there straight away.
            layout.addView(adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
        }
        catch (Exception e){
            Logger.e("DEB_"+e.getMessage());
        }
    }//advertisement

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void moveToBack() {
        // Hides the keyboard first, since the folder dialog's text field may have opened it.
        Utility.hideKeyboard(SettingsActivityGeneral.this);
        onBackPressed();
        // Zero animations make going back instant, without the usual transition.
        overridePendingTransition(0, 0);//анимация смены активити не надо
    }//moveToBack

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean super_result;
        // Only the first back press is handled here; repeats from a held key go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            moveToBack();
            super_result = true;
        } else {
            super_result = super.onKeyDown(keyCode, event);
        }
        return super_result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the up arrow is handled; settings_menu entries are just inflated here.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow acts like the back key, through the same moveToBack path.
            case android.R.id.home:
                try {
                    moveToBack();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                return true;
        }
        // Every item, handled or not, is reported as consumed, so no other menu handler runs.
        return true;
    }

}
