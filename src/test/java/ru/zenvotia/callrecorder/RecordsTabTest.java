/*
 * Checks the Records tab end to end. Each test makes recordings with MainScreen, as files in the
 * recording folder plus rows through Utility.addRecord, then starts the main screen and taps,
 * long-presses or searches rows. It then checks the list, the sliding panel, the media players the
 * app created and the intents it sent. The h900dp qualifier keeps every row of these small lists
 * laid out, which MainScreen.row needs because it reads a view holder that exists only for
 * laid-out rows. Host.newProcess runs first each time, so no database or player state from an
 * earlier test remains. Two tests call adapter methods directly, and the last covers the start-up
 * scan of the folder.
 */
package ru.zenvotia.callrecorder;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import ru.zenvotia.callrecorder.adapters.ListAdaptRecords;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.slidinguppanel.SlidingUpPanelLayout;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvotia.callrecorder.MainScreen.time;

// A tall screen, so that every row of the lists is laid out.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class RecordsTabTest {

    /**
     * JUnit makes a new instance per test, so this is that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resets the app's statics before each test, as a new process would.
     */
    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /** The adapter position of the row that shows this number, or -1. */
    private static int rowOf(RecyclerView list, String number) {
        // Walks every adapter position; MainScreen.row idles the main looper first, so rows posted
        // by earlier work are bound before reading.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView shown = (TextView) MainScreen.row(list, i).findViewById(R.id.cnumber);
            // contentEquals compares against the CharSequence the TextView holds, so a styled or
            // spanned number still matches.
            if (number.contentEquals(shown.getText())) {
                return i;
            }
        }
        // -1 when no laid-out row shows that number.
        return -1;
    }

    @Test
    public void tappingARecordOpensThePanelAndPlaysIt() throws Exception {
        // The row is found by its number below rather than assumed at a position, so the test does
        // not depend on the list's sort order.
        MainScreen.addRecording(time(1, 9, 15, 0), "in", "5551111", 65000);
        File wanted = MainScreen.addRecording(time(1, 10, 20, 0), "out", "5552222", 30000);
        // The listener is set before the screen starts, so every player the app makes is counted;
        // exactly one is expected.
        List<MediaPlayer> players = MainScreen.players();
        MainActivity activity = MainScreen.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);

        // rl_row is the part of the row that takes the click.
        MainScreen.row(list, rowOf(list, "5552222")).findViewById(R.id.rl_row).performClick();
        // expandForPlayer drives the slide frame by frame, then waits up to 200 steps (about 30 ms
        // each) for a player to appear.
        MainScreen.expandForPlayer(panel, players);

        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(wanted.getAbsolutePath()),
                shadowOf(players.get(0)).getDataSource());
        // The player was not only given the file but started, and the panel shows pause rather
        // than play.
        assertTrue(players.get(0).isPlaying());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        MainScreen.addRecording(time(1, 9, 0, 0), "in", "5551111", 5000);
        MainScreen.addRecording(time(1, 10, 0, 0), "out", "5552222", 5000);
        MainScreen.addRecording(time(1, 11, 0, 0), "in", "5553333", 5000);
        MainActivity activity = MainScreen.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        // All three stored rows show before any search.
        assertEquals(3, list.getAdapter().getItemCount());

        // The search item in the action bar opens the search field.
        assertNotNull("no search in the action bar", activity.getWindow().getDecorView().findViewById(R.id.action_search));
        // search opens the field from the action bar item and types the query; of the three
        // numbers only 5552222 contains "2222".
        MainScreen.search(activity, "2222");

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("5552222", ((TextView) MainScreen.row(list, 0).findViewById(R.id.cnumber)).getText().toString());
        // The total shows the filtered count, 1, not the three stored rows.
        assertEquals("1", ((TextView) activity.findViewById(R.id.totalCounts)).getText().toString());
    }

    @Test
    public void aTapInTheSearchedListPlaysTheRecordTapped() throws Exception {
        MainScreen.addRecording(time(1, 9, 0, 0), "in", "5551111", 5000);
        File wanted = MainScreen.addRecording(time(1, 10, 0, 0), "out", "5552222", 5000);
        MainScreen.addRecording(time(1, 11, 0, 0), "in", "5553333", 5000);
        List<MediaPlayer> players = MainScreen.players();
        MainActivity activity = MainScreen.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        MainScreen.search(activity, "2222");

        // Row 0 of the filtered list is 5552222; the player must get its file, not whichever
        // record held position 0 before filtering.
        MainScreen.row(list, 0).findViewById(R.id.rl_row).performClick();
        MainScreen.expandForPlayer(panel, players);

        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(wanted.getAbsolutePath()), shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void aLongPressInTheSearchedListSelectsTheRecordPressed() throws Exception {
        MainScreen.addRecording(time(1, 9, 0, 0), "in", "5551111", 5000);
        MainScreen.addRecording(time(1, 10, 0, 0), "out", "5552222", 5000);
        MainScreen.addRecording(time(1, 11, 0, 0), "in", "5553333", 5000);
        MainActivity activity = MainScreen.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        MainScreen.search(activity, "2222");

        // longPress clicks only if the long press was not consumed, as a real finger lift would.
        MainScreen.longPress(MainScreen.row(list, 0).findViewById(R.id.rl_row));
        MainScreen.settle();

        // The selection mode ends the search: every row shows again, the one pressed selected.
        ListAdaptRecords adapter = (ListAdaptRecords) list.getAdapter();
        // Selection mode ends the search, so the adapter is back to all three rows.
        assertEquals(3, adapter.getItemCount());
        // Selected items are positions in the full list, so the expected value is 5552222's
        // position looked up after the search ended.
        assertEquals(Arrays.asList(rowOf(list, "5552222")), adapter.getSelectedItems());
    }

    @Test
    public void sharingFromThePlaylistOfSelectedRecordsSendsTheirFiles() throws Exception {
        File first = MainScreen.addRecording(time(1, 9, 0, 0), "in", "5551111", 5000);
        File second = MainScreen.addRecording(time(1, 10, 0, 0), "out", "5552222", 5000);
        MainScreen.addRecording(time(1, 11, 0, 0), "in", "5553333", 5000);
        List<MediaPlayer> players = MainScreen.players();
        MainActivity activity = MainScreen.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
        // Two long presses select two rows; no search is active, so the positions from rowOf are
        // the full list's.
        MainScreen.longPress(MainScreen.row(list, rowOf(list, "5551111")).findViewById(R.id.rl_row));
        MainScreen.longPress(MainScreen.row(list, rowOf(list, "5552222")).findViewById(R.id.rl_row));
        // The user pulls the collapsed panel up: its playlist of the two plays.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        MainScreen.expandForPlayer(panel, players);

        assertEquals(View.VISIBLE, panel.findViewById(R.id.playlist_player).getVisibility());
        panel.findViewById(R.id.shareButton).performClick();

        // The share button starts a chooser whose EXTRA_INTENT holds the send intent with the
        // files in EXTRA_STREAM.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        List<Uri> sent = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT))
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Compared as sets, so the order in which the files are sent does not matter.
        assertEquals(new HashSet<>(Arrays.asList(Uri.fromFile(first), Uri.fromFile(second))), new HashSet<>(sent));
    }

    @Test
    public void searchPassesOverARecordWithoutNumber() throws Exception {
        File unknown = MainScreen.recordingFile(time(1, 9, 0, 0), "in", "", 5000);
        // This row is given a null number, which the search must pass over without failing.
        Utility.addRecord(app, "rec1", unknown.getAbsolutePath(), null,
                String.valueOf(time(1, 9, 0, 0).getTimeInMillis()), "00:05", "in", String.valueOf(unknown.length()), "d");
        MainScreen.addRecording(time(1, 10, 0, 0), "out", "5552222", 5000);
        MainActivity activity = MainScreen.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);

        MainScreen.search(activity, "2222");

        // Only the row numbered 5552222 matches "2222"; the row without a number is left out.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("5552222", ((TextView) MainScreen.row(list, 0).findViewById(R.id.cnumber)).getText().toString());
    }

    @Test
    public void searchAfterSwappedRowsSearchesTheNewRows() throws Exception {
        MainScreen.addRecording(time(1, 9, 0, 0), "in", "5551111", 5000);
        MainScreen.addRecording(time(1, 10, 0, 0), "out", "5552222", 5000);
        MainActivity activity = MainScreen.start();
        ListAdaptRecords adapter = (ListAdaptRecords) ((RecyclerView) activity.findViewById(R.id.cardList)).getAdapter();
        // A new list read from the database; removing index 1 leaves a single record.
        List<Records> fresh = DBRecordsManager.getDataSource(app).read(null);
        fresh.remove(1);

        adapter.swapRecords(fresh);
        // Both stored numbers contain "555", so a filter over the old rows would give 2; 1 proves
        // it searched the swapped list.
        adapter.filter("555");

        assertEquals(1, adapter.getItemCount());
    }

    @Test
    public void aLongPressLeavesTheRowSelectedInSelectionMode() throws Exception {
        MainScreen.addRecording(time(1, 9, 0, 0), "in", "5551111", 5000);
        MainScreen.addRecording(time(1, 10, 0, 0), "out", "5552222", 5000);
        MainActivity activity = MainScreen.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        ListAdaptRecords adapter = (ListAdaptRecords) list.getAdapter();

        // Position 1 is the second of the two rows.
        MainScreen.longPress(MainScreen.row(list, 1).findViewById(R.id.rl_row));
        MainScreen.settle();

        assertTrue(adapter.isSelected(1));
        assertEquals(1, adapter.getSelectedItemCount());
        // The selection mode's bar shows over the action bar.
        assertTrue(activity.getWindow().getDecorView().findViewById(R.id.action_context_bar).isShown());
        // The row's icon shows the tick side.
        ViewGroup icon = (ViewGroup) MainScreen.row(list, 1).findViewById(R.id.contact_icon);
        // Child 1 of the icon is the tick side, shown once the row is selected.
        assertEquals(View.VISIBLE, icon.getChildAt(1).getVisibility());
    }

    @Test
    public void theFolderScanImportsNewFilesWithTheirTimeAndDropsRowsWithoutFile() throws Exception {
        // A recording made at 12:34:56, whose row is not in the list (e.g. after a reinstall).
        Calendar noon = time(2, 12, 34, 56);
        // A file only, with no row in the database.
        File found = MainScreen.recordingFile(noon, "in", "5551234", 65000);
        // The scan takes the length from the metadata retriever, so the file's duration is
        // registered there too.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(found.getAbsolutePath())),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        // A row whose file is gone.
        MainScreen.addRecording(time(3, 8, 0, 0), "out", "5559999", 5000).delete();

        // The row for 5559999 was added, then its file deleted, so the scan should drop it.
        MainActivity activity = MainScreen.start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardList);
        // Steps (each sleeping about 30 ms) until the scan leaves only the found file, at most 200
        // times.
        for (int i = 0; i < 200 && !(list.getAdapter().getItemCount() == 1 && rowOf(list, "5551234") == 0); i++) {
            MainScreen.step();
        }

        assertEquals(1, list.getAdapter().getItemCount());
        View row = MainScreen.row(list, 0);
        assertEquals("5551234", ((TextView) row.findViewById(R.id.cnumber)).getText().toString());
        // The time comes from the file name's yyMMddHHmmss part, so 12:34:56 two days ago shows as
        // the app formats it.
        assertEquals(Utility.getFormattedDate(app, String.valueOf(noon.getTimeInMillis())),
                ((TextView) row.findViewById(R.id.datetime)).getText().toString());
        // 65000 ms is 1 minute and 5 seconds, shown as "01:05".
        assertEquals("01:05", ((TextView) row.findViewById(R.id.duration)).getText().toString());
    }
}
