package ru.zenvotia.callrecorder.clouds;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;
import ru.zenvotia.callrecorder.Host;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.auto_email.AutoEmailUploadTask;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The e-mail screen against a GreenMail SMTP server on this machine: Make sync and Test connection.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's SMTPS sets cipher suites Conscrypt doesn't know
public class AutoEmailActivityTest {

    private Application app;
    private GreenMail greenMail;
    private CloudScreen screen;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("paid_version", true).commit();

        ServerSetup[] setups = {ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort()};
        for (ServerSetup setup : setups) {
            // A busy machine can take more than the default 2 s to start them
            setup.setServerStartupTimeout(60000);
        }
        greenMail = new GreenMail(setups);
        greenMail.start();
        greenMail.setUser("rec@mail.test", "rec@mail.test", "secret");
        System.setProperty("mail.smtp.host.override", "127.0.0.1");

        screen = new CloudScreen(AutoEmailActivity.class);
        screen.enter("email_login", "rec@mail.test");
    }

    @After
    public void tearDown() {
        System.clearProperty("mail.smtp.host.override");
        System.clearProperty("mail.smtp.port.override");
        greenMail.stop();
    }

    @Test
    public void makeSyncMailsRecordsToEveryRecipient() throws Exception {
        syncTo("a@one.test, b@two.test");

        File folder = app.getExternalFilesDir("records");
        record(folder, "rec240202153045cic5551234cd", 3000);
        // Over the 10 MB batch with the first one: sent in a batch of its own
        record(folder, "rec240203101500coc5559876cd", 9999000);
        // Sent in parts of 10 000 000 bytes, one message each
        record(folder, "rec240204090000cic5550000cd", 20000000);

        screen.click("email_make_sync");
        // The batches go out one after the other on the task's upload thread
        uploadThread().join(300000);
        CloudScreen.idle();

        List<String> expected = Arrays.asList(
                "2024-02-02_15-30-45_5551234.amr 3000",
                "2024-02-03_10-15-00_5559876.amr 9999000",
                "2024-02-04_09-00-00_5550000.0 10000000",
                "2024-02-04_09-00-00_5550000.1 10000000");
        assertEquals(expected, attachments(inbox("a@one.test")));
        assertEquals(expected, attachments(inbox("b@two.test")));
    }

    @Test
    public void lastRecordOverTheBatchLimitIsSentToo() throws Exception {
        syncTo("a@one.test");

        File folder = app.getExternalFilesDir("records");
        record(folder, "rec240203101500coc5559876cd", 9999000);
        // The last one, over the 10 MB batch with the first: a message of its own
        record(folder, "rec240202153045cic5551234cd", 3000);

        screen.click("email_make_sync");
        uploadThread().join(300000);
        CloudScreen.idle();

        assertEquals(Arrays.asList("2024-02-03_10-15-00_5559876.amr 9999000", "2024-02-02_15-30-45_5551234.amr 3000"),
                attachments(inbox("a@one.test")));
    }

    /**
     * STOP in the upload dialog while the first of two batches is being sent: the second is not.
     */
    @Test
    public void stopSendsNoFurtherBatch() throws Exception {
        screen.enter("email_email_pass", "secret");
        screen.enter("email_email_recipient", "a@one.test");
        screen.click("email_synchronize");
        File folder = app.getExternalFilesDir("records");
        record(folder, "rec240203101500coc5559876cd", 9999000);
        // Over the 10 MB batch with the first one: a second batch
        record(folder, "rec240202153045cic5551234cd", 3000);

        // Each batch's send waits, started, for the test
        final List<Runnable> sends = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable send) {
                sends.add(send);
            }
        });
        try {
            screen.click("email_make_sync");
            Thread upThread = uploadThread();
            for (int i = 0; i < 1200 && sends.isEmpty(); i++) {
                Thread.sleep(50);
            }
            AutoEmailUploadTask.interruptThread();
            upThread.join(20000);
            assertFalse(upThread.isAlive());
            assertEquals(1, sends.size());
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
    }

    /**
     * The screen restored in a new process (which has none of its static fields) shows the settings.
     */
    @Test
    public void screenIsRestoredInANewProcess() throws Exception {
        Bundle saved = new Bundle();
        Robolectric.buildActivity(AutoEmailActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
        AutoEmailActivity.prefs = null;
        AutoEmailActivity restored = Robolectric.buildActivity(AutoEmailActivity.class).setup(saved).get();
        CloudScreen.idle();
        assertEquals("rec@mail.test", ((PreferenceFragmentCompat) restored.getSupportFragmentManager()
                .findFragmentById(R.id.content)).findPreference("email_login").getTitle().toString());
    }

    @Test
    public void testConnectionTellsWrongPassword() throws Exception {
        // Any port but 465: plain SMTP, STARTTLS when offered
        System.setProperty("mail.smtp.port.override", String.valueOf(greenMail.getSmtp().getPort()));
        screen.enter("email_email_port", "587");

        screen.enter("email_email_pass", "secret");
        screen.click("test_connection");
        assertEquals(app.getString(R.string.server_connection_ok), ShadowToast.getTextOfLatestToast());

        screen.enter("email_email_pass", "wrong");
        screen.click("test_connection");
        assertEquals(app.getString(R.string.incorrect_login_or_password), ShadowToast.getTextOfLatestToast());
    }

    private List<MimeMessage> inbox(final String email) {
        return greenMail.findReceivedMessages(new Predicate<GreenMailUser>() {
            @Override
            public boolean test(GreenMailUser user) {
                return user.getEmail().equals(email);
            }
        }, new Predicate<MimeMessage>() {
            @Override
            public boolean test(MimeMessage message) {
                return true;
            }
        }).collect(Collectors.<MimeMessage>toList());
    }

    /**
     * "name size" of each attachment, message by message.
     */
    private static List<String> attachments(List<MimeMessage> messages) throws Exception {
        List<String> found = new ArrayList<>();
        for (MimeMessage message : messages) {
            Multipart multipart = (Multipart) message.getContent();
            for (int i = 1; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                long size = 0;
                try (InputStream in = part.getInputStream()) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        size += n;
                    }
                }
                found.add(part.getFileName() + " " + size);
            }
        }
        return found;
    }

    /**
     * Turns sync on, through SSL (the port setting stays at its default, 465), to the recipients,
     * with files named by date and number.
     */
    private void syncTo(String recipients) {
        System.setProperty("mail.smtp.port.override", String.valueOf(greenMail.getSmtps().getPort()));
        screen.enter("email_email_pass", "secret");
        screen.enter("email_email_recipient", recipients);
        app.getSharedPreferences("user_prefs", 0).edit().putString("cloud_file_name", "date_number").commit();
        screen.click("email_synchronize");
    }

    /** The thread on which the upload task sends its batches one after the other. */
    private static Thread uploadThread() throws Exception {
        Field upThread = AutoEmailUploadTask.class.getDeclaredField("upThread");
        upThread.setAccessible(true);
        return (Thread) upThread.get(null);
    }

    /**
     * A recording file and its row, as the recorder adds them.
     */
    private void record(File folder, String name, int size) throws Exception {
        File file = new File(folder, name + ".amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(name.getBytes("UTF-8"));
        }
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(size);
        }
        assertTrue(Utility.addRecord(app, name, file.getAbsolutePath(), null, String.valueOf(System.currentTimeMillis()),
                "00:10", name.charAt(16) == 'i' ? "in" : "out", String.valueOf(size), "d"));
    }
}
