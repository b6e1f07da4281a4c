/*
 * Drives the Dropbox, Google Drive, Gmail and OneDrive settings screens end to end against a local
 * CloudServer, which keeps what it receives as files under a temporary folder. System properties
 * point each client at that server before any screen runs. setUp sets the paid flag, the
 * "date_number" file-name setting and a 1 MB size limit, then writes three random recordings with
 * their database rows (two within the limit go into expected, one of 2200 KiB stays out) and adds
 * a Google account. Tests open a screen from the cloud settings, tap rows and answer dialogs, then
 * poll the server's folders or settings while idling the main looper. settle waits until no thread
 * runs app code, and PostedNotices records notifications so a test can act when one is posted.
 */
package ru.zenvotia.callrecorder.clouds;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import ru.zenvotia.callrecorder.Host;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.SettingsActivityCloud;
import ru.zenvotia.callrecorder.clouds.dropbox.DropboxUploadTask;
import ru.zenvotia.callrecorder.clouds.gmail_auto_email.GmailEmailUploadTask;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.standin.CloudServer;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Dropbox, Google Drive, Gmail and OneDrive screens, opened from the cloud settings as a paid
 * user, with their clients pointed at the cloud stand-in server: the sign-in switch turns the cloud
 * on, and Make sync puts every recording within the size limit, named by the file-name setting,
 * into the chosen folder on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Added to the AccountManager in setUp and returned from the account chooser; the server's
     * drive/ and gmail/ folders are named after it.
     */
    private static final String GOOGLE_ACCOUNT = "someone@gmail.com";
    /** Every client built in this JVM talks to this port (the Dropbox client is built once). */
    private static int port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private SharedPreferences userPrefs;
    private File store;
    private File records;
    private CloudServer server;
    /** The recordings within the 1 MB limit, by the name the "date_number" setting gives them. */
    private final Map<String, File> expected = new HashMap<String, File>();

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        // Chosen once per JVM by binding a ServerSocket to port 0 and closing it; later tests
        // reuse the same number.
        if (port == 0) {
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
        }
        // Each client reads its own property; tearDown clears all three so they don't leak into
        // other test classes.
        System.setProperty("dropbox.host", "127.0.0.1:" + port);
        System.setProperty("google.api.root.url", "http://127.0.0.1:" + port + "/");
        System.setProperty("onedrive.base.url", "http://127.0.0.1:" + port + "/v5.0/");
        store = tmp.newFolder("cloud");
        // store is where the server writes what it receives; assertArrived and waitUntilListed
        // read the results from there.
        server = CloudServer.start(port, store);

        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("paid_version", true).commit();
        userPrefs = app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        // Limit "1" keeps the 2200 KiB recording below out of every sync, while the 300 KiB and
        // 2000-byte ones go.
        userPrefs.edit().putString("cloud_file_name", "date_number").putString("cloud_file_size_limit", "1").commit();

        records = tmp.newFolder("records");
        // With "date_number", rec190102030405cic5550001cd.mp3 becomes
        // 2019-01-02_03-04-05_5550001.mp3: the date and time digits are spread out and the number
        // after "c…c" kept, along with the extension.
        expected.put("2019-01-02_03-04-05_5550001.mp3", record(records, "rec190102030405cic5550001cd.mp3", 300 * 1024));
        expected.put("2019-01-02_04-05-06_5550002.amr", record(records, "rec190102040506coc5550002cd.amr", 2000));
        // Not put in expected: it is over the limit, so assertArrived fails if it shows up.
        record(records, "rec190102050607cic5550003cd.mp3", 2200 * 1024);

        // With the account on the device and GET_ACCOUNTS granted, a saved accountName of
        // GOOGLE_ACCOUNT counts as present; see the removed-account test for the other case.
        shadowOf(AccountManager.get(app)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void tearDown() {
        // whenPosted is static, so a hook left set would fire in later tests.
        PostedNotices.whenPosted = null;
        server.stop();
        System.clearProperty("dropbox.host");
        System.clearProperty("google.api.root.url");
        System.clearProperty("onedrive.base.url");
    }

    @Test
    public void dropboxSignInAndSync() throws Exception {
        ActivityController<CloudDropboxActivity> dropbox = openScreen("dropbox_drive", CloudDropboxActivity.class);
        AppCompatActivity screen = dropbox.get();
        click(screen, "dropbox_synchronize");
        // The first tap on the switch starts Dropbox's sign-in instead of turning the cloud on.
        assertEquals("com.dropbox.core.android.AuthActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // What the Dropbox sign-in leaves behind when it returns to the screen.
        app.getSharedPreferences("main_prefs", 0).edit().putString("dropbox_access-token", "token-dropbox-user").commit();
        // Pausing and resuming mimics the return from sign-in, which is when the screen picks up
        // the stored token and turns the cloud on.
        dropbox.pause().resume();
        assertTrue(userPrefs.getBoolean("cloud_dropbox", false));
        assertTrue(((SwitchPreferenceCompat) pref(screen, "dropbox_synchronize")).isChecked());

        chooseInDialog(screen, "dropbox_folder", "Calls");
        click(screen, "dropbox_make_sync");
        // The server files this token's uploads under dropbox-user; Calls is the folder chosen in
        // the dialog above.
        assertArrived(new File(store, "dropbox/dropbox-user/Calls"));
        // Nor did the account or folder listing that follow fail (the screen would say so).
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void googleDriveSignInAndSync() throws Exception {
        // The account's Drive is not empty: the screen takes an empty file list for a failed sign-in.
        File drive = new File(store, "drive/" + GOOGLE_ACCOUNT);
        drive.mkdirs();
        Files.write(new File(drive, "Welcome.txt").toPath(), "hello".getBytes("UTF-8"));

        AppCompatActivity screen = openScreen("google_drive", CloudGoogleDriveActivity.class).get();
        click(screen, "google_drive_synchronize");
        pickAccount(screen);
        // Sign-in ends off the main thread, so the stored setting is polled instead of checked
        // once.
        waitUntilOn("cloud_google_drive");
        assertTrue(((SwitchPreferenceCompat) pref(screen, "google_drive_synchronize")).isChecked());

        chooseInDialog(screen, "google_drive_folder", "Calls");
        click(screen, "google_drive_make_sync");
        assertArrived(new File(drive, "Calls"));
    }

    @Test
    public void gmailSignInAndSync() throws Exception {
        AppCompatActivity screen = openScreen("gmail_auto_email_drive", GmailAutoEmailActivity.class).get();
        click(screen, "gmail_synchronize");
        pickAccount(screen);
        waitUntilOn("gmail_email");
        // Turning Gmail on fills the recipient with the signed-in account by default.
        assertEquals(GOOGLE_ACCOUNT, userPrefs.getString("gmail_email_recipient", null));

        chooseInDialog(screen, "gmail_email_recipient", "boss@example.com");
        click(screen, "gmail_make_sync");
        File sent = new File(store, "gmail/" + GOOGLE_ACCOUNT + "/SENT");
        waitUntilListed(sent, 1);
        // settle before counting, so a second message still being sent would be counted too.
        settle();
        // One message for the batch (the large attachment went in 256 KiB chunks), to the recipient.
        assertEquals(1, sent.listFiles().length);
        MimeMessage message;
        InputStream in = new FileInputStream(sent.listFiles()[0]);
        try {
            // Each file in SENT is one raw message, parsed here with a plain Session.
            message = new MimeMessage(Session.getInstance(new Properties()), in);
            assertArrayEquals(new InternetAddress[] {new InternetAddress("boss@example.com")}, message.getAllRecipients());
            Multipart parts = (Multipart) message.getContent();
            Map<String, byte[]> attached = new HashMap<String, byte[]>();
            for (int i = 0; i < parts.getCount(); i++) {
                // Only parts whose disposition is attachment count, so the message's body part is
                // skipped.
                if (Part.ATTACHMENT.equals(parts.getBodyPart(i).getDisposition())) {
                    attached.put(parts.getBodyPart(i).getFileName(), toBytes(parts.getBodyPart(i).getInputStream()));
                }
            }
            assertEquals(expected.keySet(), attached.keySet());
            for (String name : expected.keySet()) {
                assertArrayEquals(name, Files.readAllBytes(expected.get(name).toPath()), attached.get(name));
            }
        } finally {
            in.close();
        }
    }

    @Test
    public void oneDriveSignInAndSync() throws Exception {
        AppCompatActivity screen = openScreen("onedrive_drive", CloudOneDriveActivity.class).get();
        click(screen, "onedrive_synchronize");
        waitUntilOn("cloud_onedrive");

        chooseInDialog(screen, "onedrive_folder", "Calls");
        click(screen, "onedrive_make_sync");
        assertArrived(new File(store, "onedrive/Calls"));
    }

    /**
     * Recordings left waiting for the network (res0 "1") go to OneDrive when the network returns,
     * without its screen (Utility.uploadRecord hands the upload no activity).
     */
    @Test
    public void oneDriveTakesRecordingsWaitingForTheNetwork() throws Exception {
        AppCompatActivity screen = openScreen("onedrive_drive", CloudOneDriveActivity.class).get();
        click(screen, "onedrive_synchronize");
        waitUntilOn("cloud_onedrive");
        // Finishing the screen leaves the network-return path as the only way the upload can run.
        screen.finish();

        for (File file : records.listFiles()) {
            Records waiting = new Records();
            waiting.setFilepath(file.getAbsolutePath());
            waiting.setUploadFlag("1");
            // Rows are matched by file path and marked with upload flag "1", which marks them as
            // waiting for the network.
            DBRecordsManager.getDataSource(app).updateUploadtask(waiting);
        }
        // The connectivity broadcast is what starts the waiting uploads; no folder was chosen, so
        // they go to the application folder.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertArrived(new File(store, "onedrive/" + app.getString(R.string.application_folder)));
    }

    /**
     * With the server gone, Make sync on each screen ends in the app's own error handling: Dropbox
     * shows its error toast, the progress notifications are taken down, nothing crashes.
     */
    @Test
    public void failedUploadsShowTheErrorWithoutCrashing() throws Exception {
        // Stopped before any screen opens, so every client meets a refused connection.
        server.stop();
        // Tokens, account and cloud flags are stored directly, so each screen opens already signed
        // in without its sign-in flow.
        app.getSharedPreferences("main_prefs", 0).edit().putString("dropbox_access-token", "token-dropbox-user")
                .putString("accountName", GOOGLE_ACCOUNT).commit();
        userPrefs.edit().putBoolean("cloud_dropbox", true).putBoolean("cloud_google_drive", true)
                .putBoolean("gmail_email", true).putBoolean("cloud_onedrive", true).commit();

        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions left uncaught on any background thread are collected instead of ending the
        // run; finally puts the previous handler back for later tests.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            click(openScreen("dropbox_drive", CloudDropboxActivity.class).get(), "dropbox_make_sync");
            click(openScreen("google_drive", CloudGoogleDriveActivity.class).get(), "google_drive_make_sync");
            click(openScreen("gmail_auto_email_drive", GmailAutoEmailActivity.class).get(), "gmail_make_sync");
            click(openScreen("onedrive_drive", CloudOneDriveActivity.class).get(), "onedrive_make_sync");
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // No crash on any thread during the four syncs.
        assertEquals(Arrays.asList(), crashes);
        // showedToast looks at every toast shown in the test, not only the latest.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_occured)));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero notifications left means each progress notice was cancelled after its failure.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** With their upload notices turned off, the Google Drive, Gmail and OneDrive uploads post none. */
    @Test
    @Config(shadows = PostedNotices.class)
    public void noUploadNoticeWhenTurnedOff() throws Exception {
        app.getSharedPreferences("main_prefs", 0).edit().putString("accountName", GOOGLE_ACCOUNT).commit();
        // The three notice settings are turned off; OneDrive is turned on through its switch
        // further down, since it has no token to store.
        userPrefs.edit().putBoolean("cloud_google_drive", true).putBoolean("gmail_email", true)
                .putBoolean("cloud_google_drive_notification", false).putBoolean("gmail_email_notification", false)
                .putBoolean("cloud_onedrive_notification", false).commit();
        // posted is static, so notices from earlier tests are dropped first.
        PostedNotices.posted.clear();

        click(openScreen("google_drive", CloudGoogleDriveActivity.class).get(), "google_drive_make_sync");
        assertArrived(new File(store, "drive/" + GOOGLE_ACCOUNT + "/" + app.getString(R.string.application_folder)));
        click(openScreen("gmail_auto_email_drive", GmailAutoEmailActivity.class).get(), "gmail_make_sync");
        waitUntilListed(new File(store, "gmail/" + GOOGLE_ACCOUNT + "/SENT"), 1);
        AppCompatActivity oneDrive = openScreen("onedrive_drive", CloudOneDriveActivity.class).get();
        click(oneDrive, "onedrive_synchronize");
        waitUntilOn("cloud_onedrive");
        click(oneDrive, "onedrive_make_sync");
        assertArrived(new File(store, "onedrive/" + app.getString(R.string.application_folder)));
        // Waits for late work, so a notice posted after the files arrived is still caught.
        settle();

        assertEquals(Arrays.asList(), PostedNotices.posted);
    }

    /** A Google Drive upload in more than one chunk shows how far it has got. */
    @Test
    @Config(shadows = PostedNotices.class)
    public void googleDriveNoticeShowsTheProgress() throws Exception {
        app.getSharedPreferences("main_prefs", 0).edit().putString("accountName", GOOGLE_ACCOUNT).commit();
        // Limit raised to 20 so the 11 000 000-byte recording is sent, and so is the 2200 KiB one.
        userPrefs.edit().putBoolean("cloud_google_drive", true).putString("cloud_file_size_limit", "20").commit();
        // Over the uploader's 10 MiB chunk
        record(records, "rec190103030405cic5550004cd.mp3", 11000000);
        PostedNotices.posted.clear();

        click(openScreen("google_drive", CloudGoogleDriveActivity.class).get(), "google_drive_make_sync");
        // Four files: the three from setUp, all within 20 MB now, plus the large one.
        waitUntilListed(new File(store, "drive/" + GOOGLE_ACCOUNT + "/" + app.getString(R.string.application_folder)), 4);
        settle();

        boolean partway = false;
        for (Notification notice : PostedNotices.posted) {
            int progress = notice.extras.getInt(Notification.EXTRA_PROGRESS);
            // Some notice must carry a progress strictly between 0 and 100; 0 and 100 alone would
            // mean no partway update.
            partway |= progress > 0 && progress < 100;
        }
        assertTrue(partway);
    }

    /** The last recording takes Gmail's batch over 10 MB: it is sent in a message of its own. */
    @Test
    public void gmailSendsTheLastRecordingOverTheBatchLimit() throws Exception {
        app.getSharedPreferences("main_prefs", 0).edit().putString("accountName", GOOGLE_ACCOUNT).commit();
        userPrefs.edit().putBoolean("gmail_email", true).putString("cloud_file_size_limit", "10").commit();
        // Within the 10 MB limit now, so this one is sent too.
        expected.put("2019-01-02_05-06-07_5550003.mp3", new File(records, "rec190102050607cic5550003cd.mp3"));
        expected.put("2019-01-03_03-04-05_5550004.mp3", record(records, "rec190103030405cic5550004cd.mp3", 4000000));
        // The five files total 307 200 + 2000 + 2 252 800 + 4 000 000 + 4 000 000 = 10 562 000
        // bytes, over 10 MB, so two messages are awaited.
        expected.put("2019-01-03_04-05-06_5550005.mp3", record(records, "rec190103040506cic5550005cd.mp3", 4000000));

        click(openScreen("gmail_auto_email_drive", GmailAutoEmailActivity.class).get(), "gmail_make_sync");
        File sent = new File(store, "gmail/" + GOOGLE_ACCOUNT + "/SENT");
        waitUntilListed(sent, 2);
        settle();
        assertEquals(expected.keySet(), attachedNames(sent));
    }

    /** Cancel on the Gmail notice of the first of two batches: the second is not sent. */
    @Test
    @Config(shadows = PostedNotices.class)
    public void gmailCancelSendsNoFurtherBatch() throws Exception {
        app.getSharedPreferences("main_prefs", 0).edit().putString("accountName", GOOGLE_ACCOUNT).commit();
        userPrefs.edit().putBoolean("gmail_email", true).putString("cloud_file_size_limit", "10").commit();
        record(records, "rec190103030405cic5550004cd.mp3", 4000000);
        // Over the 10 MB batch with the others: a second batch
        record(records, "rec190103040506cic5550005cd.mp3", 4000000);
        // The private static upload thread is read by reflection, both to join it and to tell its
        // notices apart.
        final Field upThread = GmailEmailUploadTask.class.getDeclaredField("upThread");
        upThread.setAccessible(true);
        // The hook runs on whatever thread posts; it acts only on the upload thread's own notice
        // and clears itself first, so it interrupts only once.
        PostedNotices.whenPosted = new Runnable() {
            @Override
            public void run() {
                try {
                    // The upload's own notice
                    if (Thread.currentThread() == upThread.get(null)) {
                        PostedNotices.whenPosted = null;
                        GmailEmailUploadTask.interruptThread();
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        };

        click(openScreen("gmail_auto_email_drive", GmailAutoEmailActivity.class).get(), "gmail_make_sync");
        ((Thread) upThread.get(null)).join(60000);
        settle();
        // The recording of the second batch must be missing from every sent message.
        assertFalse(attachedNames(new File(store, "gmail/" + GOOGLE_ACCOUNT + "/SENT")).contains("2019-01-03_04-05-06_5550005.mp3"));
    }

    /** STOP in the upload dialog cancels the Dropbox uploads already started. */
    @Test
    public void dropboxStopCancelsStartedUploads() throws Exception {
        app.getSharedPreferences("main_prefs", 0).edit().putString("dropbox_access-token", "token-dropbox-user").commit();
        userPrefs.edit().putBoolean("cloud_dropbox", true).commit();
        AppCompatActivity screen = openScreen("dropbox_drive", CloudDropboxActivity.class).get();
        settle();

        // The uploads wait, started, until STOP was pressed
        final List<Runnable> started = new CopyOnWriteArrayList<Runnable>();
        // Queues each AsyncTask's runnable instead of running it, so the uploads stay started but
        // unsent until STOP.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable upload) {
                started.add(upload);
            }
        });
        try {
            click(screen, "dropbox_make_sync");
            Field upThread = DropboxUploadTask.class.getDeclaredField("upThread");
            upThread.setAccessible(true);
            ((Thread) upThread.get(null)).join(60000);
            // One queued upload per recording within the limit.
            assertEquals(expected.size(), started.size());
            DropboxUploadTask.interruptThread();
            for (Runnable upload : started) {
                // Run after the interrupt, so each upload starts already cancelled.
                upload.run();
            }
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        String[] sent = new File(store, "dropbox/dropbox-user/" + app.getString(R.string.application_folder)).list();
        // list() is null when the folder was never created, which also counts as nothing sent.
        assertTrue(sent == null || sent.length == 0);
        settle();
    }

    /** A saved Google account that was since removed from the device: the screens ask for another. */
    @Test
    public void googleScreensAskForAnAccountWhenTheSavedOneIsGone() throws Exception {
        app.getSharedPreferences("main_prefs", 0).edit().putString("accountName", "removed@gmail.com").commit();
        AppCompatActivity drive = openScreen("google_drive", CloudGoogleDriveActivity.class).get();
        click(drive, "google_drive_synchronize");
        // Request code 1000 is the account chooser, the same code pickAccount expects.
        assertEquals(1000, shadowOf(drive).getNextStartedActivityForResult().requestCode);

        AppCompatActivity gmail = openScreen("gmail_auto_email_drive", GmailAutoEmailActivity.class).get();
        click(gmail, "gmail_synchronize");
        assertEquals(1000, shadowOf(gmail).getNextStartedActivityForResult().requestCode);
    }

    /** The Google screens restored in a new process (which has none of their static fields). */
    @Test
    public void googleScreensAreRestoredInANewProcess() throws Exception {
        Bundle saved = new Bundle();
        Robolectric.buildActivity(CloudGoogleDriveActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
        // A new process starts with this static field unset; clearing it keeps the restored screen
        // from reusing the first instance's.
        CloudGoogleDriveActivity.userPrefs = null;
        // A visible folder row means the screen rebuilt its settings from the saved state and
        // stored preferences.
        assertTrue(pref(Robolectric.buildActivity(CloudGoogleDriveActivity.class).setup(saved).get(), "google_drive_folder").isVisible());

        saved = new Bundle();
        Robolectric.buildActivity(GmailAutoEmailActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
        GmailAutoEmailActivity.userPrefs = null;
        assertTrue(pref(Robolectric.buildActivity(GmailAutoEmailActivity.class).setup(saved).get(), "gmail_email_subject").isVisible());
    }

    /** The size stored for the written file is the file's. */
    @Test
    public void driveWrittenFileKeepsItsSize() throws Exception {
        Map<String, Long> written = CloudGoogleDriveActivity.writeToFileAndGetPath(app, "{\"title\":\"Calls\"}");
        // The map holds one entry, the written file's path mapped to the size stored for it.
        String path = written.keySet().iterator().next();
        assertEquals(Long.valueOf(new File(path).length()), written.get(path));
    }

    /** The folder OneDrive uploads went to was deleted on the server: it is made again. */
    @Test
    public void oneDriveMakesItsDeletedFolderAgain() throws Exception {
        // What an earlier sync to "Calls" left behind
        userPrefs.edit().putString("cloud_onedrive_directory_name", "Calls")
                .putString("cloud_onedrive_directory_id_Calls", "folder." + Base64.getUrlEncoder().withoutPadding().encodeToString("Calls".getBytes("UTF-8")))
                .commit();
        // The store is fresh for each test, so the folder id saved above names nothing on the
        // server, as if the folder had been deleted.
        AppCompatActivity screen = openScreen("onedrive_drive", CloudOneDriveActivity.class).get();
        click(screen, "onedrive_synchronize");
        waitUntilOn("cloud_onedrive");

        click(screen, "onedrive_make_sync");
        assertArrived(new File(store, "onedrive/Calls"));
    }

    // ------------------------------------------------------------------------------------------

    /** Robolectric's notification manager, keeping every notice posted; whenPosted is what the user then does. */
    @Implements(NotificationManager.class)
    public static class PostedNotices extends ShadowNotificationManager {
        /**
         * Thread-safe list: notify is called from upload threads while the test reads it.
         */
        static final List<Notification> posted = new CopyOnWriteArrayList<Notification>();
        /**
         * Volatile, and read once into a local in notify, so a clear from another thread between
         * the check and the call can't cause a null call.
         */
        static volatile Runnable whenPosted;

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            posted.add(notification);
            // The default shadow still records the notice, so shadowOf(notifications) counts it as
            // usual.
            super.notify(tag, id, notification);
            Runnable then = whenPosted;
            if (then != null) {
                then.run();
            }
        }
    }

    private File record(File folder, String name, int size) throws Exception {
        File file = new File(folder, name);
        byte[] bytes = new byte[size];
        // Seeded with the size, so the content is the same on every run.
        new Random(size).nextBytes(bytes);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        // split("c") on rec190102030405cic5550001cd.mp3 gives re, 190102030405, i, 5550001, d.mp3,
        // so [3] is the number and [2] the direction; this works only while the name has no other
        // "c".
        assertTrue(Utility.addRecord(app, name, file.getAbsolutePath(), name.split("c")[3], "1546398245000", "10",
                name.split("c")[2].equals("i") ? "in" : "out", String.valueOf(size), "d"));
        return file;
    }

    /** Opens a cloud's screen the way the cloud settings do for a paid user. */
    private <T extends AppCompatActivity> ActivityController<T> openScreen(String key, Class<T> type) {
        SettingsActivityCloud settings = Robolectric.buildActivity(SettingsActivityCloud.class).setup().get();
        android.preference.Preference entry = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.content)).findPreference(key);
        // Calls the row's listener directly, which runs the same check for a paid user as a tap
        // would, without laying out the old-style list.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from the intent the settings started, so the screen gets whatever extras they put
        // in it.
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static Preference pref(AppCompatActivity screen, String key) {
        return ((PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.content)).findPreference(key);
    }

    private static void click(AppCompatActivity screen, String key) {
        // Idles after the click so the click's posted work is done before the caller's next step.
        pref(screen, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the text dialog of a setting and answers it with value. */
    private static void chooseInDialog(AppCompatActivity screen, String key, String value) {
        click(screen, key);
        ShadowActivity.IntentForResult dialog = shadowOf(screen).getNextStartedActivityForResult();
        // The dialog's answer comes back as the "value" extra, the same way CloudScreen answers
        // it.
        shadowOf(screen).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra("value", value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the account chooser the Google screens open with the device's Google account. */
    private static void pickAccount(AppCompatActivity screen) {
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1000, chooser.requestCode);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GOOGLE_ACCOUNT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitUntilOn(String key) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // Fails after 60 s; idling lets the main-thread callbacks that store the setting run.
        while (!userPrefs.getBoolean(key, false)) {
            assertTrue(key + " stayed off", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void waitUntilListed(File folder, int count) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        // list() is null until the folder exists, so a missing folder keeps the loop waiting.
        while (folder.list() == null || folder.list().length < count) {
            assertTrue("nothing arrived in " + folder, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Every recording within the limit arrives in folder under its cloud name, and nothing else. */
    private void assertArrived(File folder) throws Exception {
        waitUntilListed(folder, expected.size());
        settle();
        // Set equality fails on missing files and on extra ones, such as the recording over the
        // limit.
        assertEquals(expected.keySet(), new java.util.HashSet<String>(Arrays.asList(folder.list())));
        for (String name : expected.keySet()) {
            assertArrayEquals(name, Files.readAllBytes(expected.get(name).toPath()),
                    Files.readAllBytes(new File(folder, name).toPath()));
        }
    }

    /** The names of the files attached to the messages in folder. */
    private static java.util.Set<String> attachedNames(File folder) throws Exception {
        java.util.Set<String> attached = new java.util.HashSet<String>();
        File[] messages = folder.listFiles();
        // A missing folder leaves messages null and gives an empty set.
        for (int m = 0; messages != null && m < messages.length; m++) {
            InputStream in = new FileInputStream(messages[m]);
            try {
                Multipart parts = (Multipart) new MimeMessage(Session.getInstance(new Properties()), in).getContent();
                for (int i = 0; i < parts.getCount(); i++) {
                    if (Part.ATTACHMENT.equals(parts.getBodyPart(i).getDisposition())) {
                        attached.add(parts.getBodyPart(i).getFileName());
                    }
                }
            } finally {
                in.close();
            }
        }
        return attached;
    }

    /** Runs the main looper until no thread is in the app's code any more. */
    private static void settle() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        int quiet = 0;
        // Needs five checks in a row, 100 ms apart, with no app code running, about half a second
        // of quiet; any busy check starts the count again.
        while (quiet < 5) {
            assertTrue("the app kept working", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            quiet = appBusy() ? 0 : quiet + 1;
        }
        // A last idle runs whatever the finished threads posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The test's own thread always has app frames on its stack through this class, so it
            // is skipped.
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("ru.zenvotia.callrecorder.")
                        && !frame.getClassName().startsWith("ru.zenvotia.callrecorder.standin.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] toBytes(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Reads until -1; the caller owns the stream and closes it.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
