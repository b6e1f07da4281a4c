package ru.zenvotia.callrecorder;

import android.Manifest;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callrecorder.slidinguppanel.SlidingUpPanelLayout;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the main-screen tests share: recordings made as the recorder leaves them, the main screen
 * started as the launcher starts it, and the waits Robolectric needs (background AsyncTasks, the
 * panel's slide, the long-press timer).
 */
public class MainScreen {

    /** A moment some days ago, at that time of day. */
    public static Calendar time(int daysAgo, int hour, int minute, int second) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_YEAR, -daysAgo);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, second);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** The folder the recorder writes into when no other is set, on mounted storage. */
    public static File recordingFolder() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.application_folder));
        folder.mkdirs();
        return folder;
    }

    /**
     * A file in the recording folder named as RecordVoiceManager names a plain (not encrypted)
     * recording of that time, direction ("in"/"out") and number; the Player knows its length.
     */
    public static File recordingFile(Calendar time, String direction, String number, int durationMs) throws Exception {
        String name = "rec" + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(time.getTime())
                + "c" + direction.substring(0, 1) + "c" + number + "cd";
        File file = new File(recordingFolder(), name + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1000 + durationMs / 100]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /** A recording as the recorder saves it: its file, and its row added by Utility.addRecord. */
    public static File addRecording(Calendar time, String direction, String number, int durationMs) throws Exception {
        File file = recordingFile(time, direction, number, durationMs);
        Utility.addRecord(RuntimeEnvironment.getApplication(), file.getName().replaceFirst("[.][^.]+$", ""),
                file.getAbsolutePath(), number, String.valueOf(time.getTimeInMillis()),
                Utility.withZero(durationMs / 60000) + ":" + Utility.withZero(durationMs / 1000 % 60),
                direction, String.valueOf(file.length()), "d");
        return file;
    }

    /**
     * A favorite as the Records tab makes one: the recording's file renamed "fa..." in the
     * favorites folder (by default the recording folder), and its row added by
     * Utility.addRecordFav.
     */
    public static File addFavorite(Calendar time, String direction, String number, String contactName,
                                   int durationMs) throws Exception {
        File recording = recordingFile(time, direction, number, durationMs);
        File file = new File(recording.getParent(), recording.getName().replaceFirst("re", "fa"));
        recording.renameTo(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        Utility.addRecordFav(RuntimeEnvironment.getApplication(), file.getName().replaceFirst("[.][^.]+$", ""),
                file.getAbsolutePath(), number, contactName, String.valueOf(time.getTimeInMillis()),
                Utility.withZero(durationMs / 60000) + ":" + Utility.withZero(durationMs / 1000 % 60),
                direction, "", String.valueOf(file.length()), "d");
        return file;
    }

    /**
     * The launcher's screen, its permissions granted and its services bound, once its start-up
     * work is done.
     */
    public static MainActivity start() throws Exception {
        recordingFolder();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets background AsyncTasks end and the main looper run what they post. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            step();
        }
    }

    public static void step() throws InterruptedException {
        Thread.sleep(30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
    }

    /** Shows the page at once: the pager's smooth scroll, like the panel's slide, needs frames drawn. */
    public static void showPage(MainActivity activity, int page) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page, false);
        settle();
    }

    /** Types the query into the search field that the shown tab's search item opens. */
    public static void search(MainActivity activity, String query) throws InterruptedException {
        activity.getWindow().getDecorView().findViewById(R.id.action_search).performClick();
        settle();
        ((EditText) activity.getWindow().getDecorView().findViewById(R.id.search_src_text)).setText(query);
        settle();
    }

    /** The players the app creates from now on. */
    public static List<MediaPlayer> players() {
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        return players;
    }

    /** The row view at an adapter position of the list on the shown page. */
    public static View row(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * A long press on the view, and the finger's lift after it: as View.onTouchEvent has it, the
     * lift clicks the view unless the long press was consumed.
     */
    public static void longPress(View view) {
        if (!view.performLongClick()) {
            view.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the panel's slide until it reaches the state: the layout moves the panel only from
     * computeScroll, which Robolectric's frames never call.
     */
    public static void slide(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) {
        for (int i = 0; i < 200 && panel.getPanelState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
    }

    /** Slides the panel up and waits for the player that its opening creates. */
    public static void expandForPlayer(SlidingUpPanelLayout panel, List<MediaPlayer> players) throws InterruptedException {
        slide(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        for (int i = 0; i < 200 && players.isEmpty(); i++) {
            step();
        }
    }
}
