/*
 * Shows the recording settings screen. The activity inflates its layout, places a preference
 * fragment in the content container once, and for unpaid installs adds a banner ad and a link to
 * the full version. The nested fragment loads the preference rows from XML, reads and writes the
 * "user_prefs" shared preferences, and binds to the recorder service between onStart and onStop.
 * Each onResume rewrites the delay and auto-delete summaries from stored values. Choosing manual
 * recording or asking after a record needs the draw-over-other-apps permission; when it is
 * missing, the system settings page opens and onActivityResult checks the permission again to
 * decide which mode is stored.
 */
package ru.zenvotia.callrecorder.can_delete;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;

import ru.zenvotia.callrecorder.CallRecorderService;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.ui.CustomCheckBoxPreference;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.DeviceProfile;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

/**
 * Deprecation warnings are silenced because the activity uses the framework PreferenceFragment and
 * preference classes from android.preference.
 */
@SuppressWarnings("deprecation")
public class SettingsActivityRecord extends Activity {

    /**
     * The fragment is added only when there is no saved state. After a rotation or process restore
     * the fragment manager re-creates it, and adding another would stack a second copy in the same
     * container.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsactivity_layout);
        setTitle(R.string.recording_settings);
        Utility.setActionBarBackgroundColor(getActionBar(), getApplicationContext());
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content, new PrefsFragment())
                    .commit();
        }
        // Runs after setContentView because it looks up the ad container and the full-version link
        // in the inflated layout.
        advertisement(getApplicationContext());
    }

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings_menu, menu);
        return true;
    }

    /**
     * Only the first back event is consumed. Holding the key produces repeats with a count above
     * zero, and those fall through to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            // Goes through moveToBack so the keyboard is hidden and the exit transition is
            // suppressed, the same path the action bar's up button takes.
            moveToBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true for every item, so any menu item counts as handled even though only the up
     * button acts. A failure while closing is logged rather than thrown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            try {
                moveToBack();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        return true;
    }

    /**
     * Inflates with a null parent, so the layout params on the XML root are not resolved against a
     * container. The finished View is then passed to the framework.
     */
    @Override
    public void setContentView(int layoutResID) {
        View contentView = getLayoutInflater().inflate(layoutResID, null);
        super.setContentView(contentView);
    }

    /**
     * Does nothing when the install is paid. Otherwise it shows the ad container and the
     * full-version link, then builds a smart-banner view and sends one request. Any failure, such
     * as a missing view id, is caught and logged, so the settings screen still opens without an
     * ad.
     */
    private void advertisement(final Context context) {
        if (!Utility.isPaid(context)) {
            Logger.d("DEB_ not paid");

            try {
                final RelativeLayout adView_layout = (RelativeLayout) findViewById(R.id.ad_layout_settingsactivity);
                adView_layout.setVisibility(View.VISIBLE);

                final TextView full_version_set = (TextView) findViewById(R.id.full_version_set);
                full_version_set.setVisibility(View.VISIBLE);
                full_version_set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If no app can open the store link, startActivity throws and the user
                        // gets a toast instead. The toast call has its own guard, so a second
                        // failure is only logged.
                        try {
                            Intent intent1 = new Intent(Intent.ACTION_VIEW);
                            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent1.setData(Uri.parse("market://details?id=com.example.fullversion"));
                            startActivity(intent1);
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

                // Initialization has to happen before the banner is built and loaded.
                MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
                com.google.android.gms.ads.AdView adView = new com.google.android.gms.ads.AdView(context);
                adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Logger.d("DEB_ onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(int error) {
                        Logger.d("DEB_ onAdFailedToLoad");
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Logger.d("DEB_ onAdLeftApplication");
                    }

                    // Once a banner loads, the full-version link is hidden so the two never share
                    // the ad area. If loading fails, the link stays visible.
                    @Override
                    public void onAdLoaded() {
                        full_version_set.setVisibility(View.GONE);
                        Logger.d("DEB_ onAdLoaded");
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.d("DEB_ onAdOpened");
                    }
                });
                // The banner is attached to the container before loadAd, so the loaded ad has
                // somewhere to render.
                adView_layout.addView(adView);

                com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                adView.loadAd(adRequest);

            } catch (Exception e) {
                Logger.e("DEB_" + e.getMessage());
            }
        }
    }

    /**
     * Replaces the current fragment with a new instance. That rebuilds every row and runs the
     * fragment's onCreate and onResume summary updates again.
     */
    private void refreshAll() {
        getFragmentManager().beginTransaction()
                .replace(R.id.content, new PrefsFragment())
                .commit();
    }

    /**
     * The keyboard is hidden first, while the window still has focus. overridePendingTransition(0,
     * 0) right after onBackPressed drops the exit animation.
     */
    private void moveToBack() {
        Utility.hideKeyboard(this);
        onBackPressed();
        overridePendingTransition(0, 0);
    }

    /**
     * Keeps references to the rows it rewrites, looked up once in onCreate. The update methods
     * assume those lookups succeeded; only the exceptions checkbox is null-checked.
     */
    public static class PrefsFragment extends PreferenceFragment {

        ListPreference recordingModePref;
        ListPreference afterRecordPref;

        Preference delayInPref;
        Preference delayOutPref;
        Preference afterRecDurationPref;
        Preference afterRecSizePref;

        /**
         * Private store named "user_prefs". Every value this fragment writes goes into this store.
         */
        SharedPreferences prefs;


        CustomCheckBoxPreference checkExceptionPref;

        /**
         * Application context, so it stays valid after the activity is destroyed. It is used for
         * resources, the service intent and the permission checks.
         */
        Context context;

        private boolean permissionToRecordAccepted = false;

        CallRecorderService recorderService;
        /**
         * Becomes true once bindService succeeds in onStart. It guards unbindService, which throws
         * for a connection that is not registered.
         */
        boolean serviceBound;
        /**
         * Connecting sets serviceBound. Disconnecting clears only the service reference and leaves
         * the flag for onStop to reset.
         */
        ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                serviceBound = true;

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                recorderService = null;

            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The rows and the fields the summary updates use, taken before onStart and onResume.
            addPreferencesFromResource(R.xml.settings_record2);
            context = getActivity().getApplicationContext();
            prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            recordingModePref = (ListPreference) findPreference("recording_mode");
            afterRecordPref = (ListPreference) findPreference("after_record");
            delayInPref = findPreference("rec_delay_in");
            delayOutPref = findPreference("rec_delay_out");
            afterRecDurationPref = findPreference("after_rec_duration");
            afterRecSizePref = findPreference("after_rec_size");
            checkExceptionPref = (CustomCheckBoxPreference) findPreference("switch_recording_exceptions");
        }

        /**
         * BIND_AUTO_CREATE starts the service if it is not already running. The boolean that
         * bindService returns is kept so onStop unbinds only a connection that was actually
         * registered.
         */
        @Override
        public void onStart() {
            super.onStart();
            Intent intent = new Intent(context, CallRecorderService.class);
            serviceBound = getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onStop() {
            super.onStop();

            // The flag is cleared after unbinding, so a later onStop without a new onStart does
            // not unbind a second time.
            if (serviceBound) {
                getActivity().unbindService(connection);
                serviceBound = false;
            }

        }

        /**
         * Passing null makes each update read its stored integer, so the summaries show values
         * that changed while the screen was paused.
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

        /**
         * Matching ignores case, so "MP4" selects the mp4 summary. An unrecognised value such as
         * "ogg" shows the 3gp summary but is stored unchanged. A null value throws at the first
         * comparison.
         */
        private void setSummaryRecFormat(ListPreference listPreference, String value){

            if (value.equalsIgnoreCase("3gp")) {
                listPreference.setSummary(R.string.rf_3gp);
            } else if (value.equalsIgnoreCase("mp4")) {
                listPreference.setSummary(R.string.rf_mp4);
            } else if (value.equalsIgnoreCase("amr")) {
                listPreference.setSummary(R.string.rf_amr);
            } else if (value.equalsIgnoreCase("wav")) {
                listPreference.setSummary(R.string.rf_wav);
            } else if (value.equalsIgnoreCase("def")) {
                listPreference.setSummary(R.string.rf_default);
            } else {
                listPreference.setSummary(R.string.rf_3gp);
            }
            listPreference.setValue(String.valueOf(value));
        }

        /**
         * Compares the value against the audio source constants in order, and a value that matches
         * none gets the default summary. The list value is set to the decimal text of the number,
         * so 1 becomes "1"; the row shows a selection only if that text is one of the list's entry
         * values.
         */
        private void setSummaryAudioSource(ListPreference listPreference, int value){
            if (value == Constants.AudioSource.MIC) {
                listPreference.setSummary(R.string.source_mic);
            } else if (value == Constants.AudioSource.VOICE_CALL) {
                listPreference.setSummary(R.string.source_voice_call);
            } else if (value == Constants.AudioSource.VOICE_COMMUNICATION) {
                listPreference.setSummary(R.string.source_communication);
            } else if (value == Constants.AudioSource.VOICE_DOWNLINK) {
                listPreference.setSummary(R.string.source_downlink);
            }
        else if (value == Constants.AudioSource.VOICE_UPLINK) {
            listPreference.setSummary(R.string.source_uplink);
        }
            else if (value == Constants.AudioSource.VOICE_RECOGNITION) {
            listPreference.setSummary(R.string.source_recognition);
            }
                else if (value == Constants.AudioSource.CAMCODER) {
                listPreference.setSummary(R.string.source_camcoder);
            }
            else{
                listPreference.setSummary(R.string.source_default);
            }
            listPreference.setValue(String.valueOf(value));
        }

        /**
         * On Android 6.0 and later, drawing over other apps needs a grant from the user. If it is
         * missing, the system settings page for this package opens, and the outcome arrives in
         * onActivityResult under the manual-mode request code. If the permission is already
         * granted, or the device is older, manual mode is stored immediately.
         */
        private void checkDrawOverlayPermission(Context context) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(context)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        startActivityForResult(intent, Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW);
                    }
                    else{
                        recordingModePref.setSummary(R.string.recording_manually_sum);
                        recordingModePref.setTitle(R.string.recording_manually);
                        recordingModePref.setValue("mode_manually");
                        // Two separate editors each apply one key. Both values are visible in
                        // memory at once, and each reaches disk asynchronously.
                        prefs.edit().putString("recording_mode", "mode_manually").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                        // The delay rows stay disabled while manual mode is stored.
                        // onActivityResult turns them back on when it falls back to automatic
                        // mode.
                        delayInPref.setEnabled(false);
                        delayOutPref.setEnabled(false);
                    }
                }
                else {
                    recordingModePref.setSummary(R.string.recording_manually_sum);
                    recordingModePref.setTitle(R.string.recording_manually);
                    recordingModePref.setValue("mode_manually");
                    prefs.edit().putString("recording_mode", "mode_manually").apply();
                    prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                    delayInPref.setEnabled(false);
                    delayOutPref.setEnabled(false);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

        }

        /**
         * Follows the same flow as checkDrawOverlayPermission, but for the after-record setting.
         * With the permission, records are set to ask before saving and the auto-delete duration
         * and size rows are disabled. Without it, the request uses the separate AFTER code so
         * onActivityResult can tell the two flows apart.
         */
        private void checkDrawOverlayPermission_after(Context context) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(context)) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                        startActivityForResult(intent, Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW_AFTER);
                    }
                    else{
                        afterRecordPref.setSummary(R.string.ask_before_saving_record);
                        afterRecordPref.setValue("after_record_ask");
                        prefs.edit().putString("after_record", "after_record_ask").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                        afterRecDurationPref.setEnabled(false);
                        afterRecSizePref.setEnabled(false);
                    }
                }
                else {
                    afterRecordPref.setSummary(R.string.ask_before_saving_record);
                    afterRecordPref.setValue("after_record_ask");
                    prefs.edit().putString("after_record", "after_record_ask").apply();
                    prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                    afterRecDurationPref.setEnabled(false);
                    afterRecSizePref.setEnabled(false);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }

        /**
         * Resets the listed keys in one editor that is applied at the end; keys not listed keep
         * their values. DeviceProfile receives prefs rather than this editor, so whatever it does
         * is not part of this batch.
         */
        private void setDefaultValues() {
            SharedPreferences.Editor e = prefs.edit();
            e.putString("recording_mode", "mode_auto");
            e.putBoolean("before_record_ask", false);
            e.putBoolean("switch_filter", false);
            e.putInt("recorder_delay_in", 0);
            e.putInt("recorder_delay_out", 0);
            DeviceProfile.setDefaultProfile(prefs);
            e.putBoolean("unsupported_full_device", false);
            e.putBoolean("unsupported_full_device_settings", false);
            e.putBoolean("audio_high_quality", false);
            e.putBoolean("increase_volume_during_call", true);
            e.putBoolean("rec_switch_speakerphone", false);
            e.putString("after_record", "after_record_auto");
            e.putInt("after_rec_duration", 0);
            e.putInt("after_rec_size", 0);
            e.putBoolean("rec_when_ringing", true);
            e.apply();
        }

        /**
         * When the key is missing, the checkbox shows as checked because the default read is true.
         */
        private void updateCheckException() {
            if(checkExceptionPref != null) {
                checkExceptionPref.setChecked(prefs.getBoolean("switch_recording_exceptions", true));
            }
        }

        /**
         * A null value means the stored seconds are read. "0" shows the disabled text. Any other
         * value replaces the literal "$2" in the template, so 30 produces the sentence with "30"
         * in that position. Only that exact placeholder is replaced.
         */
        private void updateAfterRecDuration(String value) {
            if (value == null) {
                value = String.valueOf(prefs.getInt("after_rec_duration", 0));
            }
            if (value.equalsIgnoreCase("0")) {
                afterRecDurationPref.setSummary(context.getResources().getString(R.string.disabled));
            }
            else{
                afterRecDurationPref.setSummary(context.getResources().getString(R.string.delete_records_shorter_than_sec).replace("$2", ""+value));
            }
        }

        /**
         * Follows the duration pattern, but FileUtils first turns the number into a human-readable
         * size before it replaces "$2". A value that is not a decimal integer makes
         * Integer.parseInt throw NumberFormatException.
         */
        private void updateAfterRecSize(String value) {
            if (value == null) {
                value = String.valueOf(prefs.getInt("after_rec_size", 0));
            }
            if (value.equalsIgnoreCase("0")) {
                afterRecSizePref.setSummary(context.getResources().getString(R.string.disabled));
            }
            else{
                value = FileUtils.getHumanSizeFromSize(Integer.parseInt(value));
                afterRecSizePref.setSummary(context.getResources().getString(R.string.delete_records_less_than_bytes).replace("$2", ""+value));
            }
        }

        /**
         * Delay summaries use "$1" as their placeholder, unlike the auto-delete summaries. A
         * stored 5 puts "5" into the template, and "0" shows the disabled text instead.
         */
        private void updateRecDelayIn(String value) {
            if (value == null) {
                value = String.valueOf(prefs.getInt("recorder_delay_in", 0));
            }
            if (value.equalsIgnoreCase("0")) {
                delayInPref.setSummary(context.getResources().getString(R.string.disabled));
            }
            else{
                delayInPref.setSummary(context.getResources().getString(R.string.delay_recording_in_summary).replace("$1", ""+value));
            }
        }

        private void updateRecDelayOut(String value) {
            if (value == null) {
                value = String.valueOf(prefs.getInt("recorder_delay_out", 0));
            }
            if (value.equalsIgnoreCase("0")) {
                delayOutPref.setSummary(context.getResources().getString(R.string.disabled));
            }
            else{
                delayOutPref.setSummary(context.getResources().getString(R.string.delay_recording_out_summary).replace("$1", ""+value));
            }
        }

        /**
         * The result code is ignored, and the permission is checked again because the grant itself
         * decides the outcome. If granted, the requested mode is stored and the dependent rows are
         * disabled. If denied, the automatic alternative is stored, the granted flag is set to
         * false and the rows are enabled again. Below Android 6.0 nothing happens here, and other
         * request codes are ignored.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if(requestCode == Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW) {
                // Check for permission again
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(context)) {
                        recordingModePref.setSummary(R.string.recording_manually_sum);
                        recordingModePref.setTitle(R.string.recording_manually);
                        recordingModePref.setValue("mode_manually");
                        prefs.edit().putString("recording_mode", "mode_manually").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                        delayInPref.setEnabled(false);
                        delayOutPref.setEnabled(false);
                    } else {
                        recordingModePref.setSummary(R.string.recording_automatically_sum);
                        recordingModePref.setTitle(R.string.recording_automatically);
                        recordingModePref.setValue("mode_auto");
                        prefs.edit().putString("recording_mode", "mode_auto").apply();
                        prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
                        delayInPref.setEnabled(true);
                        delayOutPref.setEnabled(true);
                    }
                }
            }
            else{
                if(requestCode == Constants.PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW_AFTER) {
                    // Check for permission again
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(context)) {
                            afterRecordPref.setSummary(R.string.ask_before_saving_record);
                            afterRecordPref.setValue("after_record_ask");
                            prefs.edit().putString("after_record", "after_record_ask").apply();
                            prefs.edit().putBoolean("granted_perm_system_alert_window", true).apply();
                            afterRecDurationPref.setEnabled(false);
                            afterRecSizePref.setEnabled(false);
                        } else {
                            afterRecordPref.setSummary(R.string.save_records_automatically);
                            afterRecordPref.setValue("after_record_auto");
                            prefs.edit().putString("after_record", "after_record_auto").apply();
                            prefs.edit().putBoolean("granted_perm_system_alert_window", false).apply();
                            afterRecDurationPref.setEnabled(true);
                            afterRecSizePref.setEnabled(true);
                        }
                    }
                }
            }
        }
    }
}
