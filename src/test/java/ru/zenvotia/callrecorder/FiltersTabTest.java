package ru.zenvotia.callrecorder;

import android.app.Application;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.zenvotia.callrecorder.adapters.ListAdaptFilters;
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
        assertFalse(contextBar.isShown());
        assertEquals(0, adapter.getSelectedItemCount());

        MainScreen.row(list, 0).findViewById(R.id.rl_main_root).performClick();
        MainScreen.settle();

        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals(app.getString(R.string.delete), menu.getListView().getAdapter().getItem(0));
        assertEquals(app.getString(R.string.call), menu.getListView().getAdapter().getItem(1));
        assertEquals(0, adapter.getSelectedItemCount());
    }
}
