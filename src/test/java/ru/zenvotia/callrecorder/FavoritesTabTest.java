/*
 * Tests the favourites page, page 1 of the main pager. The sort chosen from the sortings menu must
 * reorder the rows on screen, and a tap on a row left by a search must play that row's file. Back
 * must first hide a playing panel and only then finish the activity. Each test starts from
 * Host.newProcess and seeds its favourites through MainScreen before the activity starts.
 * namesFromTop reads the order by row position on screen rather than by adapter position, and
 * sortBy picks a dialog entry by its index.
 */
package ru.zenvotia.callrecorder;

import android.app.Application;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenvotia.callrecorder.player.Player;
import ru.zenvotia.callrecorder.slidinguppanel.SlidingUpPanelLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvotia.callrecorder.MainScreen.time;

// A tall screen, so that every row of the list is laid out.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class FavoritesTabTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /** The contact names of the rows, from the top of the screen down. */
    private static List<String> namesFromTop(RecyclerView list) throws Exception {
        // Selection sort on the view tops: each pass takes the highest remaining row, so tops of
        // 0, 200 and 100 come out in the order 0, 100, 200. When two tops are equal, the strict
        // comparison keeps the earlier adapter position.
        MainScreen.settle();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(MainScreen.row(list, i));
        }
        List<String> names = new ArrayList<>();
        while (!rows.isEmpty()) {
            View top = rows.get(0);
            for (View row : rows) {
                if (row.getTop() < top.getTop()) {
                    top = row;
                }
            }
            rows.remove(top);
            names.add(((TextView) top.findViewById(R.id.cnameFav)).getText().toString());
        }
        return names;
    }

    private static void sortBy(MainActivity activity, int choice) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_sortings);
        // This is the dialog the menu click just showed. Its list index picks the sort: in these
        // tests 1 is by name, 2 is newest first and 3 is largest first.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, choice, choice);
        MainScreen.settle();
    }

    @Test
    public void theFavoritesTabSortsByNameTimeAndSize() throws Exception {
        // Sizes follow the lengths: Alice's file is the largest, Bob's the smallest.
        MainScreen.addFavorite(time(1, 9, 0, 0), "in", "5552222", "Bob", 10000);
        MainScreen.addFavorite(time(3, 9, 0, 0), "out", "5551111", "Alice", 30000);
        MainScreen.addFavorite(time(2, 9, 0, 0), "in", "5553333", "Carol", 20000);
        MainActivity activity = MainScreen.start();
        MainScreen.showPage(activity, 1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardListFav);

        sortBy(activity, 1);
        // The by-name choice is stored under fav_tab_sorting in user_prefs; the null default makes
        // a missing key fail.
        assertEquals("byname", app.getSharedPreferences("user_prefs", 0).getString("fav_tab_sorting", null));
        assertEquals(Arrays.asList("Alice", "Bob", "Carol"), namesFromTop(list));
        // Newest first.
        sortBy(activity, 2);
        // Bob, seeded with time(1, ...), comes first, so in these tests a smaller first argument
        // to time gives the later call.
        assertEquals(Arrays.asList("Bob", "Carol", "Alice"), namesFromTop(list));
        // Largest first.
        sortBy(activity, 3);
        // Sizes of 30000, 20000 and 10000 give Alice, Carol, Bob.
        assertEquals(Arrays.asList("Alice", "Carol", "Bob"), namesFromTop(list));
    }

    @Test
    public void aTapInTheSearchedListPlaysTheFavoriteTapped() throws Exception {
        MainScreen.addFavorite(time(1, 9, 0, 0), "in", "5551111", "Alice", 10000);
        File wanted = MainScreen.addFavorite(time(2, 9, 0, 0), "out", "5552222", "Bob", 10000);
        MainScreen.addFavorite(time(3, 9, 0, 0), "in", "5553333", "Carol", 10000);
        // Taken before the activity starts, and expected to hold exactly one player after the tap.
        List<MediaPlayer> players = MainScreen.players();
        MainActivity activity = MainScreen.start();
        MainScreen.showPage(activity, 1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardListFav);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layoutFav);
        MainScreen.search(activity, "bob");
        // The lower-case query still matches Bob, leaving his row alone at position 0.
        assertEquals(1, list.getAdapter().getItemCount());

        MainScreen.row(list, 0).findViewById(R.id.rl_rowFav).performClick();
        MainScreen.expandForPlayer(panel, players);

        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(wanted.getAbsolutePath()), shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void backOnTheFavoritesTabClosesItsPlayerPanel() throws Exception {
        MainScreen.addFavorite(time(1, 9, 0, 0), "in", "5552222", "Bob", 10000);
        MainActivity activity = MainScreen.start();
        MainScreen.showPage(activity, 1);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.cardListFav);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layoutFav);
        MainScreen.row(list, 0).findViewById(R.id.rl_rowFav).performClick();
        MainScreen.slide(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        // Bounded at 200 steps, so a player that never starts fails the assertion below instead of
        // hanging the test.
        for (int i = 0; i < 200 && !Player.getInstance().isPlaying(); i++) {
            MainScreen.step();
        }
        assertTrue(Player.getInstance().isPlaying());

        activity.onBackPressed();
        MainScreen.slide(panel, SlidingUpPanelLayout.PanelState.HIDDEN);

        // The first Back is taken by the open panel: playback stops and the activity stays.
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel.getPanelState());
        assertFalse(Player.getInstance().isPlaying());
        assertFalse(activity.isFinishing());
        // With the panel closed, Back leaves the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
