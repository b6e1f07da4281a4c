/*
 * Tests the filters page, page 2 of the main pager, and its contact picker. The count of waiting
 * scheduled-executor threads must stay the same across pauses and resumes, and a search must pass
 * over a stored filter that has no number. Checked contacts in ListViewAdapter must survive a
 * narrowing filter and a removal. Once a selection mode ends, a tap must open the delete and call
 * menu instead of selecting. Host.newProcess runs before each test.
 */
package ru.zenvotia.callrecorder;

import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenvotia.callrecorder.adapters.ListAdaptFilters;
import ru.zenvotia.callrecorder.adapters.ListViewAdapter;
import ru.zenvotia.callrecorder.models.Contact;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// A tall screen, so that every row of the list is laid out.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class FiltersTabTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /** The threads of scheduled executors, waiting for their next run. */
    private static int timers() {
        // Counts the threads with a DelayedWorkQueue frame on their stack, which are
        // scheduled-executor workers blocked while waiting for work. The break counts each thread
        // once, and a worker that is busy running its task at that instant is missed.
        int timers = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue")) {
                    timers++;
                    break;
                }
            }
        }
        return timers;
    }

    @Test
    public void theAdTimerDoesNotPileUpOverPausesAndResumes() throws Exception {
        MainActivity activity = MainScreen.start();
        MainScreen.showPage(activity, 2);
        // The baseline is taken with the page shown, so executors started by the first resume are
        // already counted.
        int timers = timers();

        // If each resume added an executor that pause did not stop, three cycles would leave the
        // count three above the baseline.
        for (int i = 0; i < 3; i++) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        }
        MainScreen.settle();

        assertEquals(timers, timers());
    }

    @Test
    public void searchPassesOverAFilterWithoutNumber() throws Exception {
        Utility.addDBFilter(app, null, null);
        Utility.addDBFilter(app, "5552222", "Ben");
        MainActivity activity = MainScreen.start();
        MainScreen.showPage(activity, 2);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.filtList);

        MainScreen.search(activity, "ben");

        // Only Ben matches; the entry with a null number neither matches nor stops the search.
        assertEquals(1, ((ListAdaptFilters) list.getAdapter()).getSelectionItemCount());
        assertEquals("Ben", ((TextView) MainScreen.row(list, 0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void checkedContactsStayCheckedThroughASearchAndARemoval() {
        List<Contact> contacts = new ArrayList<>(Arrays.asList(new Contact("5551111", "Ann"),
                new Contact("5552222", "Ben"), new Contact("5553333", "Cid")));
        ListViewAdapter picker = new ListViewAdapter(app, R.layout.simple_list_item_2, contacts);
        // Positions 1 and 2, Ben and Cid, are checked; Ann stays unchecked.
        picker.toggleChecked(1);
        picker.toggleChecked(2);

        picker.filter("cid");
        // While "cid" hides Ben, his number is still reported, so checks are kept for the whole
        // list and not just the visible rows.
        assertEquals(Arrays.asList("5552222", "5553333"), picker.getCheckedItemsNumbers());
        picker.filter("");
        // Ann sits at position 0. If checks followed positions, removing her would leave only Cid
        // checked, so the expected Ben and Cid shows that checks follow the contacts.
        picker.remove(contacts.get(0));
        assertEquals(Arrays.asList("Ben", "Cid"), picker.getCheckedItemsNames());
    }

    @Test
    public void afterASelectionModeEndsATapOpensTheDeleteCallMenu() throws Exception {
        Utility.addDBFilter(app, "5551111", "Ann");
        Utility.addDBFilter(app, "5552222", "Ben");
        MainActivity activity = MainScreen.start();
        MainScreen.showPage(activity, 2);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.filtList);
        ListAdaptFilters adapter = (ListAdaptFilters) list.getAdapter();
        View contextBar = activity.getWindow().getDecorView().findViewById(R.id.action_context_bar);

        // A long press starts the selection mode; a tap on the one selected row ends it.
        MainScreen.longPress(MainScreen.row(list, 0).findViewById(R.id.rl_main_root));
        assertTrue(contextBar.isShown());
        MainScreen.row(list, 0).findViewById(R.id.rl_main_root).performClick();
        MainScreen.settle();
        // The tap on the only selected row deselects it, and once nothing is selected the context
        // bar goes away.
        assertFalse(contextBar.isShown());
        assertEquals(0, adapter.getSelectedItemCount());

        MainScreen.row(list, 0).findViewById(R.id.rl_main_root).performClick();
        MainScreen.settle();

        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // The menu lists delete first and call second; the count below shows that the tap selected
        // nothing.
        assertEquals(app.getString(R.string.delete), menu.getListView().getAdapter().getItem(0));
        assertEquals(app.getString(R.string.call), menu.getListView().getAdapter().getItem(1));
        assertEquals(0, adapter.getSelectedItemCount());
    }
}
