/*
 * Drives the main screen under Robolectric the way a user would. MainScreen.start grants the
 * phone, audio, contacts and storage permissions, binds the manifest's services and settles
 * start-up work; the tests then read the tabs, the drawer and the record switch, or click each
 * drawer entry and check the pager or the intent it started. Host.newProcess runs before each
 * test, so static database holders, recorder singletons and player state from an earlier test
 * never carry over. One test builds ExceptionActivity on its own and feeds it a granted permission
 * result directly.
 */
package ru.zenvotia.callrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import ru.zenvotia.callrecorder.fragments.FragmentFavorites;
import ru.zenvotia.callrecorder.fragments.FragmentFilters;
import ru.zenvotia.callrecorder.fragments.FragmentRecords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test, so this is that test's application; the strings
     * and shared preferences read through it belong to the same run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test so it starts from the static state a fresh process would have.
     */
    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void startsWithThreeTabsDrawerAndRecordSwitch() throws Exception {
        // Returns only after settle, so the screen's start-up AsyncTasks have already posted their
        // results.
        MainActivity activity = MainScreen.start();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.title_records), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.title_favorites), tabs.getTabAt(1).getText().toString());
        assertEquals(app.getString(R.string.title_filter), tabs.getTabAt(2).getText().toString());
        // FragmentPagerAdapter tags each fragment it adds "android:switcher:<pager
        // id>:<position>", so this lookup finds the fragment made for page 0.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0") instanceof FragmentRecords);
        // Tapping a tab shows its page, with the fragment the adapter gives it.
        tabs.getTabAt(2).select();
        // settle lets the page change and the new page's fragment creation run on the main looper
        // before the checks below.
        MainScreen.settle();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2") instanceof FragmentFilters);
        tabs.getTabAt(1).select();
        MainScreen.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1") instanceof FragmentFavorites);

        // The drawer: a header row and twelve entries.
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // 13 is the header row plus twelve entries; because the count includes the header, the
        // drawer test clicks position entry + 1.
        assertEquals(13, drawer.getAdapter().getCount());

        // The record switch starts on; turning it off is stored and told on the Records tab.
        SwitchCompat recordSwitch = (SwitchCompat) activity.findViewById(R.id.record_calls);
        // The switch starts on here; newProcess has run and no earlier test's preferences are
        // read.
        assertTrue(recordSwitch.isChecked());
        // Nothing is settled after the click, so the stored value and the notice below must come
        // from the click itself.
        recordSwitch.performClick();
        // The default passed is true, so this passes only if the click actually wrote false under
        // that key.
        assertFalse(app.getSharedPreferences("user_prefs", 0).getBoolean("switch_recording", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterEnable_cv).getVisibility());
        assertEquals(app.getString(R.string.recording_calls_is_disabled),
                ((TextView) activity.findViewById(R.id.filterEnable_txt)).getText().toString());
    }

    @Test
    public void permissionsGrantedFromTheExceptionListAreNotReportedMissing() throws Exception {
        // Built on its own rather than through MainScreen.start, so none of the permissions it
        // asks for are granted beforehand.
        ExceptionActivity exceptions = Robolectric.buildActivity(ExceptionActivity.class).setup().get();
        // The add button asks for contacts and call log; the user allows them.
        exceptions.findViewById(R.id.fabException).performClick();
        // The shadow records the request instead of showing a system dialog; the test reads back
        // the permissions asked and the request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(exceptions).getLastRequestedPermission();
        // Granting them in the shadow makes later permission checks agree with the all-granted
        // results passed below.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // Clears any dialog from the activity's start-up, so the null check sees only what the
        // result callback shows.
        ShadowAlertDialog.reset();
        // Called by hand because no system permission dialog runs under Robolectric; there is one
        // PERMISSION_GRANTED per asked permission.
        exceptions.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eachDrawerItemOpensItsPageOrScreen() throws Exception {
        MainActivity activity = MainScreen.start();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);

        // Entry (list position less the header) -> the page it shows, or the screen it starts.
        Object[] expected = {
                null, 0, 1, 2,
                null, SettingsActivity.Prefs1Fragment.class, SettingsActivity.Prefs2Fragment.class,
                SettingsActivityCloud.class, ExceptionActivity.class,
                null, AboutApplicationActivity.class, "market://details?id=ru.zenvotia.callrecorder"};
        // Backwards, so that each page entry moves the pager away from the page before.
        for (int entry = expected.length - 1; entry >= 0; entry--) {
            // Kept so entries 0, 4 and 9, which start nothing, can be checked to leave the pager
            // where it was.
            int pageBefore = pager.getCurrentItem();
            // entry + 1 skips the header row; the null view still reaches the list's item click
            // listener with that position and id.
            drawer.performItemClick(null, entry + 1, entry + 1);
            MainScreen.settle();
            // getNextStartedActivity takes the intent off the shadow's queue, so each pass sees
            // only what its own click started, or null.
            Intent started = shadowOf(app).getNextStartedActivity();
            Object want = expected[entry];
            if (want == null) {
                assertNull("entry " + entry, started);
                assertEquals(pageBefore, pager.getCurrentItem());
            } else if (want instanceof Integer) {
                assertNull("entry " + entry, started);
                assertEquals(want, pager.getCurrentItem());
            } else if (want instanceof String) {
                // Only entry 11 is a String: a VIEW intent carrying that market URI.
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(Uri.parse((String) want), started.getData());
            } else if (Activity.class.isAssignableFrom((Class<?>) want)) {
                assertEquals(((Class<?>) want).getName(), started.getComponent().getClassName());
                // Building the started activity from its own intent makes a crash in its start-up
                // fail the test.
                Robolectric.buildActivity(((Class<?>) want).asSubclass(Activity.class), started).setup();
            } else {
                // A settings page: SettingsActivity opened on that fragment alone.
                assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
                // EXTRA_SHOW_FRAGMENT names the fragment class to open, and EXTRA_NO_HEADERS hides
                // the header list.
                assertEquals(((Class<?>) want).getName(), started.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
                assertTrue(started.getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false));
                SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
                // The first fragment in the settings screen's manager must be the requested class.
                assertTrue(((Class<?>) want).isInstance(settings.getFragmentManager().getFragments().get(0)));
            }
        }
    }
}
