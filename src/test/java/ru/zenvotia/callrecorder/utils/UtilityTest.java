/*
 * Tests Utility's helpers and the app paths that rely on them: licence state, the password prompt
 * at start, deferred FTP upload, contact names and number cleaning, cloud file names, the badge
 * count, password hashing and playback of encrypted records. Host.newProcess runs before and after
 * every test. start binds the app's services through Host, brings MainActivity up to resumed, and
 * idles the main looper so work it posted runs. startedActivity then looks through the activities
 * the activity started for the one a test expects.
 */
package ru.zenvotia.callrecorder.utils;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.zenvotia.callrecorder.Host;
import ru.zenvotia.callrecorder.MainActivity;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadService;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.dialogs.PasswordDialogActivity;
import ru.zenvotia.callrecorder.encryption.EncryptAudioFile;
import ru.zenvotia.callrecorder.encryption.Encryptor;
import ru.zenvotia.callrecorder.player.Player;
import ru.zenvotia.callrecorder.receivers.AlarmReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules Utility's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One method carries both annotations, so the same reset runs before and after each test.
     */
    @Before
    @After
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    private MainActivity start() throws Exception {
        Host.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The first activity started whose class or data is the one wanted. */
    private static Intent startedActivity(MainActivity activity, String wanted) {
        // Each call consumes started intents up to and including the match; it returns null once
        // the queue is empty.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (wanted.equals(intent.getDataString())
                    || (intent.getComponent() != null && wanted.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void licenceStaysInForce() throws Exception {
        android.content.SharedPreferences mainPrefs = app.getSharedPreferences("main_prefs", 0);
        // Setting paid_version directly must not count as paid once AlarmReceiver's licence check
        // has run.
        mainPrefs.edit().putBoolean("paid_version", true).commit();
        new AlarmReceiver().onReceive(app, new Intent("ru.zenvotia.callrecorder.checkLicence"));
        assertFalse(Utility.isPaid(app));

        mainPrefs.edit().putBoolean("paid_version", true).commit();
        // Starting MainActivity must also leave the app unpaid after the flag is set again.
        MainActivity activity = start();
        assertFalse(Utility.isPaid(app));

        LicenseActivity38985433 licence = Robolectric.buildActivity(LicenseActivity38985433.class,
                new Intent().putExtra("lic", "not-the-key")).create().get();
        assertFalse(Utility.isPaid(app));
        assertTrue(licence.isFinishing());

        // Unpaid, the Records tab's upload button offers the licence app's store page.
        activity.findViewById(R.id.uploadButton).performClick();
        // Confirming the dialog must open the licence app's store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(startedActivity(activity, "market://details?id=ru.zenvotia.callrecorderlicense"));
    }

    @Test
    public void passwordAskedAtStart() throws Exception {
        app.getSharedPreferences("user_prefs", 0).edit().putBoolean("switch_passprotection", true).commit();
        // Protection is on and not yet passed, so the start must ask for the password in check
        // mode.
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("switch_passprotection_passed", false).commit();
        Intent ask = startedActivity(start(), PasswordDialogActivity.class.getName());
        assertNotNull(ask);
        assertTrue(ask.getBooleanExtra("check", false));
    }

    @Test
    public void offlineUploadWaitsForTheNetwork() throws Exception {
        app.getSharedPreferences("user_prefs", 0).edit().putBoolean("cloud_ftp", true)
                .putString("cloud_ftp_server_address", "localhost").commit();
        File file = new File(app.getFilesDir(), "rec1.amr");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Utility.addRecord(app, "rec1", file.getPath(), "111", "1000", "00:01", "in", "3", "d");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, so the upload must wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Utility.uploadRecord(app, new ArrayList<>(Collections.singletonList(file.getPath())));
        // The path waits in the database, and no service is started while offline.
        assertEquals(Collections.singletonList(file.getPath()), DBRecordsManager.getDataSource(app).getAwaitingUpload());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast must start UploadService with the waiting path and then empty
        // the queue. getFilesDir is absolute, so getPath and getAbsolutePath agree.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(Collections.singletonList(file.getAbsolutePath()), upload.getStringArrayListExtra(UploadService.PARAM_LOCAL_PATHS));
        assertTrue(DBRecordsManager.getDataSource(app).getAwaitingUpload().isEmpty());
    }

    /** The phone's contacts: one, Ann, at 5550100. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if (uri.getLastPathSegment().equals("5550100")) cursor.addRow(new Object[]{"Ann"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void numbersAndNames() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        assertEquals("Ann", Utility.getContactName(app, "5550100"));
        // A number with no contact is returned unchanged, and null becomes "".
        assertEquals("5550199", Utility.getContactName(app, "5550199"));
        assertEquals("", Utility.getContactName(app, null));

        // The lists store a valid number as it is, and offer to clean any other.
        String typed = "+1 (555) 010-0199";
        // Spaces and parentheses make a number invalid; cleanNumber keeps only "+" and the digits,
        // and "*" and "#" are allowed in valid numbers.
        assertFalse(Utility.isValidPhoneNumber(typed));
        assertEquals("+15550100199", Utility.cleanNumber(typed));
        assertTrue(Utility.isValidPhoneNumber("+15550100199"));
        assertTrue(Utility.isValidPhoneNumber("*#06#"));
        assertEquals("", Utility.cleanNumber(null));
    }

    @Test
    public void cloudFileNameForEachChoice() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        android.content.SharedPreferences prefs = app.getSharedPreferences("user_prefs", 0);
        // expected[i] follows the order of cloud_file_name_value. The first choice keeps the
        // recording's own name; the others rebuild it from the number and time in that name, and
        // the last also prefixes the contact name found through the provider.
        String[] expected = {"rec250314093005cic5550100cd.amr", "5550100_2025-03-14_09-30-05.amr",
                "2025-03-14_09-30-05_5550100.amr", "Ann_5550100_2025-03-14_09-30-05.amr"};
        String[] choices = app.getResources().getStringArray(R.array.cloud_file_name_value);
        for (int i = 0; i < choices.length; i++) {
            prefs.edit().putString("cloud_file_name", choices[i]).commit();
            assertEquals(expected[i], Utility.getCloudFileName(app, prefs, "rec250314093005cic5550100cd.amr"));
        }
    }

    @Test
    public void badgeCountsNewRecords() {
        Utility.setBadge(app, 3);
        // A default of -1 makes sure the count was written, not just missing.
        assertEquals(3, app.getSharedPreferences("main_prefs", 0).getInt("number_of_call_records", -1));
        Utility.clearBadge(app);
        assertEquals(0, app.getSharedPreferences("main_prefs", 0).getInt("number_of_call_records", -1));
    }

    /** Two Cyrillic passwords that differ only in the last letter hash differently. */
    @Test
    public void wholeCyrillicPasswordIsHashed() {
        // If only part of the UTF-8 bytes were hashed, the two passwords would collide; they must
        // differ.
        assertFalse(Encryptor.getSHA("пароль1").equals(Encryptor.getSHA("пароль2")));
    }

    @Test
    public void encryptedRecordPlaysDecoded() throws Exception {
        byte[] audio = "plain audio of the call".getBytes("UTF-8");
        File file = new File(app.getFilesDir(), "rec1.amr");
        Files.write(file.toPath(), audio);
        EncryptAudioFile.encodeFile(app, file.getPath());
        // encodeFile rewrites the file in place, so its bytes no longer match the plain audio.
        assertFalse(Arrays.equals(audio, Files.readAllBytes(file.toPath())));
        Utility.addRecord(app, "rec1", file.getPath(), "111", "1000", "00:01", "in", "32", "e");
        // read() with no filter lists all records; the only one is the record just added.
        long id = DBRecordsManager.getDataSource(app).read().get(0).getId();

        final List<DataSource> played = new ArrayList<>();
        // Records every data source the player opens and reports a 1000 ms duration for each.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        Utility.playFile(app, id, file.getPath(), "00:01", new TextView(app), new TextView(app),
                new SeekBar(app), new TextView(app), new TextView(app));
        assertTrue(Player.getInstance().isPlaying());
        File[] decoded = app.getCacheDir().listFiles();
        // Exactly one decoded copy is written to the cache directory; the player must open that
        // copy rather than the encrypted file, and it must hold the plain bytes.
        assertEquals(1, decoded.length);
        assertEquals(Collections.singletonList(DataSource.toDataSource(decoded[0].getPath())), played);
        assertArrayEquals(audio, Files.readAllBytes(decoded[0].toPath()));
    }
}
