/*
 * Drives the about screen under Robolectric with no active network. It checks the version line and
 * follows the privacy-policy link to the intent it starts. It then builds PrivacyPolicyActivity
 * from that intent twice. The first build must load the bundled asset page and leave a non-empty
 * copy in the files folder, and the second must load that copy, so both builds have to run in this
 * order within one test.
 */
package ru.zenvotia.callrecorder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutApplicationActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAboutLinkOpensThePrivacyPolicyWhichShowsItsPage() throws Exception {
        // Offline, so the policy screen fetches no fresh copy.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AboutApplicationActivity about = Robolectric.buildActivity(AboutApplicationActivity.class).setup().get();
        assertEquals(app.getString(R.string.about_version, "1.0"),
                ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        ((TextView) about.findViewById(R.id.about_privacy_policy)).performClick();
        // The click only records the started intent; the policy activity is built from it by hand
        // below.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());

        // No copy in the files folder yet: the page comes from the assets, and is copied there.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        WebView page = (WebView) policy.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/web/privacy-policy.html", shadowOf(page).getLastLoadedUrl());
        File copy = new File(app.getFilesDir(), "privacy-policy.html");
        // A file that was never written also reports length 0, so this checks that the copy exists
        // and has content.
        assertTrue(copy.length() > 0);
        // The next time the copy is shown.
        policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        page = (WebView) policy.findViewById(R.id.webView1);
        // The same intent is reused; only the copy now present in the files folder changes which
        // page loads.
        assertEquals("file:///" + copy.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
    }
}
