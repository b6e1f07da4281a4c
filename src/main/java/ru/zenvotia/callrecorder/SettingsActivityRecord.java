/*
 * Builds the call-recording settings screen. The activity sets its toolbar, puts a PrefsFragment
 * into R.id.content and, for unpaid users, shows a banner ad. The fragment loads its preferences
 * from R.xml.settings_record and reads each stored value from the "user_prefs" file into its
 * widget. Listeners write each change back to that file. From onStart to onStop the fragment is
 * bound to CallRecorderService, so turning recording on or off can refresh the service
 * notification. Manual recording mode and "ask after recording" first pass through an
 * overlay-permission check that onActivityResult completes, and a reset writes the defaults and
 * then swaps in a fresh fragment.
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
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import ru.zenvotia.callrecorder.databases.FiltersManager;
import ru.zenvotia.callrecorder.dialogs.AfterRecDurationDialogActivity;
import ru.zenvotia.callrecorder.dialogs.AfterRecSizeDialogActivity;
import ru.zenvotia.callrecorder.dialogs.RecDelayInDialogActivity;
import ru.zenvotia.callrecorder.dialogs.RecDelayOutDialogActivity;
import ru.zenvotia.callrecorder.ui.CustomCheckBoxPreferenceCompat;
import ru.zenvotia.callrecorder.ui.CustomPreferenceCompat;
import ru.zenvotia.callrecorder.ui.CustomSwitchPreferenceCompat;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.DeviceProfile;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class SettingsActivityRecord extends AppCompatActivity {

    /**
     * Set by configureToolbar during setContentView. It stays null when the inflated layout has no
     * R.id.toolbar view.
     */
    Toolbar toolbar;

    /**
     * Runs the normal back handling, then passes 0, 0 to overridePendingTransition so the screen
     * closes with no transition animation. The keyboard is hidden first so it does not linger over
     * the screen below. Both the hardware back key and the toolbar Up button end up here.
     */
    private void moveToBack() {
        Utility.hideKeyboard(this);
        onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Swaps a brand-new PrefsFragment into R.id.content. onCreatePreferences reads every widget
     * state from the preferences file, so the new instance shows the values just written by
     * setDefaultValues. Keeping the old fragment would leave its checks and summaries as they were
     * before the reset.
     */
    private void refreshAll() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content, new PrefsFragment());
        ft.commit();
    }

    /**
     * Hook read by configureToolbar: returning false hides the toolbar instead of installing it as
     * the action bar. It returns true in this class.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and before any view is inflated, or
        // the views would be built with the theme declared for the activity.
        setTheme(R.style.AppTheme_Light);
        super.onCreate(savedInstanceState);

        // Goes through the overridden setContentView below, which wires up the toolbar before the
        // view is attached to the window.
        setContentView(R.layout.settingsactivity_layout);

        setTitle(R.string.recording_settings);

        // After a configuration change the FragmentManager restores the existing PrefsFragment by
        // itself. A fresh one is added only on first creation; replacing it again would throw away
        // the restored instance.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content, new PrefsFragment());
            ft.commit();
        }

        // Passes the application context, which advertisement uses for the paid check, the ads
        // SDK, the banner view and its toast.
        advertisement(getApplicationContext());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean b;

        // Only the first press of the back key is handled here. Auto-repeat events (repeat count
        // above 0) and every other key go to the default handling. Returning true marks the press
        // as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            moveToBack();
            b = true;
        } else
            b = super.onKeyDown(keyCode, event);

        return b;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button has an action. The method returns true for every item, so any other
        // menu selection is also reported as handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    moveToBack();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
                break;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The toolbar is looked up in the freshly inflated view rather than through the activity,
     * because that view is not attached yet when this runs. getSupportActionBar is non-null only
     * after setSupportActionBar, hence the guarded call.
     */
    private void configureToolbar(View contentView) {
        toolbar = (Toolbar) contentView.findViewById(R.id.toolbar);

        if (toolbar != null) {
            if (isToolbarEnabled()) {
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
    public void setContentView(int layoutResID) {
        // Inflating with a null parent yields the layout's root view, which is then handed to
        // super.setContentView. This order lets configureToolbar find the toolbar before the
        // content is attached. Every call to setContentView(int) on this activity gets the same
        // toolbar setup.
        View contentView = getLayoutInflater().inflate(layoutResID, null);
        configureToolbar(contentView);
        super.setContentView(contentView);
    }


    /**
     * The listeners write the "user_prefs" file themselves, sometimes under a key that differs
     * from the widget's own key. For example, audio_source is stored as recorder_audiosource and
     * switch_filter_ as switch_filter. Several listeners return false and set the widget
     * themselves, so what a widget shows always follows the file and not the framework's own
     * value.
     */
    public static class PrefsFragment extends PreferenceFragmentCompat {

        /**
         * Opened in onCreatePreferences. Every listener, updater and permission step reads and
         * writes through this one instance.
         */
        SharedPreferences prefs;
        /**
         * Filled asynchronously by serviceConnection once binding completes and cleared on
         * disconnect. Callers check it for null before use.
         */
        CallRecorderService recordService;
        /**
         * These widgets are held as fields because onActivityResult, the permission helpers and
         * the updaters called from onResume change their values, titles, summaries or enabled
         * state after onCreatePreferences has returned.
         */
        ListPreference recordingModePreference;
        CustomCheckBoxPreferenceCompat exceptionsPreference;
        Preference delayInPreference;
        Preference delayOutPreference;
        ListPreference afterRecordPreference;
        Preference afterRecDurationPreference;
        Preference afterRecSizePreference;
        private boolean permissionToRecordAccepted = false;
        /**
         * The application context taken in onCreatePreferences. onStart relies on it already being
         * set, which holds because onCreatePreferences runs while the fragment is created, before
         * it starts.
         */
        Context context;
        /**
         * True from a successful bindService in onStart until unbindService in onStop. It keeps
         * onStop from unbinding a connection that was never made, which would throw.
         */
        boolean serviceBound;

        PrefsFragment prefsFragment;


        /**
         * Rebuilds the four value summaries and the exceptions check each time the screen comes
         * back to the front, for instance after one of the dialog activities launched below
         * closes. Passing null makes each updater read its stored int instead of using a given
         * string.
         */
        @Override
        public void onResume() {
            super.onResume();
            updateAfterRecDuration(null);
            updateAfterRecSize(null);
            updateRecDelayOut(null);
            updateRecDelayIn(null);
            updateCheckException();

        }

        @Override
        public void onStart() {
            super.onStart();
            // подключаемся к сервису
            Intent intent = new Intent(context, CallRecorderService.class);
            // The binding lasts from onStart to onStop, and BIND_AUTO_CREATE creates the service
            // if it is not running. Connection is asynchronous, so recordService stays null until
            // onServiceConnected runs; the binding itself holds from here, so onStop unbinds it.
            serviceBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onStop() {
            super.onStop();
            // отключаемся от сервиса
            if (serviceBound) {
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
        }

        // обработчик для распознавания соединения с сервисом
        ServiceConnection serviceConnection = new ServiceConnection() {

            // The cast requires the service to return its CallRecorderService.LocalBinder from
            // onBind. The service reference it yields is kept for refreshNotification calls.
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                serviceBound = true;
                CallRecorderService.LocalBinder binder = (CallRecorderService.LocalBinder) service;
                recordService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Called when the service's process goes away. recordService is cleared so it is
                // not used until a new connection arrives. The binding stays until onStop.
                recordService = null;
            }
        };

        /**
         * For each preference, reads the stored value, shows it and attaches a listener. A
         * listener that returns true lets the widget take the tapped value. One that returns false
         * keeps the widget as it is and sets what it shows itself, or leaves that to
         * onActivityResult.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String s) {

            addPreferencesFromResource(R.xml.settings_record);

            prefsFragment = this;
            // The application context is used so the fragment's stored context does not tie it to
            // one activity instance; prefs comes from the private "user_prefs" file, not the
            // framework's default preferences.
            context = getActivity().getApplicationContext();
            prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

            //включить\выключить запись
            SwitchPreferenceCompat switchRecordingPreference = (SwitchPreferenceCompat) findPreference("switch_recording");
            // Defaults to true when the key is absent, so recording counts as on until the user
            // turns it off.
            switchRecordingPreference.setChecked(prefs.getBoolean("switch_recording", true));
            switchRecordingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Boolean.parseBoolean returns true only for the text "true", ignoring case,
                    // so any other value counts as false.
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    // Recording is switched through Utility.enableRecording before the flag is
                    // stored. The bound service, if connected yet, then rebuilds its notification;
                    // without a connection the notification is left alone.
                    Utility.enableRecording(getActivity(), b);
                    prefs.edit().putBoolean("switch_recording", b).apply();
                    if (recordService != null) recordService.refreshNotification();
                    return true;
                }
            });

            //Записывать исходящий телефонные звонки
            CustomCheckBoxPreferenceCompat recOutgoing = (CustomCheckBoxPreferenceCompat) findPreference("switch_recording_outgoing");
            recOutgoing.setChecked(prefs.getBoolean("switch_recording_outgoing", true));
            recOutgoing.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    prefs.edit().putBoolean("switch_recording_outgoing", b).apply();
                    return true;
                }
            });

            //Записывать входящие телефонные звонки
            CustomCheckBoxPreferenceCompat recIncoming = (CustomCheckBoxPreferenceCompat) findPreference("switch_recording_incoming");
            recIncoming.setChecked(prefs.getBoolean("switch_recording_incoming", true));
            recIncoming.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    prefs.edit().putBoolean("switch_recording_incoming", b).apply();
                    return true;
                }
            });

            //Исключения записи
            exceptionsPreference = (CustomCheckBoxPreferenceCompat) findPreference("switch_recording_exceptions");
            // The check state always comes from the stored flag (default true) and is applied
            // again in onResume, because this box never changes on a tap.
            updateCheckException();
            exceptionsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Refusing every change keeps the box from toggling when tapped. The click
                    // listener below opens ExceptionActivity instead.
                    return false;
                }
            });
            exceptionsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(context, ExceptionActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the start goes through the
                        // application context rather than an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    return false;
                }
            });

            //Источник во время записи
            ListPreference audioSrcPreference = (ListPreference) findPreference("audio_source");
            // Read from recorder_audiosource with MIC as the default, then shown through
            // setSummaryAudioSource, which also selects the matching list entry.
            int audioSource = prefs.getInt("recorder_audiosource", Constants.AudioSource.MIC);
            setSummaryAudioSource(audioSrcPreference, audioSource);
            audioSrcPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int i = Integer.parseInt(newValue.toString());
                    prefs.edit().putInt("recorder_audiosource", i).apply();
                    setSummaryAudioSource(audioSrcPreference, i);
                    // false is returned because the new value has already been stored and set on
                    // the list by setSummaryAudioSource, so the framework does not apply newValue
                    // itself.
                    return false;
                }
            });

            //Формат записи
            ListPreference recFormatPreference = (ListPreference) findPreference("rec_format");
            // Default "3gp". A stored value outside the known formats still shows the 3gp summary,
            // as set out in setSummaryRecFormat.
            String recFormat = prefs.getString("recorder_format", "3gp");
            setSummaryRecFormat(recFormatPreference, recFormat);
            recFormatPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    prefs.edit().putString("recorder_format", newValue.toString()).apply();
                    setSummaryRecFormat(recFormatPreference, newValue.toString());
                    return false;
                }
            });

            //не поддерживаемое устройство
            CustomCheckBoxPreferenceCompat unsupportDevicePreference = (CustomCheckBoxPreferenceCompat) findPreference("unsupported_device");
            // The widget key is unsupported_device, but its state is kept under
            // unsupported_full_device_settings, which defaults to false.
            unsupportDevicePreference.setChecked(prefs.getBoolean("unsupported_full_device_settings", false));
            unsupportDevicePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean b = Boolean.parseBoolean(newValue.toString());
                    prefs.edit().putBoolean("unsupported_full_device_settings", b).apply();
                    // Checked applies the unsupported-device profile and unchecked the default
                    // profile through DeviceProfile, both working on the same preferences file.
                    if (b) {
                        DeviceProfile.setUnsupportedDeviceProfile(prefs);
                    } else {
                        DeviceProfile.setDefaultProfile(prefs);
                        // On uncheck, the two lists are set to what they show for the default
                        // profile. The audio source is VOICE_CALL when
                        // voice_call_unsupported_source_in_this_device is true or absent, and MIC
                        // otherwise; the format is amr. Only what the lists show changes here;
                        // this listener writes neither recorder_audiosource nor recorder_format.
                        if (prefs.getBoolean("voice_call_unsupported_source_in_this_device", true)) {
                            setSummaryAudioSource(audioSrcPreference, Constants.AudioSource.VOICE_CALL);
                        } else {
                            setSummaryAudioSource(audioSrcPreference, Constants.AudioSource.MIC);
                        }
                        setSummaryRecFormat(recFormatPreference, "amr");
                    }
                    return true;
                }
            });

            //Высокое качество записи
            SwitchPreferenceCompat recHighQualityPreference = (SwitchPreferenceCompat) findPreference("rec_high_quality");
            recHighQualityPreference.setChecked(prefs.getBoolean("audio_high_quality", false));
            recHighQualityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    prefs.edit().putBoolean("audio_high_quality", b).apply();

                    return true;
                }
            });

            //Увеличивать громкость во время записи
            SwitchPreferenceCompat increaseVolumePreference = (SwitchPreferenceCompat) findPreference("rec_increase_volume");
            // Defaults to true, unlike the high-quality and speakerphone switches around it, which
            // default to false.
            increaseVolumePreference.setChecked(prefs.getBoolean("increase_volume_during_call", true));
            increaseVolumePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    prefs.edit().putBoolean("increase_volume_during_call", b).apply();

                    return true;
                }
            });

            //переключать громкую связь во время каждого вызова
            SwitchPreferenceCompat switchSpeakerphonePreference = (SwitchPreferenceCompat) findPreference("rec_switch_speakerphone");
            switchSpeakerphonePreference.setChecked(prefs.getBoolean("rec_switch_speakerphone", false));
            switchSpeakerphonePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    prefs.edit().putBoolean("rec_switch_speakerphone", b).apply();

                    return true;
                }
            });

            //Начать запись через
            delayInPreference = findPreference("rec_delay_in");
            // The summary is not changed here. updateRecDelayIn reads recorder_delay_in again in
            // onResume once the launched activity closes. The launch goes through the fragment's
            // own startActivity, so no new-task flag is needed.
            delayInPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(context, RecDelayInDialogActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    return false;
                }
            });
            //Остановить запись через
            delayOutPreference = findPreference("rec_delay_out");
            delayOutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(context, RecDelayOutDialogActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    return false;
                }
            });

            //Режим записи
            CustomCheckBoxPreferenceCompat question_before_recording_preference = (CustomCheckBoxPreferenceCompat) findPreference("before_record_ask");
            // Any stored value other than mode_manually (case ignored) is shown as automatic. In
            // manual mode both delay entries are disabled.
            recordingModePreference = (ListPreference) findPreference("recording_mode");
            String recordingMode = prefs.getString("recording_mode", "mode_auto");
            if (recordingMode.equalsIgnoreCase("mode_manually")) {
                recordingModePreference.setSummary(R.string.recording_manually_sum);
                recordingModePreference.setTitle(R.string.recording_manually);
                recordingModePreference.setValue("mode_manually");
                delayInPreference.setEnabled(false);
                delayOutPreference.setEnabled(false);
            } else {
                recordingModePreference.setSummary(R.string.recording_automatically_sum);
                recordingModePreference.setTitle(R.string.recording_automatically);
                recordingModePreference.setValue("mode_auto");
                delayInPreference.setEnabled(true);
                delayOutPreference.setEnabled(true);
            }
            recordingModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    // Manual mode is not applied here. checkDrawOverlayPermission either applies
                    // it at once or opens the overlay settings, and then onActivityResult finishes
                    // the switch. Any other value, including unknown ones, falls back to automatic
                    // and clears granted_perm_system_alert_window, a flag the after_record list
                    // also writes.
                    if (newValue.toString().equalsIgnoreCase("mode_manually")) {
                        checkDrawOverlayPermission(context);
                    } else if (newValue.toString().equalsIgnoreCase("mode_auto")) {

                        recordingModePreference.setSummary(R.string.recording_automatically_sum);
                        recordingModePreference.setTitle(R.string.recording_automatically);
                        recordingModePreference.setValue("mode_auto");
                        prefs.edit().putString("recording_mode", "mode_auto").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
                        delayInPreference.setEnabled(true);
                        delayOutPreference.setEnabled(true);

                        Logger.d("SAX_ here 3");
                    } else {
                        recordingModePreference.setSummary(R.string.recording_automatically_sum);
                        recordingModePreference.setTitle(R.string.recording_automatically);
                        recordingModePreference.setValue("mode_auto");
                        prefs.edit().putString("recording_mode", "mode_auto").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
                        delayInPreference.setEnabled(true);
                        delayOutPreference.setEnabled(true);

                        Logger.d("SAX_ here 4");
                    }
                    // Reads the stored mode, not newValue. If the overlay settings screen was
                    // opened, the stored mode is still the old one here, so onActivityResult later
                    // sets the enabled state of before_record_ask itself.
                    if (prefs.getString("recording_mode", "mode_auto").equalsIgnoreCase("mode_manually")) {
                        question_before_recording_preference.setEnabled(true);
                    } else {
                        question_before_recording_preference.setEnabled(false);
                    }
                    // false stops the framework from applying newValue. Each branch has already
                    // set the value it wants, which can differ from the tapped one, such as
                    // automatic while the permission is still pending.
                    return false;
                }
            });

            //спрашивать перед записью
            question_before_recording_preference.setChecked(prefs.getBoolean("before_record_ask", false));
            question_before_recording_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    prefs.edit().putBoolean("before_record_ask", b).apply();
                    return true;
                }
            });
            // The ask-before-recording box is enabled only in manual mode. The mode listener and
            // onActivityResult keep it in step afterwards.
            if (prefs.getString("recording_mode", "mode_auto").equalsIgnoreCase("mode_manually")) {
                question_before_recording_preference.setEnabled(true);
            } else {
                question_before_recording_preference.setEnabled(false);
            }

            //Записывать вызовы только
            CustomSwitchPreferenceCompat filterPreference = (CustomSwitchPreferenceCompat) findPreference("switch_filter_");
            // The widget key is switch_filter_, but the stored flag is switch_filter, which
            // defaults to off.
            filterPreference.setChecked(prefs.getBoolean("switch_filter", false));
            filterPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    // Unless enable_filter_all_contacts_in_filter is set, the flag is stored only
                    // when FiltersManager reports at least one entry. For example, with a count of
                    // 0, turning the switch on shows a toast and switch_filter keeps its old
                    // value, and turning it off also stores nothing; with a count of 3 either
                    // change is stored. Every path returns true, so the switch shows the tapped
                    // position.
                    int count = FiltersManager.getDataSource(context).getCount();
                    Logger.d("DEE_ count=" + count);
                    if (!prefs.getBoolean("enable_filter_all_contacts_in_filter", false)) {
                        if (count > 0) {
                            prefs.edit().putBoolean("switch_filter", b).apply();
                        } else {
                            if (b) {
                                Toast.makeText(context, R.string.filter_does_not_work3, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        prefs.edit().putBoolean("switch_filter", b).apply();
                    }
                    Logger.d("DEE_ SWITCH_FILTER="+prefs.getBoolean("switch_filter", false));
                    return true;
                }
            });

            //Удалить записи, короче
            afterRecDurationPreference = findPreference("after_rec_duration");
            // As with the delay entries, the summary is rebuilt by updateAfterRecDuration in
            // onResume after the launched activity closes.
            afterRecDurationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(context, AfterRecDurationDialogActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    return false;
                }
            });

            //Удалить записи, размер которых меньше
            afterRecSizePreference = findPreference("after_rec_size");
            afterRecSizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        Intent intent = new Intent(context, AfterRecSizeDialogActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Logger.e(e.getMessage());
                    }
                    return false;
                }
            });

            //После окончания записи
            afterRecordPreference = (ListPreference) findPreference("after_record");
            // A stored after_record_ask disables the two auto-delete entries; any other stored
            // value is treated as after_record_auto.
            String afterRecord = prefs.getString("after_record", "after_record_auto");
            if (afterRecord.equalsIgnoreCase("after_record_ask")) {
                afterRecordPreference.setSummary(R.string.ask_before_saving_record);
                afterRecordPreference.setValue("after_record_ask");
                afterRecDurationPreference.setEnabled(false);
                afterRecSizePreference.setEnabled(false);
            } else {
                afterRecordPreference.setSummary(R.string.save_records_automatically);
                afterRecordPreference.setValue("after_record_auto");
                afterRecDurationPreference.setEnabled(true);
                afterRecSizePreference.setEnabled(true);
            }
            afterRecordPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Mirrors the recording-mode listener. "Ask" goes through
                    // checkDrawOverlayPermission_after, and everything else becomes
                    // after_record_auto and clears granted_perm_system_alert_window. Returning
                    // false leaves the shown value to these branches.
                    if (newValue.toString().equalsIgnoreCase("after_record_ask")) {
                        checkDrawOverlayPermission_after(context);
                    } else if (newValue.toString().equalsIgnoreCase("after_record_auto")) {
                        afterRecordPreference.setSummary(R.string.save_records_automatically);
                        afterRecordPreference.setValue("after_record_auto");
                        prefs.edit().putString("after_record", "after_record_auto").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
                        afterRecDurationPreference.setEnabled(true);
                        afterRecSizePreference.setEnabled(true);
                    } else {
                        afterRecordPreference.setSummary(R.string.save_records_automatically);
                        afterRecordPreference.setValue("after_record_auto");
                        prefs.edit().putString("after_record", "after_record_auto").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
                        afterRecDurationPreference.setEnabled(true);
                        afterRecSizePreference.setEnabled(true);
                    }
                    return false;
                }
            });

            //Включить запись когда телефон звонит
            CustomCheckBoxPreferenceCompat recWhenRinging = (CustomCheckBoxPreferenceCompat) findPreference("rec_when_ringing");
            // Defaults to true when no value is stored.
            recWhenRinging.setChecked(prefs.getBoolean("rec_when_ringing", true));
            recWhenRinging.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean b = Boolean.parseBoolean(newValue.toString());
                    prefs.edit().putBoolean("rec_when_ringing", b).apply();
                    return true;
                }
            });

            //Сбросить
            CustomPreferenceCompat resetRecordPreference = (CustomPreferenceCompat) findPreference("reset_record_settings");
            resetRecordPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Builds a confirmation dialog whose centred black-on-white text is the reset
                    // summary followed by "?". Only the OK button resets; cancel, back or an
                    // outside tap just closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setCancelable(true);
                    builder.setTitle(R.string.attention);

                    LinearLayout ll = new LinearLayout(getActivity());
                    ll.setGravity(Gravity.CENTER_HORIZONTAL);
                    ll.setOrientation(LinearLayout.HORIZONTAL);

                    TextView text = new TextView(getActivity());
                    text.setText(getActivity().getResources().getString(R.string.default_record_settings_sum) + "?");
                    text.setPadding(20, 20, 20, 20);
                    text.setGravity(Gravity.CENTER);
                    text.setTextColor(Color.BLACK);
                    text.setBackgroundColor(Color.WHITE);
                    ll.addView(text);

                    builder.setView(ll);

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The defaults are written first; then the fragment is replaced so the
                            // new one reads them. The cast requires the hosting activity to be a
                            // SettingsActivityRecord.
                            setDefaultValues();
                            ((SettingsActivityRecord) getActivity()).refreshAll();
                            dialog.dismiss();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // Button colours are set after show() because AlertDialog creates its buttons
                    // only when it is shown, and getButton returns null before that.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorAccent));

                    return false;
                }
            });

        }

        /**
         * With null, formats the stored recorder_delay_out (default 0). A value of "0" shows the
         * disabled text; any other value replaces "$1" in the outgoing-delay template. For
         * example, a stored 5 becomes "5" in place of "$1". A non-null str is used as given,
         * without parsing.
         */
        private void updateRecDelayOut(String str) {
            if (str == null) {
                str = String.valueOf(prefs.getInt("recorder_delay_out", 0));
            }
            if (str.equalsIgnoreCase("0")) {
                delayOutPreference.setSummary(context.getResources().getString(R.string.disabled));
            } else {
                delayOutPreference.setSummary(context.getResources().getString(R.string.delay_recording_out_summary).replace("$1", "" + str));
            }
        }

        /**
         * Same scheme as updateRecDelayOut, applied to recorder_delay_in with the incoming-delay
         * template.
         */
        private void updateRecDelayIn(String str) {
            if (str == null) {
                str = String.valueOf(prefs.getInt("recorder_delay_in", 0));
            }
            if (str.equalsIgnoreCase("0")) {
                delayInPreference.setSummary(context.getResources().getString(R.string.disabled));
            } else {
                delayInPreference.setSummary(context.getResources().getString(R.string.delay_recording_in_summary).replace("$1", "" + str));
            }
        }

        /**
         * Zero means disabled. Otherwise the size in bytes is converted to readable text by
         * FileUtils.getHumanSizeFromSize and put in place of "$2". A non-null str must be a decimal
         * int, or parseInt throws NumberFormatException.
         */
        private void updateAfterRecSize(String str) {
            if (str == null) {
                str = String.valueOf(prefs.getInt("after_rec_size", 0));
            }
            if (str.equalsIgnoreCase("0")) {
                afterRecSizePreference.setSummary(context.getResources().getString(R.string.disabled));
            } else {
                String tmpString = FileUtils.getHumanSizeFromSize(Integer.parseInt(str));
                afterRecSizePreference.setSummary(context.getResources().getString(R.string.delete_records_less_than_bytes).replace("$2", "" + tmpString));
            }
        }

        /**
         * Same zero-means-disabled rule, but the seconds value goes in place of "$2". For example,
         * a stored 30 turns "$2" into "30" in the shorter-than template; the number is inserted as
         * text and not converted.
         */
        private void updateAfterRecDuration(String str) {
            if (str == null) {
                str = String.valueOf(prefs.getInt("after_rec_duration", 0));
            }
            if (str.equalsIgnoreCase("0")) {
                afterRecDurationPreference.setSummary(context.getResources().getString(R.string.disabled));
            } else {
                afterRecDurationPreference.setSummary(context.getResources().getString(R.string.delete_records_shorter_than_sec).replace("$2", "" + str));
            }
        }

        /**
         * Defaults to true when no flag is stored. The null check covers a call made before
         * exceptionsPreference is assigned, or when findPreference finds no such key.
         */
        private void updateCheckException() {
            if (exceptionsPreference != null) {
                exceptionsPreference.setChecked(prefs.getBoolean("switch_recording_exceptions", true));
            }
        }

        /**
         * Runs when the system overlay settings screen opened by either helper returns, and the
         * request code tells which list asked. The outcome is read from Settings.canDrawOverlays,
         * not resultCode. Granted applies manual mode or ask-after-record and sets
         * granted_perm_system_alert_window; denied falls back to automatic and clears the flag.
         * Below API 23 nothing happens, and the helpers send these requests only on 23 and up.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(context)) {
                        recordingModePreference.setSummary(R.string.recording_manually_sum);
                        recordingModePreference.setTitle(R.string.recording_manually);
                        recordingModePreference.setValue("mode_manually");
                        prefs.edit().putString("recording_mode", "mode_manually").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                        delayInPreference.setEnabled(false);
                        delayOutPreference.setEnabled(false);
                        // before_record_ask is looked up by key here because no field holds it.
                        findPreference("before_record_ask").setEnabled(true);
                    } else {
                        recordingModePreference.setSummary(R.string.recording_automatically_sum);
                        recordingModePreference.setTitle(R.string.recording_automatically);
                        recordingModePreference.setValue("mode_auto");
                        prefs.edit().putString("recording_mode", "mode_auto").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
                        delayInPreference.setEnabled(true);
                        delayOutPreference.setEnabled(true);
                        findPreference("before_record_ask").setEnabled(false);
                    }
                }
            } else if (requestCode == Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW_AFTER) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(context)) {
                        afterRecordPreference.setSummary(R.string.ask_before_saving_record);
                        afterRecordPreference.setValue("after_record_ask");
                        prefs.edit().putString("after_record", "after_record_ask").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                        afterRecDurationPreference.setEnabled(false);
                        afterRecSizePreference.setEnabled(false);
                    } else {
                        afterRecordPreference.setSummary(R.string.save_records_automatically);
                        afterRecordPreference.setValue("after_record_auto");
                        prefs.edit().putString("after_record", "after_record_auto").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
                        afterRecDurationPreference.setEnabled(true);
                        afterRecSizePreference.setEnabled(true);
                    }
                }
            }
        }

        /**
         * From API 23 on, overlay drawing needs a runtime grant. Without it, this opens the system
         * settings page for this package and defers the mode change to onActivityResult under
         * PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW. With the grant, or below API 23, manual mode is
         * applied at once, the flag is set and the delay entries are disabled. Any exception is
         * logged and leaves the mode as it was.
         */
        private void checkDrawOverlayPermission(Context context) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(context)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.getPackageName()));
                        startActivityForResult(intent, Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW);

                    } else {
                        recordingModePreference.setSummary(R.string.recording_manually_sum);
                        recordingModePreference.setTitle(R.string.recording_manually);
                        recordingModePreference.setValue("mode_manually");
                        prefs.edit().putString("recording_mode", "mode_manually").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                        delayInPreference.setEnabled(false);
                        delayOutPreference.setEnabled(false);
                    }
                } else {
                    recordingModePreference.setSummary(R.string.recording_manually_sum);
                    recordingModePreference.setTitle(R.string.recording_manually);
                    recordingModePreference.setValue("mode_manually");
                    prefs.edit().putString("recording_mode", "mode_manually").apply();
                    prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                    delayInPreference.setEnabled(false);
                    delayOutPreference.setEnabled(false);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        /**
         * Same flow as checkDrawOverlayPermission, but for the after_record list under
         * PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW_AFTER. It disables the two auto-delete entries
         * instead of the delay entries.
         */
        private void checkDrawOverlayPermission_after(Context context) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(context)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.getPackageName()));
                        startActivityForResult(intent, Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW_AFTER);

                    } else {
                        afterRecordPreference.setSummary(R.string.ask_before_saving_record);
                        afterRecordPreference.setValue("after_record_ask");
                        prefs.edit().putString("after_record", "after_record_ask").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                        afterRecDurationPreference.setEnabled(false);
                        afterRecSizePreference.setEnabled(false);
                    }
                } else {
                    afterRecordPreference.setSummary(R.string.ask_before_saving_record);
                    afterRecordPreference.setValue("after_record_ask");
                    prefs.edit().putString("after_record", "after_record_ask").apply();
                    prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                    afterRecDurationPreference.setEnabled(false);
                    afterRecSizePreference.setEnabled(false);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        private void setDefaultValues() {
            // All keys go into this one editor and are written together by the single apply at the
            // end. The editor leaves switch_recording, the outgoing, incoming and exceptions
            // flags, enable_filter_all_contacts_in_filter, recorder_audiosource and
            // recorder_format untouched.
            SharedPreferences.Editor editor = prefs.edit();

            //Режим записи
            editor.putString("recording_mode", "mode_auto");
            editor.putBoolean("before_record_ask", false);

            //Фильтр контактов
            editor.putBoolean("switch_filter", false);

            //Задержка начала и окончания записи
            editor.putInt("recorder_delay_in", 0);
            editor.putInt("recorder_delay_out", 0);

            //не поддерживаемое устройство
            DeviceProfile.setDefaultProfile(prefs);
            // DeviceProfile.setDefaultProfile receives the preferences themselves, not this
            // editor, so it runs outside the batch that apply commits. Clearing
            // unsupported_full_device_settings makes the unsupported_device box come up unchecked
            // after refreshAll.
            editor.putBoolean("unsupported_full_device", false);
            editor.putBoolean("unsupported_full_device_settings", false);

            //Высокое качество записи
            editor.putBoolean("audio_high_quality", false);

            //Увеличивать громкость во время записи
            editor.putBoolean("increase_volume_during_call", true);

            //переключать громкую связь во время каждого вызова
            editor.putBoolean("rec_switch_speakerphone", false);

            //После окончания записи
            editor.putString("after_record", "after_record_auto");

            //После окончания записи
            editor.putInt("after_rec_duration", 0);
            editor.putInt("after_rec_size", 0);

            //Включить запись когда телефон звонит
            editor.putBoolean("rec_when_ringing", true);

            editor.apply();
        }

        /**
         * Maps an audio-source constant to its summary, checking the constants in order. For
         * example, i equal to Constants.AudioSource.MIC gives source_mic. Any value matching none
         * of the seven known constants gets source_default.
         */
        private void setSummaryAudioSource(ListPreference audioSrcPreference, int i) {
            if (i == Constants.AudioSource.MIC) {
                audioSrcPreference.setSummary(R.string.source_mic);
            } else if (i == Constants.AudioSource.VOICE_CALL) {
                audioSrcPreference.setSummary(R.string.source_voice_call);
            } else if (i == Constants.AudioSource.VOICE_COMMUNICATION) {
                audioSrcPreference.setSummary(R.string.source_communication);
            } else if (i == Constants.AudioSource.VOICE_DOWNLINK) {
                audioSrcPreference.setSummary(R.string.source_downlink);
            } else if (i == Constants.AudioSource.VOICE_UPLINK) {
                audioSrcPreference.setSummary(R.string.source_uplink);
            } else if (i == Constants.AudioSource.VOICE_RECOGNITION) {
                audioSrcPreference.setSummary(R.string.source_recognition);
            } else if (i == Constants.AudioSource.CAMCODER) {
                audioSrcPreference.setSummary(R.string.source_camcoder);
            } else {
                audioSrcPreference.setSummary(R.string.source_default);
            }
            // The list value is set even for unknown constants, so the selection always follows i.
            audioSrcPreference.setValue(String.valueOf(i));
        }

        /**
         * Matches the format text ignoring case, so "AMR" shows rf_amr. Unknown text falls back to
         * the 3gp summary.
         */
        private void setSummaryRecFormat(ListPreference recFormatPreference, String source) {
            if (source.equalsIgnoreCase("3gp")) {
                recFormatPreference.setSummary(R.string.rf_3gp);
            } else if (source.equalsIgnoreCase("mp4")) {
                recFormatPreference.setSummary(R.string.rf_mp4);
            } else if (source.equalsIgnoreCase("amr")) {
                recFormatPreference.setSummary(R.string.rf_amr);
            } else if (source.equalsIgnoreCase("wav")) {
                recFormatPreference.setSummary(R.string.rf_wav);
            } else if (source.equalsIgnoreCase("def")) {
                recFormatPreference.setSummary(R.string.rf_default);
            } else {
                recFormatPreference.setSummary(R.string.rf_3gp);
            }
            // The given text becomes the list value unchanged, so an unknown format keeps its own
            // text as the value while showing the 3gp summary.
            recFormatPreference.setValue(String.valueOf(source));
        }

    }

    /**
     * Runs only for unpaid users. It shows the ad area and a full-version link, then adds and
     * loads a banner. Every step is inside one try block, so a missing view or an SDK error is
     * logged and the screen simply has no ad.
     */
    private void advertisement(Context context) {
        if (!Utility.isPaid(context)) {
            Logger.d("DEB_ not paid");
            try {
                RelativeLayout mLayout = findViewById(R.id.ad_layout_settingsactivity);
                mLayout.setVisibility(View.VISIBLE);
                final TextView full = findViewById(R.id.full_version_set);
                full.setVisibility(View.VISIBLE);
                full.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {
                            // Opens the store page through a market: link with
                            // FLAG_ACTIVITY_NEW_TASK. If no app handles that link, startActivity
                            // throws and the user gets the network-unavailable toast instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("market://details?id=ru.zenvotia.callrecorderlicense"));
                            startActivity(intent);
                        } catch (Exception e) {
                            Logger.e(e.getMessage());
                            try {
                                Toast.makeText(context, R.string.network_is_not_available, Toast.LENGTH_LONG).show();
                            } catch (Exception e2) {
                                Logger.e(e2.getMessage());
                            }
                        }
                    }
                });

                // The ads SDK is initialised with the app id right before the banner is built with
                // its own unit id and SMART_BANNER size, so the banner width follows the screen.
                MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
                AdView mAdView = new AdView(context);
                mAdView.setAdSize(AdSize.SMART_BANNER);
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Logger.d("DEB_ onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Logger.d("DEB_ onAdFailedToLoad");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.d("DEB_ onAdLeftApplication");
                    }

                    @Override
                    public void onAdLoaded() {
                        // The full-version link stays visible until a banner actually loads and is
                        // then hidden. After a failed load, only a log line is written and the
                        // link remains.
                        full.setVisibility(View.GONE);
                        Logger.d("DEB_ onAdLoaded");
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.d("DEB_ onAdOpened");
                    }
                });
                // The banner is added to the layout before loadAd, so it fills its place as soon
                // as content arrives.
                mLayout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);

            } catch (Exception e) {
                Logger.e("DEB_" + e.getMessage());
            }
        }
    }

}
