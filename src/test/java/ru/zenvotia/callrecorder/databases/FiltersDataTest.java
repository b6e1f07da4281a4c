/*
 * Checks under Robolectric that a number stored with Utility.addDBFilter comes back from
 * FiltersManager's data source as the only black-list entry, with its name, and that one stored
 * with Utility.addDBException comes back as the only white-list entry. It also checks that
 * Utility.getNumberDB maps each of the two numbers to "black" or "white".
 */
package ru.zenvotia.callrecorder.databases;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import ru.zenvotia.callrecorder.Host;
import ru.zenvotia.callrecorder.models.Exceptions;
import ru.zenvotia.callrecorder.models.Filters;
import ru.zenvotia.callrecorder.utils.Utility;

import static org.junit.Assert.assertEquals;

/**
 * A number added on the Filters tab and one added on the exception list, read back as the black
 * and white lists and as the map CallReceiver matches numbers against.
 */
@RunWith(RobolectricTestRunner.class)
public class FiltersDataTest {
    @Before
    @After
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void filterAndExceptionReadBackAsBlackAndWhite() {
        Application app = RuntimeEnvironment.getApplication();
        Utility.addDBFilter(app, "+15550100199", "Ann");
        Utility.addDBException(app, "5550100777", "5550100777");

        List<Filters> black = FiltersManager.getDataSource(app).readBlack();
        assertEquals(1, black.size());
        assertEquals("+15550100199", black.get(0).getNumber());
        assertEquals("Ann", black.get(0).getName());
        List<Exceptions> white = FiltersManager.getDataSource(app).readWhite();
        assertEquals(1, white.size());
        assertEquals("5550100777", white.get(0).getNumber());

        // HashMap equality ignores order, so this checks that the map holds exactly these two
        // keys, with the filter number marked black and the exception number marked white.
        HashMap<String, String> expected = new HashMap<>();
        expected.put("+15550100199", "black");
        expected.put("5550100777", "white");
        assertEquals(expected, Utility.getNumberDB(app));
    }
}
