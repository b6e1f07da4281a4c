package ru.zenvotia.callrecorder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.text.InputType;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenvotia.callrecorder.utils.LicenseActivity38985433;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every activity of the app the manifest declares opens, with the intent its real caller gives it,
 * and gets to resumed: its layouts, menus, preference XML files, styles and drawables all load.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The intents the app's callers start its screens with (several for SettingsActivity). */
    private static List<Intent> intents(Application app) {
        String pkg = app.getPackageName();
        List<Intent> list = new ArrayList<>();
        // MainActivity: the launcher
        list.add(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, pkg + ".MainActivity"));
        // SettingsActivity: its header list (menu action_settings), then each fragment as the drawer opens it
        list.add(new Intent().setClassName(app, pkg + ".SettingsActivity").setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        list.add(new Intent().setClassName(app, pkg + ".SettingsActivity")
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.Prefs1Fragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.general_settings));
        list.add(new Intent().setClassName(app, pkg + ".SettingsActivity")
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.Prefs2Fragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.record_settings));
        // FTP upload notification
        list.add(new Intent("action_ftp_clousd").addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, pkg + ".TransparentActivity"));
        // the licence app's call, with a key that is not this device's
        list.add(new Intent().setClassName(app, pkg + ".utils.LicenseActivity38985433").putExtra("lic", "not-the-key"));
        // Utility.callDialogAskActionAfterRecord
        list.add(new Intent().setClassName(app, pkg + ".dialogs.AfterCallDialogActivity")
                .putExtra("delayed_recordname_", "rec1").putExtra("delayed_filePath_", app.getFilesDir() + "/tmp/rec1.wav")
                .putExtra("delayed_number_", "+15550001").putExtra("delayed_datetime_", "1700000000000")
                .putExtra("delayed_duration_", "02:05").putExtra("delayed_direction_", "in")
                .putExtra("delayed_fileSize_", "1024").putExtra("delayed_crypt_", "d")
                .putExtra("delayed_notification_id_", 1650));
        // a cloud screen's text preference (CloudFTPActivity's address)
        list.add(new Intent().setClassName(app, pkg + ".dialogs.PreferenceDialogActivity")
                .putExtra("title", "FTP").putExtra("inputtype", InputType.TYPE_CLASS_TEXT)
                .putExtra("text", "ftp://host:21").putExtra("hint", "ftp://<host>"));
        // an upload notification (Dropbox)
        list.add(new Intent("22001").setClassName(app, pkg + ".dialogs.StopUploadDialogActivity"));
        return list;
    }

    @Test
    public void everyScreenOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // StopUploadDialogActivity shows its overlay only with the overlay permission granted
        app.getSharedPreferences("user_prefs", 0).edit().putBoolean("granted_perm_system_alert_window", true).commit();
        List<Intent> intents = intents(app);
        // the rest are started by a plain intent to the class
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            boolean listed = false;
            for (Intent intent : intents) {
                listed |= intent.getComponent().getClassName().equals(info.name);
            }
            if (!listed && info.name.startsWith(app.getPackageName())) {
                intents.add(new Intent().setClassName(app, info.name));
            }
        }
        Host.newProcess();
        Host.bindServices();
        List<String> failed = new ArrayList<>();
        for (Intent intent : intents) {
            open(intent, failed);
        }
        // the paid header list
        app.getSharedPreferences("main_prefs", 0).edit().putBoolean("paid_version", true).commit();
        open(intents.get(1), failed);
        assertTrue(intents.size() > 25);
        assertEquals("", String.join("\n", failed));
    }

    private static void open(Intent intent, List<String> failed) {
        String name = intent.getComponent().getShortClassName() + " " + intent.getExtras();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
            // the licence screen refuses a wrong key and closes
            boolean closes = type == LicenseActivity38985433.class;
            if (closes ? !activity.isFinishing() : stage != Stage.RESUMED || activity.isFinishing()) {
                failed.add(name + ": " + stage + (activity.isFinishing() ? ", finishing" : ""));
            }
        } catch (Throwable e) {
            failed.add(name + ": " + e);
            e.printStackTrace();
        }
    }
}
