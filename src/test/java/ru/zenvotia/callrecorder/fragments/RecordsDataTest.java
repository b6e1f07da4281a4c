/*
 * Drives the Records tab of MainActivity under Robolectric: each test writes records with
 * Utility.addRecord, starts the activity, and reads back what the tab's RecyclerView binds or what
 * the favourites data source returns. One test checks that the list grows when a record is added
 * while shown and narrows under the two spinners. One moves three long-clicked records into a
 * favourites folder and reads them back in three sort orders. One checks that auto-delete hides
 * records older than the configured number of days.
 */
package ru.zenvotia.callrecorder.fragments;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenvotia.callrecorder.Host;
import ru.zenvotia.callrecorder.MainActivity;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.databases.DBRecordsManagerFav;
import ru.zenvotia.callrecorder.databases.RecordsDataSourceFav;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records added through Utility.addRecord, read back through the Records tab.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordsDataTest {
    /**
     * One hour in milliseconds; the long literal keeps products such as 10 * 24 * HOUR in long
     * arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance; ages are subtracted from it, so an age of HOUR stamps a record
     * one hour before this moment.
     */
    private final long now = System.currentTimeMillis();

    @Before
    @After
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    /**
     * Creates an empty .amr file under the app's files directory and stores a record for it,
     * stamped now - age as a string, with duration "00:05" and "100" in the next position.
     */
    private void add(String name, String number, long age, String direction) throws Exception {
        // A real file: the tab's folder scan drops rows whose file is gone.
        File file = new File(app.getFilesDir(), name + ".amr");
        // createNewFile returns false when the file already exists, so the check still passes as
        // long as the file is there.
        assertTrue(file.createNewFile() || file.exists());
        assertTrue(Utility.addRecord(app, name, file.getAbsolutePath(), number,
                String.valueOf(now - age), "00:05", direction, "100", "d"));
    }

    /**
     * Host.bindServices() runs before the activity is built; setup() takes it through create,
     * start and resume, and idling the main looper runs queued work before the fragment is looked
     * up.
     */
    private FragmentRecords startRecordsTab() throws Exception {
        Host.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The tag has the form FragmentPagerAdapter gives its pages, here page 0 of R.id.pager.
        return (FragmentRecords) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + 0);
    }

    /** The contact names the tab's list shows, top to bottom of its adapter. */
    private static List<String> shown(FragmentRecords tab) {
        RecyclerView list = tab.getView().findViewById(R.id.cardList);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        // A null adapter yields an empty list; each row is created and bound directly, so rows
        // that are off screen are read too.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.cname)).getText().toString());
        }
        return names;
    }

    private static void select(FragmentRecords tab, int spinnerId, int position) {
        ((Spinner) tab.getView().findViewById(spinnerId)).setSelection(position);
        // Idling runs the spinner's selection callback and whatever it posts before the caller
        // reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedRecordsShowByDirectionAndNumber() throws Exception {
        add("rec1", "111", 3 * HOUR, "in");
        add("rec2", "222", 2 * HOUR, "out");
        FragmentRecords tab = startRecordsTab();
        // rec1, three hours old, comes before rec2, two hours old.
        assertEquals(Arrays.asList("111", "222"), shown(tab));
        // A record added while the tab shows (a call ends) appears at once.
        add("rec3", "222", HOUR, "in");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("111", "222", "222"), shown(tab));

        // Position 1 leaves 111 and one 222, and position 2 leaves a single 222; with rec1 and
        // rec3 incoming and rec2 outgoing, this matches filtering by direction.
        select(tab, R.id.spinnerDirection, 1);
        assertEquals(Arrays.asList("111", "222"), shown(tab));
        select(tab, R.id.spinnerDirection, 2);
        assertEquals(Arrays.asList("222"), shown(tab));

        select(tab, R.id.spinnerDirection, 0);
        // Direction is reset before the record spinner changes, each followed by an idle, so the
        // record filter is read together with the direction chosen just before it.
        select(tab, R.id.spinnerRecord, 1);
        assertEquals(Arrays.asList("111"), shown(tab));
        select(tab, R.id.spinnerDirection, 1);
        select(tab, R.id.spinnerRecord, 2);
        assertEquals(Arrays.asList("222"), shown(tab));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void favouritesMovedAndReadByEachSort() throws Exception {
        File folder = new File(app.getFilesDir(), "records");
        File favorites = new File(app.getFilesDir(), "favorites");
        assertTrue(folder.mkdirs());
        // commit() writes synchronously, so the folder path and the dontask flag are stored before
        // the tab starts.
        app.getSharedPreferences("user_prefs", 0).edit().putString("favorities_folder", favorites.getPath())
                .putBoolean("dontask_favorities_folder", true).commit();
        // Each row gives name, number, age in hours, and the value passed where add() passes
        // "100".
        String[][] records = {{"rec1", "111", "2", "1000"}, {"rec2", "222", "1", "20"}, {"rec3", "333", "3", "300"}};
        for (String[] record : records) {
            File file = new File(folder, record[0] + ".amr");
            assertTrue(file.createNewFile());
            assertTrue(Utility.addRecord(app, record[0], file.getPath(), record[1],
                    String.valueOf(now - Integer.parseInt(record[2]) * HOUR), "00:05", "in", record[3], "d"));
        }
        FragmentRecords tab = startRecordsTab();
        RecyclerView list = tab.getView().findViewById(R.id.cardList);
        for (int i = 0; i < records.length; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.rl_row).performLongClick();
        }
        tab.getView().findViewById(R.id.favButton).performClick();
        // The tab's intro takes the place of the list once the last record has moved.
        View intro = tab.getView().findViewById(R.id.records_intro);
        // Polls for up to 200 rounds of 100 ms, about 20 seconds, idling the main looper each
        // round so work posted back from the move can update the view.
        for (int i = 0; i < 200 && !intro.isShown(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(intro.isShown());
        // The intro must take the list's full height, not just become visible.
        assertEquals(list.getHeight(), intro.getHeight());
        assertTrue(new File(favorites, "fac1.amr").exists());
        assertFalse(new File(folder, "rec1.amr").exists());

        RecordsDataSourceFav favs = DBRecordsManagerFav.getDataSource(app);
        // byname gives rec3, rec2, rec1; bytime orders ages of 3, 2 and 1 hours as 333, 111, 222;
        // bysize orders 20, 300 and 1000 as 222, 333, 111.
        assertEquals(Arrays.asList("333", "222", "111"), numbers(favs.read(null, "byname")));
        assertEquals(Arrays.asList("333", "111", "222"), numbers(favs.read(null, "bytime")));
        assertEquals(Arrays.asList("222", "333", "111"), numbers(favs.read(null, "bysize")));
        // The first bysize row is rec2, with 20, and its file is fac2.amr in the favourites
        // folder, as rec1.amr became fac1.amr above.
        assertEquals(new File(favorites, "fac2.amr").getPath(), favs.read(null, "bysize").get(0).getFilepath());
    }

    private static List<String> numbers(List<Records> records) {
        List<String> numbers = new ArrayList<>();
        for (Records record : records) {
            numbers.add(record.getContactNumber());
        }
        return numbers;
    }

    @Test
    public void autoDeleteRemovesOnlyOldRecords() throws Exception {
        // With auto_delete_record set to 7 before any record exists, rec1 at 10 days is past the
        // limit and is not shown, while rec2 at 3 days and rec3 at one hour are.
        app.getSharedPreferences("user_prefs", 0).edit().putInt("auto_delete_record", 7).commit();
        add("rec1", "111", 10 * 24 * HOUR, "in");
        add("rec2", "222", 3 * 24 * HOUR, "in");
        add("rec3", "333", HOUR, "out");
        assertEquals(Arrays.asList("222", "333"), shown(startRecordsTab()));
    }
}
