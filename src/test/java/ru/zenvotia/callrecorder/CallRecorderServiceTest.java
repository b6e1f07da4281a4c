/*
 * Binds the services, brings up MainActivity and then taps the record switch twice. The first tap
 * must store switch_recording as false and redraw the ongoing notification with the disabled text.
 * The second tap, made with the bar-icon preference now off, must leave no such notification. The
 * main looper is idled after setup and after each tap, so work posted by the switch has run before
 * anything is read.
 */
package ru.zenvotia.callrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's persistent notification, posted by CallRecorderService, follows MainActivity's record
 * switch and goes away when icon_application_in_notifications_bar is off.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecorderServiceTest {

    @Test
    public void recordSwitchRedrawsTheAppNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Host.newProcess();
        Host.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat recordSwitch = (SwitchCompat) activity.findViewById(R.id.record_calls);

        recordSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With a default of true, a missing key fails here as well; only a stored false passes.
        assertFalse(app.getSharedPreferences("user_prefs", 0).getBoolean("switch_recording", true));
        Notification shown = appNotification(notifications);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.recording_calls_is_disabled), shown.extras.getString(Notification.EXTRA_TEXT));

        // commit writes synchronously, so the preference is in place before the next tap reads it.
        app.getSharedPreferences("user_prefs", 0).edit().putBoolean("icon_application_in_notifications_bar", false).commit();
        recordSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(appNotification(notifications));
    }

    /**
     * Returns the first posted notification on SERVICE_CHANNEL_ID that has FLAG_ONGOING_EVENT set,
     * or null when none matches; any other notification is passed over.
     */
    private static Notification appNotification(ShadowNotificationManager notifications) {
        for (Notification n : notifications.getAllNotifications()) {
            if ("SERVICE_CHANNEL_ID".equals(n.getChannelId()) && (n.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
                return n;
            }
        }
        return null;
    }
}
