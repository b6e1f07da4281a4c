/*
 * Runs the FTP cloud settings screen against an in-process Apache FtpServer on a free local port,
 * with one user whose home is a fresh temporary folder. setUp marks the app as paid, starts the
 * server, then fills in the address and login through CloudScreen. Each test types a password,
 * taps a row and then waits for the background work, either by polling a row's enabled state or by
 * polling the uploaded files while idling the main looper. The sync test hands the service
 * requests the screen starts to one UploadService by hand, then reads the uploaded bytes straight
 * from the user's home folder.
 */
package ru.zenvotia.callrecorder.clouds;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import ru.zenvotia.callrecorder.Host;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadService;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FTP screen against an Apache FtpServer on this machine: Test connection and Make sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudFTPActivityTest {

    private Application app;
    private FtpServer server;
    /**
     * Root of the single FTP user; every upload lands below it, so results are checked on disk
     * rather than over FTP.
     */
    private File home;
    /**
     * The listener asks for port 0, so the real port is only known once the server has started.
     */
    private int port;
    private CloudScreen screen;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Committed synchronously so the flag is stored before the screen is built further down.
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("paid_version", true).commit();

        home = Files.createTempDirectory("ftphome").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Port 0 lets the system pick a free port, so parallel runs and busy machines don't
        // collide.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("rec");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission is the user's only authority; without it the login would work but
        // uploads and making the "calls" folder would be refused.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        server = factory.createServer();
        server.start();
        // Read back only after start(), once the listener has bound its port.
        port = factory.getListener("default").getPort();

        screen = new CloudScreen(CloudFTPActivity.class);
        // The port goes into the address because the server is not on the default FTP port.
        screen.enter("ftp_address", "ftp://127.0.0.1:" + port);
        screen.enter("ftp_login", "rec");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void testConnectionAnswersByLogin() throws Exception {
        screen.enter("ftp_password", "secret");
        screen.click("test_connection");
        // The row is taken as re-enabled when the check has ended, so the toast read next is the
        // check's result rather than an earlier one.
        waitForEnabled("test_connection");
        assertEquals(app.getString(R.string.server_connection_ok), ShadowToast.getTextOfLatestToast());

        screen.enter("ftp_password", "wrong");
        screen.click("test_connection");
        waitForEnabled("test_connection");
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Many servers, unlike Apache FtpServer, answer NOOP before a login: the refused login still
     * decides.
     */
    @Test
    public void testConnectionFailsOnRefusedLoginThoughNoopIsAnswered() throws Exception {
        // A bare socket on a free port that serves one connection, scripted line by line instead
        // of a real FTP server.
        final ServerSocket lenient = new ServerSocket(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = lenient.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                    OutputStream out = socket.getOutputStream();
                    // The 220 greeting comes first, since an FTP client waits for it before
                    // sending any command.
                    out.write("220 ready\r\n".getBytes("US-ASCII"));
                    for (String line; (line = in.readLine()) != null; ) {
                        // USER gets 331 and PASS gets 530, while every other command, NOOP
                        // included, gets 200, so only the login can make the check fail.
                        String reply = line.startsWith("USER") ? "331 password please" : line.startsWith("PASS") ? "530 login incorrect" : "200 ok";
                        out.write((reply + "\r\n").getBytes("US-ASCII"));
                    }
                } catch (Exception e) {
                    // the check has closed the connection
                }
            }
        }).start();
        screen.enter("ftp_address", "ftp://127.0.0.1:" + lenient.getLocalPort());
        screen.enter("ftp_password", "wrong");
        screen.click("test_connection");
        waitForEnabled("test_connection");
        // The listening socket is closed only after the check has ended; the accept thread by then
        // works on the accepted socket alone.
        lenient.close();
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The screen restored in a new process (which has none of its static fields) shows the settings.
     */
    @Test
    public void screenIsRestoredInANewProcess() throws Exception {
        Bundle saved = new Bundle();
        Robolectric.buildActivity(CloudFTPActivity.class).setup().saveInstanceState(saved).pause().stop().destroy();
        // A new process would start with this static field unset; clearing it keeps the restored
        // screen from reusing what the first instance loaded.
        CloudFTPActivity.prefs = null;
        CloudFTPActivity restored = Robolectric.buildActivity(CloudFTPActivity.class).setup(saved).get();
        CloudScreen.idle();
        Preference login = ((PreferenceFragmentCompat) restored.getSupportFragmentManager().findFragmentById(R.id.content)).findPreference("ftp_login");
        assertEquals("rec", login.getTitle().toString());
    }

    @Test
    public void makeSyncPutsRecordsInFolder() throws Exception {
        screen.enter("ftp_password", "secret");
        screen.enter("ftp_folder", "calls");
        // With "date_number", rec240102153045cic5551234cd is uploaded as
        // 2024-01-02_15-30-45_5551234.amr, which the paths further down expect.
        app.getSharedPreferences("user_prefs", 0).edit().putString("cloud_file_name", "date_number").commit();
        screen.click("ftp_synchronize");

        File folder = app.getExternalFilesDir("records");
        byte[] first = record(folder, "rec240102153045cic5551234cd", "i", 3000);
        byte[] second = record(folder, "rec240103101500coc5559876cd", "o", 70000);

        screen.click("ftp_make_sync");
        // One service takes every request, as Android runs them: one after the other
        UploadService service = null;
        Intent intent;
        int started = 0;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Built once, from the first request; later requests reach the same instance, as
                // with a running service.
                service = Robolectric.buildService(UploadService.class, intent).create().get();
            }
            // startId counts 1, 2, … in order; the loop ends when no started request is left.
            service.onStartCommand(intent, 0, ++started);
        }
        assertEquals(2, started);

        File firstOnServer = new File(home, "calls/2024-01-02_15-30-45_5551234.amr");
        File secondOnServer = new File(home, "calls/2024-01-03_10-15-00_5559876.amr");
        // Polls for up to 2400 × 50 ms = 120 s; a missing file has length 0, so the loop keeps
        // waiting until both files are complete, idling so posted work runs.
        for (int i = 0; i < 2400 && !(firstOnServer.length() == first.length && secondOnServer.length() == second.length); i++) {
            CloudScreen.idle();
            Thread.sleep(50);
        }
        // Full byte comparison, so a file of the right length but wrong content still fails.
        assertArrayEquals(first, Files.readAllBytes(firstOnServer.toPath()));
        assertArrayEquals(second, Files.readAllBytes(secondOnServer.toPath()));
    }

    /**
     * A recording file and its row, as the recorder adds them.
     */
    private byte[] record(File folder, String name, String direction, int size) throws Exception {
        byte[] data = new byte[size];
        // The low byte of the name's hash gives each file a different fill.
        Arrays.fill(data, (byte) name.hashCode());
        // A distinct last byte makes a dropped or shifted final byte show up; size must be at
        // least 1 or this index throws.
        data[size - 1] = 7;
        File file = new File(folder, name + ".amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // addRecord's boolean tells whether the row was stored; direction "i" becomes "in" and
        // anything else "out".
        assertTrue(Utility.addRecord(app, name, file.getAbsolutePath(), null, String.valueOf(System.currentTimeMillis()),
                "00:10", direction.equals("i") ? "in" : "out", String.valueOf(size), "d"));
        return data;
    }

    private void waitForEnabled(String key) throws InterruptedException {
        Preference preference = screen.fragment.findPreference(key);
        // Waits up to 1200 × 50 ms = 60 s, idling after each sleep so the result posted to the
        // main thread can enable the row.
        for (int i = 0; i < 1200 && !preference.isEnabled(); i++) {
            Thread.sleep(50);
            CloudScreen.idle();
        }
        assertTrue(preference.isEnabled());
    }
}
