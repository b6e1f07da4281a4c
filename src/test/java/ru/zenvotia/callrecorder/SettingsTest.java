/*
 * Drives the settings screens under Robolectric the way a user would and checks what each action
 * leaves in the user_prefs and main_prefs files. open() starts SettingsActivity on a single
 * fragment and keeps its controller in the static settings field, which later steps pause, resume
 * or send results to, so open() must run before them. tap() clicks a preference and, for a list,
 * picks an entry in the dialog it shows; startNextActivity() builds any activity the click asked
 * Android to start, and idle() drains the main looper after each step so posted work is done
 * before anything is asserted. Helpers that read the started-activity or started-service queues
 * consume them, so every read sees only intents not yet taken.
 */
package ru.zenvotia.callrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.util.Arrays;

import ru.zenvotia.callrecorder.clouds.AutoEmailActivity;
import ru.zenvotia.callrecorder.clouds.CloudDropboxActivity;
import ru.zenvotia.callrecorder.clouds.CloudFTPActivity;
import ru.zenvotia.callrecorder.clouds.CloudGoogleDriveActivity;
import ru.zenvotia.callrecorder.clouds.CloudOneDriveActivity;
import ru.zenvotia.callrecorder.clouds.GmailAutoEmailActivity;
import ru.zenvotia.callrecorder.dialogs.PasswordDialogActivity;
import ru.zenvotia.callrecorder.recorder.RecordService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens as the drawer opens them: SettingsActivity on one fragment, no headers.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The settings screen open() started last. */
    static ActivityController<SettingsActivity> settings;

    /**
     * The Robolectric application, fetched fresh in setUp for each test.
     */
    Application app;
    /**
     * The user_prefs file most assertions read; mode 0 is Context.MODE_PRIVATE.
     */
    SharedPreferences userPrefs;

    /**
     * Runs before every test; Host.newProcess is called before Host.bindServices, and each test
     * then opens its own screens.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        userPrefs = app.getSharedPreferences("user_prefs", 0);
        Host.newProcess();
        Host.bindServices();
    }

    /** Opens SettingsActivity with the extras MainActivity's drawer gives and returns the fragment shown. */
    static PreferenceFragment open(Class<?> fragment) {
        // EXTRA_SHOW_FRAGMENT names the fragment class to show, and EXTRA_NO_HEADERS true makes
        // PreferenceActivity show only that fragment, with no header list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        // setup() takes the activity through create, start, postCreate, resume and visible; the
        // controller is kept in the static field so a test can later pause and resume this screen
        // or deliver results to it.
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Drained here so work the screen posts while resuming is done before its fragment is
        // read.
        idle();
        // With no headers the manager holds the one fragment shown, so index 0 is it; an empty
        // list would throw IndexOutOfBoundsException rather than return null.
        return (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
    }

    static void idle() {
        // Runs the tasks due on the main looper, so dialogs, posted writes and started activities
        // exist before the caller looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the row; a list opens its dialog, where the entry with the value is tapped. */
    static void tap(PreferenceFragment fragment, String key, String value) {
        Preference preference = fragment.findPreference(key);
        // The android.preference click path, which runs the preference's own click handling (a
        // switch toggles, a list shows its dialog, a plain row runs its listener).
        preference.performClick(fragment.getPreferenceScreen());
        idle();
        if (value != null) {
            // A list dialog shows its entries in the same order as getEntryValues, so the value's
            // position there is the row to click; if "mp3" were at position 1 the dialog's item 1
            // is clicked. A value not in the list gives -1, and a key that is not a ListPreference
            // throws ClassCastException.
            int index = Arrays.asList(((ListPreference) preference).getEntryValues()).indexOf(value);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(index);
            idle();
        }
    }

    /**
     * Each row is tapped once from a fresh user_prefs, so a switch row expecting false means its
     * default is on and one tap turns it off. audio_source is chosen as the string "2" but
     * expected as the Integer 2, because getAll returns values with the type they were stored
     * with.
     */
    @Test
    public void eachSwitchAndListWritesTheKeyTheRecorderReads() {
        // The filter switch is taken only with filters, or with all contacts as the filter.
        userPrefs.edit().putBoolean("enable_filter_all_contacts_in_filter", true).commit();
        // Manual mode and asking after a record need the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        // preference key, the entry chosen (null: a tap), then the user_prefs keys and values.
        Object[][] record = {
                {"switch_recording", null, "switch_recording", false},
                {"switch_recording_outgoing", null, "switch_recording_outgoing", false},
                {"switch_recording_incoming", null, "switch_recording_incoming", false},
                {"rec_when_ringing", null, "rec_when_ringing", false},
                {"switch_filter_", null, "switch_filter", true},
                {"unsupported_device", null, "unsupported_full_device_settings", true},
                {"rec_high_quality", null, "audio_high_quality", true},
                {"rec_increase_volume", null, "increase_volume_during_call", false},
                {"rec_switch_speakerphone", null, "rec_switch_speakerphone", true},
                {"skip_silence_", null, "skip_silence", true, "recorder_format", "wav"},
                {"rec_format", "mp3", "recorder_format", "mp3", "skip_silence", false},
                {"audio_source", "2", "recorder_audiosource", 2},
                {"recording_mode", "mode_manually", "recording_mode", "mode_manually"},
                {"before_record_ask", null, "before_record_ask", true},
                {"after_record", "after_record_ask", "after_record", "after_record_ask"},
        };
        // The general screen's notification-bar switches and the is_nomedia switch, each expected
        // off after one tap.
        Object[][] general = {
                {"switch_application_in_notification_bar", null, "icon_application_in_notifications_bar", false},
                {"switch_recording_call_in_notification_bar", null, "icon_recording_call_in_notifications_bar", false},
                {"switch_recorded_call_in_notification_bar", null, "icon_recorded_call_in_notifications_bar", false},
                {"recording_is_nomedia", null, "is_nomedia", false},
        };
        // Rows run in array order, so later rows see earlier writes: skip_silence_ is turned on
        // while the format is wav, then choosing mp3 is expected to leave skip_silence false. The
        // second open() replaces the static settings controller.
        check(open(SettingsActivity.Prefs2Fragment.class), record);
        check(open(SettingsActivity.Prefs1Fragment.class), general);
    }

    @Test
    public void folderChosenInTheFolderDialogBecomesRecordingFolder() {
        // With external storage reported as mounted, the folder dialog has a storage root to work
        // in.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceFragment general = open(SettingsActivity.Prefs1Fragment.class);
        // A plain row, not a list, so no entry is chosen; the click shows the path dialog.
        tap(general, "recording_folder", null);
        AlertDialog pathDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The view with the app's button1 id in the path dialog opens the folder chooser, a
        // support-library dialog found through ShadowDialog.
        pathDialog.findViewById(R.id.button1).performClick();
        idle();
        // The chooser: New folder, its name, OK; then OK on the chooser and on the path dialog.
        android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        chooser.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        android.support.v7.app.AlertDialog name = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(name.getWindow().getDecorView(), EditText.class)).setText("Calls");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The chooser is confirmed before the path dialog; confirming the path dialog first would
        // write the folder from before the choice.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pathDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The new folder is expected directly under the external storage root, created on disk,
        // and stored in user_prefs as its absolute path.
        File chosen = new File(Environment.getExternalStorageDirectory(), "Calls");
        assertTrue(chosen.isDirectory());
        assertEquals(chosen.getAbsolutePath(), userPrefs.getString("recording_folder", null));
    }

    @Test
    public void seekBarDialogsStoreTheirValue() {
        PreferenceFragment record = open(SettingsActivity.Prefs2Fragment.class);
        // preference key, user_prefs key, the value set on the bar
        Object[][] rows = {
                {"rec_delay_in", "recorder_delay_in", 7},
                {"rec_delay_out", "recorder_delay_out", 12},
                {"after_rec_duration", "after_rec_duration", 45},
                {"after_rec_size", "after_rec_size", 250000},
        };
        // Each row opens its own dialog screen: the tap asks Android to start an activity, which
        // startNextActivity builds before its dialog can be found.
        for (Object[] row : rows) {
            tap(record, (String) row[0], null);
            Activity dialogActivity = startNextActivity();
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((SeekBar) dialog.findViewById(R.id.seekBar_dialog)).setProgress((Integer) row[2]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // The value is read through getAll, so it must be stored as an Integer equal to the
            // bar's progress.
            assertEquals((String) row[0], row[2], userPrefs.getAll().get(row[1]));
            // Confirming the dialog finishes the activity that hosts it.
            assertTrue(dialogActivity.isFinishing());
        }
    }

    @Test
    public void autoDeleteStoresTheDaysOnceConfirmed() {
        PreferenceFragment record = open(SettingsActivity.Prefs2Fragment.class);
        tap(record, "auto_delete", null);
        startNextActivity();
        android.support.v7.app.AlertDialog picker = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Typed into the picker's field, taken when the field loses focus.
        EditText days = (EditText) find(picker.findViewById(R.id.picker_dialog), EditText.class);
        // The field takes its text only when focus leaves it, so it gains focus, is set, then
        // loses focus; setting the text alone would leave the picker's old value.
        days.requestFocus();
        days.setText("30");
        days.clearFocus();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the picker's OK nothing is stored yet: a confirmation dialog comes first.
        assertEquals(0, userPrefs.getInt("auto_delete_record", 0));
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the confirmation's OK writes the 30 days.
        assertEquals(30, userPrefs.getInt("auto_delete_record", 0));
    }

    @Test
    public void aPasswordSetInSettingsIsAskedAtTheNextStart() {
        // A first start of MainActivity with no password set must not ask for one; startedActivity
        // empties the started-activity queue, so later reads see only new starts.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(null, startedActivity(PasswordDialogActivity.class));

        PreferenceFragment general = open(SettingsActivity.Prefs1Fragment.class);
        tap(general, "passprotect", null);
        // The passprotect tap starts the password screen, which startNextActivity builds so its
        // dialog can be filled.
        Activity set = startNextActivity();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_dialog_password)).setText("2468");
        ((EditText) dialog.findViewById(R.id.password_dialog_confirm)).setText("2468");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(set.isFinishing());
        assertTrue(userPrefs.getBoolean("switch_passprotection", false));
        // Back on the settings screen the switch shows protection on.
        settings.pause().resume();
        assertTrue(((SwitchPreference) general.findPreference("passprotect")).isChecked());

        // The first MainActivity is torn down so the next one is a new start that checks the
        // password.
        main.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // The start that asks for the password carries check set to true.
        Intent ask = startedActivity(PasswordDialogActivity.class);
        assertTrue(ask.getBooleanExtra("check", false));
        Activity check = Robolectric.buildActivity(PasswordDialogActivity.class, ask).setup().get();
        idle();
        dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText password = (EditText) dialog.findViewById(R.id.password_dialog_password);
        // A wrong password leaves the check screen open; the same EditText is reused because the
        // dialog stays up.
        password.setText("1357");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(check.isFinishing());
        password.setText("2468");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(check.isFinishing());
        // A correct password finishes the screen and records in main_prefs that the check was
        // passed.
        assertTrue(app.getSharedPreferences("main_prefs", 0).getBoolean("switch_passprotection_passed", false));
    }

    @Test
    public void encryptionUnpaidShowsThePayDialogAndStaysOff() {
        PreferenceFragment general = open(SettingsActivity.Prefs1Fragment.class);
        SwitchPreference encrypt = (SwitchPreference) general.findPreference("encrypt_audio_files");
        tap(general, "encrypt_audio_files", null);
        // Unpaid, the tap shows the full-version dialog, identified by its title.
        assertEquals(app.getString(R.string.full_version_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(encrypt.isChecked());
        assertFalse(userPrefs.contains("encrypt_audio_files_yeah"));

        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("paid_version", true).commit();
        // The last dialog is cleared so the null check below cannot pick up the dialog from the
        // unpaid tap.
        ShadowAlertDialog.reset();
        tap(general, "encrypt_audio_files", null);
        // Paid, the switch turns on with no dialog and the choice is stored under
        // encrypt_audio_files_yeah.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(encrypt.isChecked());
        assertTrue(userPrefs.getBoolean("encrypt_audio_files_yeah", false));
    }

    @Test
    public void cloudEntriesOpenTheirScreenOnlyWhenPaid() {
        Object[][] entries = {
                {"google_drive", CloudGoogleDriveActivity.class},
                {"dropbox_drive", CloudDropboxActivity.class},
                {"onedrive_drive", CloudOneDriveActivity.class},
                {"ftp_drive", CloudFTPActivity.class},
                {"gmail_auto_email_drive", GmailAutoEmailActivity.class},
                {"auto_email_drive", AutoEmailActivity.class},
        };
        // Runs unpaid first, then paid, building a new cloud settings screen each pass so it reads
        // the paid flag just written.
        for (boolean paid : new boolean[]{false, true}) {
            app.getSharedPreferences("main_prefs", 0).edit().putBoolean("paid_version", paid).commit();
            SettingsActivityCloud cloud = Robolectric.buildActivity(SettingsActivityCloud.class).setup().get();
            idle();
            // This screen hosts its fragment in R.id.content, not as the first fragment of a
            // header list.
            PreferenceFragment fragment = (PreferenceFragment) cloud.getFragmentManager().findFragmentById(R.id.content);
            for (Object[] entry : entries) {
                // Cleared for each entry, so the dialog asserted belongs to that entry's tap.
                ShadowAlertDialog.reset();
                tap(fragment, (String) entry[0], null);
                // Takes the intent the tap started, if any; unpaid, nothing must be started and
                // the full-version dialog shows instead.
                Intent started = shadowOf(app).getNextStartedActivity();
                if (paid) {
                    assertEquals((String) entry[0], ((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
                    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
                } else {
                    assertEquals((String) entry[0], null, started);
                    assertEquals(app.getString(R.string.full_version_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
                }
            }
            // The size limit the uploaders read is a paid setting too.
            tap(fragment, "cloud_file_size_limit", "5");
            assertEquals(paid ? "5" : null, userPrefs.getString("cloud_file_size_limit", null));
        }
    }

    @Test
    public void headersOpenTheirScreens() {
        // For each header, the class it showed: a fragment class or the class of the activity it
        // started.
        String[] opened = new String[3];
        // A new header screen per header, so each click starts from the three-row list.
        for (int i = 0; i < 3; i++) {
            // As the options menu opens it: the headers.
            SettingsActivity headers = Robolectric.buildActivity(SettingsActivity.class,
                    new Intent(app, SettingsActivity.class)).setup().get();
            idle();
            ListView list = headers.getListView();
            assertEquals(3, list.getAdapter().getCount());
            // Clicks row i with id i; no row view is passed.
            list.performItemClick(null, i, i);
            idle();
            // A settings header shows its fragment in place; the cloud header starts its screen.
            Intent started = shadowOf(app).getNextStartedActivity();
            opened[i] = started != null ? started.getComponent().getClassName()
                    : headers.getFragmentManager().getFragments().get(0).getClass().getName();
        }
        assertArrayEquals(new String[]{
                SettingsActivity.Prefs1Fragment.class.getName(),
                SettingsActivity.Prefs2Fragment.class.getName(),
                SettingsActivityCloud.class.getName()}, opened);
    }

    @Test
    public void choosingMp3MakesTheNextRecordingAnMp3() throws Exception {
        // Recording writes under the external storage root, so storage must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Phone.hearTone();
        // The format is chosen before the call so the recording started below already uses it.
        tap(open(SettingsActivity.Prefs2Fragment.class), "rec_format", "mp3");

        Phone.state(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        // startedService picks the last RecordService start the call caused; startCommand(0, 1)
        // delivers it with flags 0 and start id 1.
        ServiceController<RecordService> recording = Robolectric.buildService(RecordService.class,
                startedService(RecordService.class)).create().startCommand(0, 1);
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.application_folder));
        File[] files = null;
        // Polls up to 100 times at 100 ms, about ten seconds, until a file named rec... exists and
        // is non-empty. listFiles returns null while the folder does not exist, which keeps the
        // loop going.
        for (int i = 0; i < 100 && (files == null || files.length == 0 || files[0].length() == 0); i++) {
            Thread.sleep(100);
            files = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith("rec");
                }
            });
        }
        // Exactly one recording is expected in the app folder.
        assertEquals(1, files.length);
        File record = files[0];
        // Registers the file with ShadowMediaPlayer as 1000 ms long with no preparation delay, so
        // a MediaPlayer given this path can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Off-hook then idle ends the call; the app must then stop RecordService.
        Phone.state(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        Phone.state(TelephonyManager.EXTRA_STATE_IDLE, "5551234");
        assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The service is destroyed so the recording is finished before the file is checked.
        recording.destroy();

        assertTrue(record.getName(), record.getName().endsWith(".mp3"));
        // Only the first two bytes are needed to test for a frame header.
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(record)) {
            assertEquals(2, in.read(head));
        }
        // An MPEG audio frame begins with eleven set bits.
        assertTrue((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
    }

    /** The last start of a service of this class the app asked for. */
    static Intent startedService(Class<?> type) {
        // The last matching start found; every earlier start, of any class, is consumed on the
        // way.
        Intent found = null;
        Intent intent;
        // Drains the whole started-service queue, keeping the last intent for the class; if none
        // matches, the assertion below fails the test.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        assertNotNull(type.getName() + " not started", found);
        return found;
    }

    @Test
    public void manualModeAndAskingAfterARecordWaitForTheOverlayPermission() {
        // Both lists are on the record screen, so it is opened once for both rows.
        PreferenceFragment record = open(SettingsActivity.Prefs2Fragment.class);
        // list key, the entry that needs the overlay, and the user_prefs key
        String[][] rows = {
                {"recording_mode", "mode_manually", "recording_mode"},
                {"after_record", "after_record_ask", "after_record"},
        };
        for (String[] row : rows) {
            // Denied first, so choosing the entry must not store it and must send the user to the
            // system overlay screen.
            ShadowSettings.setCanDrawOverlays(false);
            tap(record, row[0], row[1]);
            assertEquals(row[0], null, userPrefs.getString(row[2], null));
            Intent asked = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
            // The user allows it in the system screen and comes back.
            ShadowSettings.setCanDrawOverlays(true);
            // The result comes back as cancelled, yet the value is expected to be stored, so the
            // screen decides by the permission check and not by the result code.
            shadowOf(settings.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
            idle();
            assertEquals(row[0], row[1], userPrefs.getString(row[2], null));
            // Granting also records the permission in user_prefs.
            assertTrue(userPrefs.getBoolean("granted_perm_system_alert_window", false));
        }
    }

    @Test
    public void resetPutsTheRecordSettingsBack() {
        // Non-default values, so the reset below has something to put back.
        userPrefs.edit().putBoolean("audio_high_quality", true).putString("recording_mode", "mode_manually")
                .putInt("after_rec_size", 5000).putString("recorder_format", "wav").commit();
        PreferenceFragment record = open(SettingsActivity.Prefs2Fragment.class);
        tap(record, "reset_record_settings", null);
        // The reset row asks for confirmation; OK runs it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Defaults after reset: high quality off, automatic mode, size limit 0 and mp3.
        assertFalse(userPrefs.getBoolean("audio_high_quality", true));
        assertEquals("mode_auto", userPrefs.getString("recording_mode", null));
        assertEquals(0, userPrefs.getInt("after_rec_size", -1));
        assertEquals("mp3", userPrefs.getString("recorder_format", null));
        // The screen is built again and shows them.
        PreferenceFragment rebuilt = (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
        assertFalse(((SwitchPreference) rebuilt.findPreference("rec_high_quality")).isChecked());
    }

    @Test
    public void resetOnTheRecordingSettingsScreenUnchecksTheUnsupportedDevice() {
        userPrefs.edit().putBoolean("unsupported_full_device_settings", true).commit();
        // This screen uses a support PreferenceFragmentCompat in R.id.content, with support
        // CheckBoxPreference rows.
        SettingsActivityRecord screen = Robolectric.buildActivity(SettingsActivityRecord.class).setup().get();
        idle();
        PreferenceFragmentCompat record = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(((CheckBoxPreference) record.findPreference("unsupported_device")).isChecked());
        // The support preference's own performClick, with no screen argument.
        record.findPreference("reset_record_settings").performClick();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(userPrefs.getBoolean("unsupported_full_device_settings", true));
        // The screen is built again and shows it.
        PreferenceFragmentCompat rebuilt = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.content);
        assertFalse(((CheckBoxPreference) rebuilt.findPreference("unsupported_device")).isChecked());
    }

    @Test
    public void backOnASettingsDialogClosesItsScreen() {
        PreferenceFragment record = open(SettingsActivity.Prefs2Fragment.class);
        // Each of these rows opens its dialog in a screen of its own.
        for (String key : new String[]{"after_rec_duration", "after_rec_size", "rec_delay_in", "rec_delay_out", "auto_delete"}) {
            tap(record, key, null);
            Activity dialogActivity = startNextActivity();
            // Back on the dialog must finish the screen that hosts it, not just close the dialog.
            ShadowDialog.getLatestDialog().onBackPressed();
            idle();
            assertTrue(key, dialogActivity.isFinishing());
        }
    }

    @Test
    public void encryptionKeyIsShownAndCopied() {
        // The key the screen shows is the salt in main_prefs.
        app.getSharedPreferences("main_prefs", 0).edit().putString("random_salt_audio_file", "k3y").commit();
        PreferenceFragment general = open(SettingsActivity.Prefs1Fragment.class);
        tap(general, "encrypt_key", null);
        // The negative button of the key dialog copies the key to the clipboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item must hold the stored key as text.
        assertEquals("k3y", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** The last start of an activity of this class the app asked for, or null. */
    static Intent startedActivity(Class<? extends Activity> type) {
        // The last match, or null if the queue holds none.
        Intent found = null;
        Intent intent;
        // Drains the started-activity queue; intents with no component, such as the system overlay
        // screen, are skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Creates the activity the app last asked to start, as Android would. */
    static Activity startNextActivity() {
        // Takes one intent from the started-activity queue; a null intent here would throw
        // NullPointerException.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Built and taken to resumed as Android would, then the looper is drained so its
            // dialog is showing.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A missing class fails the test with the cause attached.
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first search that returns the first view of the type, the given view included, or null
     * if none is found.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Checks the rows in order on one fragment.
     */
    private void check(PreferenceFragment fragment, Object[][] rows) {
        for (Object[] row : rows) {
            tap(fragment, (String) row[0], (String) row[1]);
            // Values after the first two come in key and value pairs, so every row must have an
            // even length.
            for (int i = 2; i < row.length; i += 2) {
                // Compared through getAll, so the stored type must match too: Boolean false
                // differs from the string "false".
                assertEquals(row[0] + " -> " + row[i], row[i + 1], userPrefs.getAll().get(row[i]));
            }
        }
    }
}
