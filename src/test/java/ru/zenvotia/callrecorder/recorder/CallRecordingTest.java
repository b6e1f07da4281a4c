/*
 * Drives whole calls through the app's receivers and RecordService under Robolectric, then checks
 * the recording files and database rows they leave. Each test sets options in "user_prefs" and
 * then feeds phone states through phoneState. After each state, settle runs main-looper work and
 * creates, starts or destroys RecordService as the shadow application reports it started or
 * stopped. talk then lets audio flow and registers a 3 s media duration for every file in the
 * recordings folder. The recordService field is shared by settle and the tests, and is non-null
 * only between a seen start and a seen stop. Host.newProcess runs before and after every test.
 */
package ru.zenvotia.callrecorder.recorder;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenvotia.callrecorder.Host;
import ru.zenvotia.callrecorder.Phone;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.dialogs.AfterCallDialogActivity;
import ru.zenvotia.callrecorder.encryption.EncryptAudioFile;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A call as the phone reports it: PHONE_STATE broadcasts through the application context reach
 * receivers.CallReceiver as the manifest registers it; the RecordService it starts is run as
 * Android would run it, over an AudioRecord that hears a tone.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    /**
     * The caller's number sent with every phone state; records must list it exactly in this form.
     */
    private static final String NUMBER = "+15550100199";

    private Application app;
    /**
     * Set by settle when a RecordService start is seen and cleared when its stop is seen, so null
     * means no service is running; the outgoing-call test relies on this to tell that the delay
     * has not yet passed.
     */
    private ServiceController<RecordService> recordService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.newProcess();
        // The recordings folder lies under Environment.getExternalStorageDirectory() (see
        // folder()), so storage is reported mounted before any call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Phone.hearTone();
    }

    @After
    public void tearDown() throws Exception {
        // Drops the AudioRecord source this test used, so the next test's recorder cannot read it.
        ShadowAudioRecord.clearSource();
        Host.newProcess();
    }

    @Test
    public void incomingCallIsRecordedAndListed() throws Exception {
        incomingCall();

        File wav = onlyRecording("wav");
        assertToneWav(readAll(wav));
        Records record = onlyRecord();
        assertEquals(wav.getAbsolutePath(), record.getFilepath());
        assertEquals("in", record.getDirection());
        assertEquals(NUMBER, record.getContactNumber());
        // "00:03" comes from the 3000 ms media info that talk registers for every file in the
        // folder.
        assertEquals("00:03", record.getDuration());
        // The listed size is the file's byte length written as a decimal string.
        assertEquals(String.valueOf(wav.length()), record.getFilesize());
        // "d" is the plain marker; the encrypted test below expects "e" instead.
        assertEquals("d", record.getCrypt());
    }

    @Test
    public void numberOnTheExceptionListIsNotRecorded() throws Exception {
        // Both the database entry and the switch below are set, and together they must stop the
        // recording.
        Utility.addDBException(app, NUMBER, "Excepted");
        prefs().edit().putBoolean("switch_recording_exceptions", true).commit();

        incomingCall();

        // An empty extension matches every non-hidden file, so nothing at all may be left in the
        // folder.
        assertEquals(0, recordings("").length);
        assertEquals(0, DBRecordsManager.getDataSource(app).read("").size());
    }

    @Test
    public void encryptedRecordingDecodesToTheRecordedWav() throws Exception {
        prefs().edit().putBoolean("encrypt_audio_files_yeah", true).commit();

        incomingCall();

        File saved = onlyRecording("wav");
        // A plain WAV starts with the four ASCII bytes "RIFF"; the saved file must not.
        assertFalse("saved in the clear", new String(readAll(saved), 0, 4, "US-ASCII").equals("RIFF"));
        assertEquals("e", onlyRecord().getCrypt());
        // decodeFile returns the path of a decoded copy, and that copy must match the tone sample
        // for sample.
        String decoded = EncryptAudioFile.decodeFile(app, saved.getAbsolutePath());
        assertToneWav(readAll(new File(decoded)));
    }

    @Test
    public void missedCallLeavesNoFile() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        // A file already exists while ringing, so the later IDLE (with no OFFHOOK between) must be
        // what removes both it and its row.
        assertEquals("recording starts while ringing", 1, recordings(".wav").length);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        assertEquals(0, recordings("").length);
        assertEquals(0, DBRecordsManager.getDataSource(app).read("").size());
    }

    /**
     * The outgoing call is reported by NEW_OUTGOING_CALL and an OFFHOOK without ringing; its
     * recording starts after recorder_delay_out seconds.
     */
    @Test
    public void outgoingCallIsRecordedAfterItsDelay() throws Exception {
        prefs().edit().putInt("recorder_delay_out", 2).commit();
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        outgoing.putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER);
        app.sendBroadcast(outgoing);
        settle();
        // The number is null here because it was already given by NEW_OUTGOING_CALL, and there is
        // no RINGING before this OFFHOOK.
        Phone.state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        settle();
        assertNull("started before its delay", recordService);

        // Advances the main looper's clock by the 2 s delay so the posted start runs; settle then
        // builds the service.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        settle();
        assertNotNull(recordService);
        // talk is called directly because phoneState, which would call it, was bypassed for the
        // OFFHOOK above.
        talk();
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        Records record = onlyRecord();
        assertEquals("out", record.getDirection());
        assertEquals(NUMBER, record.getContactNumber());
        assertEquals(onlyRecording("wav").getAbsolutePath(), record.getFilepath());
    }

    /**
     * The first launch sets the recorder up as mp3 from the call source, which is encoded by LAME
     * on the recorder's own thread.
     */
    @Test
    public void firstLaunchProfileRecordsMp3() throws Exception {
        // The first-launch setup writes recorder_format "mp3" into user_prefs, not into
        // main_prefs, which it is given.
        Utility.firstTimeLaunch(app, app.getSharedPreferences("main_prefs", 0));
        assertEquals("mp3", prefs().getString("recorder_format", null));

        incomingCall();

        File mp3 = onlyRecording("mp3");
        byte[] bytes = readAll(mp3);
        // An MP3 frame starts with a sync word of eleven set bits: the first byte is 0xFF, and the
        // top three bits of the second byte (mask 0xe0) are set.
        assertTrue("no MP3 frame at the start", bytes.length > 1000 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xe0) == 0xe0);
        Records record = onlyRecord();
        assertEquals(mp3.getAbsolutePath(), record.getFilepath());
        // The size must be read after encoding has finished, so it equals the final file length.
        assertEquals("the listed size is the finished file's", String.valueOf(mp3.length()), record.getFilesize());
    }

    /**
     * With "ask after the record", the record waits out of the list until OK in the dialog.
     */
    @Test
    public void askAfterRecordOkSavesTheRecord() throws Exception {
        prefs().edit().putString("after_record", "after_record_ask").commit();

        incomingCall();

        // No row is listed yet, because the record waits for the user's answer.
        assertEquals(0, DBRecordsManager.getDataSource(app).read("").size());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertNotNull(ask);
        assertEquals(AfterCallDialogActivity.class.getName(), ask.getComponent().getClassName());
        // setup() takes the activity through create, start and resume so that its dialog is shown.
        Robolectric.buildActivity(AfterCallDialogActivity.class, ask).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok_after).performClick();
        // Runs the work the OK button posted, which is what saves the record.
        shadowOf(Looper.getMainLooper()).idle();

        File wav = onlyRecording("wav");
        assertToneWav(readAll(wav));
        Records record = onlyRecord();
        assertEquals(wav.getAbsolutePath(), record.getFilepath());
        assertEquals("in", record.getDirection());
        // The question's notification id travels in the intent extra (-1 if absent); after OK,
        // that notification must be gone.
        assertNull("the question is still pending", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ask.getIntExtra("delayed_notification_id_", -1)));
    }

    /**
     * A record shorter than after_rec_duration seconds or smaller than after_rec_size bytes is
     * deleted; one that passes both is kept.
     */
    @Test
    public void shortAndSmallRecordsAreDeleted() throws Exception {
        // Every call in this test lasts 3 s, from talk's media info; 3 < 4, so this one is
        // deleted.
        prefs().edit().putInt("after_rec_duration", 4).commit();
        incomingCall();
        assertEquals("shorter than 4 s", 0, recordings("").length);

        // A duration limit of 0 leaves only the size check, and 6,000,000 bytes is far more than a
        // 3 s file.
        prefs().edit().putInt("after_rec_duration", 0).putInt("after_rec_size", 6000000).commit();
        incomingCall();
        assertEquals("smaller than 6 MB", 0, recordings("").length);

        // 3 s equals the limit and the file is over 1000 bytes, so a duration equal to the limit
        // passes.
        prefs().edit().putInt("after_rec_duration", 3).putInt("after_rec_size", 1000).commit();
        incomingCall();
        assertEquals("3 s and over 1000 bytes", 1, recordings("").length);
        assertEquals(1, DBRecordsManager.getDataSource(app).read("").size());
    }

    /** A call over an hour keeps its hours, in the list and against the shortest length kept. */
    @Test
    public void callOverAnHourKeepsItsHours() throws Exception {
        prefs().edit().putInt("after_rec_duration", 300).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Registered after OFFHOOK's talk, so it replaces that 3000 ms entry for the same file;
        // IDLE calls no talk that could reset it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(onlyRecording("wav").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(3725000, 0));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);

        // 3,725,000 ms is 3725 s, which is 62 min 5 s; minutes are not wrapped into hours. 3725 s
        // is also over the 300 s minimum, so the record is kept.
        assertEquals("62:05", onlyRecord().getDuration());
    }

    /** The app's other RecordVoiceManager stores the recording its caller asks it to save. */
    @Test
    public void otherManagerSavesWhatItIsAskedToSave() throws Exception {
        // The fully qualified name selects the RecordVoiceManager in the app's root package, not
        // one in this test's package.
        ru.zenvotia.callrecorder.RecordVoiceManager manager =
                new ru.zenvotia.callrecorder.RecordVoiceManager(app, NUMBER, "in", new Date(), false);
        assertTrue(manager.startRecord());
        talk();
        // Both the single file and the single row must come from this one save.
        manager.stopRecord(true, false);

        assertEquals(onlyRecording("wav").getAbsolutePath(), onlyRecord().getFilepath());
    }

    /**
     * A loud caller in an mp3 recording: the doubled samples are capped at both ends of the
     * 16-bit range, so the sound stays centred on zero.
     */
    @Test
    public void loudCallerInMp3IsCappedNotWrapped() throws Exception {
        prefs().edit().putString("recorder_format", "mp3").commit();
        Phone.hearTone(4);

        incomingCall();

        File wav = new File(app.getCacheDir(), "decoded.wav");
        // Decodes the mp3 back to a WAV with jump3r's command-line entry point, so its samples can
        // be read.
        new de.sciss.jump3r.Main().run(new String[]{"--decode", onlyRecording("mp3").getAbsolutePath(), wav.getAbsolutePath()});
        ByteBuffer b = ByteBuffer.wrap(readAll(wav)).order(ByteOrder.LITTLE_ENDIAN);
        long sum = 0;
        // Sums every 16-bit little-endian sample after the 44-byte header.
        for (int i = 44; i + 1 < b.limit(); i += 2) sum += b.getShort(i);
        // (limit - 44) / 2 is the sample count, so this is the mean sample. For example, 100,000
        // data bytes are 50,000 samples, and a sum of 10,000,000 gives a mean of 200. The mean
        // must lie within ±1000 of zero.
        assertTrue("off centre by " + sum * 2 / (b.limit() - 44), Math.abs(sum * 2 / (b.limit() - 44)) < 1000);
    }

    /** A MediaRecorder that can record only from the last of the sources the recorder falls back on. */
    @Implements(MediaRecorder.class)
    public static class OnlyDefaultSource extends ShadowMediaRecorder {
        @Implementation
        protected void setAudioSource(int audioSource) {
            // Every source except DEFAULT fails, so the recorder must move through its fallback
            // list until it reaches DEFAULT.
            if (audioSource != MediaRecorder.AudioSource.DEFAULT) throw new RuntimeException("no source " + audioSource);
            super.setAudioSource(audioSource);
        }
    }

    @Test
    @Config(shadows = OnlyDefaultSource.class)
    public void lastFallbackSourceThatStartsIsKept() throws Exception {
        // amr is chosen so the recording goes through MediaRecorder, where this shadow applies.
        prefs().edit().putString("recorder_format", "amr").commit();
        // Whatever file the recorder writes lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });

        incomingCall();

        // The source that worked is remembered in user_prefs, and the device is not marked as
        // fully unsupported.
        assertEquals(MediaRecorder.AudioSource.DEFAULT, prefs().getInt("supported_source_in_this_device", -1));
        assertFalse(prefs().getBoolean("unsupported_full_device", false));
    }

    /** The phone's contacts: one, written (555) 010-0199. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) cursor.addRow(new Object[]{"(555) 010-0199"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsFilterRecordsAContactWrittenDifferently() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the app's contact queries to this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        prefs().edit().putBoolean("switch_filter", true).putBoolean("enable_filter_all_contacts_in_filter", true).commit();

        incomingCall();

        // The contact is stored with spaces and punctuation, yet the call is recorded, and the
        // record keeps the number as the phone reported it.
        assertEquals(NUMBER, onlyRecord().getContactNumber());
    }

    /** In manual mode the record button is dragged slowly, in steps under the jitter threshold. */
    @Test
    public void recordButtonFollowsASlowDrag() throws Exception {
        // The overlay permission is marked granted in preferences so that manual mode can show its
        // floating button.
        prefs().edit().putString("recording_mode", "mode_manually").putBoolean("granted_perm_system_alert_window", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The record button is taken to be the last view added to the window manager while
        // ringing.
        View button = shown.get(shown.size() - 1);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        int y = params.y;

        // The finger goes down at y = 100, then moves 6 px at a time four times, then lifts at
        // 124: 24 px in all, in steps under the jitter threshold.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 100, 0));
        for (int step = 1; step <= 4; step++) {
            button.dispatchTouchEvent(MotionEvent.obtain(0, step * 50, MotionEvent.ACTION_MOVE, 1, 100 + step * 6, 0));
        }
        button.dispatchTouchEvent(MotionEvent.obtain(0, 250, MotionEvent.ACTION_UP, 1, 124, 0));

        // The window's y must follow the whole 24 px rather than dropping the small steps.
        assertEquals(y + 24, params.y);
        // Ends the call so the service is stopped and destroyed.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    // ------------------------------------------------------------------ the call as the phone reports it

    /** A call from NUMBER: it rings, is answered, and ends. */
    private void incomingCall() throws Exception {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    /**
     * talk follows every state except IDLE, so the recorder hears audio and its file has a
     * duration before the recording is finished.
     */
    private void phoneState(String state) throws Exception {
        Phone.state(state, NUMBER);
        settle();
        if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            talk();
        }
    }

    /**
     * Lets the recorder hear some audio, and tells the media player (RecordVoiceManager reads
     * the duration through it) that what is being recorded lasts 3 s.
     */
    private void talk() throws InterruptedException {
        // Real time passes here so the recorder's own thread can read samples from the
        // AudioRecord.
        Thread.sleep(500);
        // Every file in the folder, of any extension, is given a 3000 ms duration for the media
        // player to report.
        for (File f : recordings("")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    /**
     * What Android does with the services the app starts and stops: RecordService runs while
     * started and is destroyed when stopped.
     */
    private void settle() {
        // Running queued main-looper work first lets the receivers' start and stop requests reach
        // the shadow application.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Drains every started service; only RecordService is built, and it is created and started
        // with flags 0 and startId 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (RecordService.class.getName().equals(started.getComponent().getClassName())) {
                recordService = Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
            }
        }
        Intent stopped;
        // A stop is acted on only when a service is running; destroy() runs RecordService's
        // onDestroy.
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            if (RecordService.class.getName().equals(stopped.getComponent().getClassName()) && recordService != null) {
                recordService.destroy();
                recordService = null;
            }
        }
        // Runs whatever onStartCommand or onDestroy posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        // The user's settings live in "user_prefs", while app state such as first-launch data
        // lives in "main_prefs".
        return app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    private Records onlyRecord() {
        // read("") lists every record; exactly one must exist.
        List<Records> records = DBRecordsManager.getDataSource(app).read("");
        assertEquals(1, records.size());
        return records.get(0);
    }

    private File folder() {
        return new File(Environment.getExternalStorageDirectory(), app.getString(R.string.application_folder));
    }

    private File[] recordings(final String extension) {
        // listFiles returns null when the folder does not exist, which gives an empty result.
        // Directories and names starting with "." are skipped, and an empty extension matches all
        // other files.
        File[] files = folder().listFiles();
        ArrayList<File> found = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && !f.getName().startsWith(".") && f.getName().endsWith(extension)) found.add(f);
            }
        }
        return found.toArray(new File[0]);
    }

    private File onlyRecording(String extension) {
        // The dot is prefixed so that, for example, "wav" matches only names ending in ".wav".
        File[] files = recordings("." + extension);
        assertEquals(1, files.length);
        return files[0];
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int n = 0;
            while (n < bytes.length) n += in.read(bytes, n, bytes.length - n);
        }
        return bytes;
    }

    /**
     * A canonical 16-bit mono PCM WAV whose data is the tone the AudioRecord gave, from its
     * first sample on.
     */
    private static void assertToneWav(byte[] wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size is the file length minus the 8 bytes of the "RIFF" tag and the size field
        // itself.
        assertEquals(wav.length - 8, b.getInt(4));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));
        assertEquals("fmt ", new String(wav, 12, 4, "US-ASCII"));
        // The fmt chunk is 16 bytes long, the format is 1 (PCM), and there is 1 channel.
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));
        assertEquals(1, b.getShort(22));
        // For 16-bit mono the byte rate is the sample rate times 2; for example, 8000 Hz gives
        // 16000 bytes per second.
        assertEquals(b.getInt(24) * 2, b.getInt(28));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        // The data chunk runs from byte 44 to the end of the file.
        assertEquals(wav.length - 44, b.getInt(40));
        assertTrue("no audio", wav.length > 44 + 1000);
        // Sample i must equal Phone.tone(i) from i = 0, so no sample may be dropped or added at
        // the start.
        for (int i = 0; 44 + 2 * i + 1 < wav.length; i++) {
            assertEquals("sample " + i, Phone.tone(i), b.getShort(44 + 2 * i));
        }
    }
}
