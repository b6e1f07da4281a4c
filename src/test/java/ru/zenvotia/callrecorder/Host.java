package ru.zenvotia.callrecorder;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import ru.zenvotia.callrecorder.models.CurrentRecord;
import ru.zenvotia.callrecorder.player.Player;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android itself does for the app and Robolectric leaves out: it creates each service the
 * manifest declares and hands its own binder to whoever binds it, and it starts each run of the app
 * in a new process.
 */
public class Host {
    private static final String APP = "ru.zenvotia.callrecorder.";

    /**
     * The static state a new process would start without. Robolectric gives each test a new
     * application but keeps the app's classes, and so their static fields, from one test to the
     * next: the database holders would still hold the last test's databases (open, on its
     * application), the recorder its singletons and the receivers the last call's state, the
     * Player and CurrentRecord their last file. Call it before a test (and after, to leave none).
     */
    public static void newProcess() throws Exception {
        for (String holder : new String[]{"DBRecordsManager", "RecordsDBHelper", "DBRecordsManagerFav",
                "RecordsDBHelperFav", "FiltersManager", "FiltersDBHelper"}) {
            for (Field field : Class.forName(APP + "databases." + holder).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    set(field, null);
                }
            }
        }
        set(Class.forName(APP + "utils.RecordUtility").getDeclaredField("sInstance"), null);
        set(Class.forName(APP + "recorder.RecordVoiceManager").getDeclaredField("sInstance"), null);
        set(Class.forName(APP + "recorder.AudioRecorder").getDeclaredField("sInstance"), null);
        set(Class.forName(APP + "receivers.PhonecallReceiver").getDeclaredField("lastState"),
                TelephonyManager.CALL_STATE_IDLE);
        set(Class.forName(APP + "receivers.CallReceiver").getDeclaredField("recordStarted"), false);
        Player.getInstance().release();
        CurrentRecord.getInstance().release();
    }

    /** Sets the static field, closing the database helper it held. */
    private static void set(Field field, Object value) throws IllegalAccessException {
        field.setAccessible(true);
        if (field.get(null) instanceof SQLiteOpenHelper) {
            ((SQLiteOpenHelper) field.get(null)).close();
        }
        field.set(null, value);
    }

    public static void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo[] services = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(info.name);
            ComponentName name = new ComponentName(app, type);
            Service service = Robolectric.buildService(type, new Intent().setComponent(name)).create().get();
            IBinder binder = service.onBind(new Intent().setComponent(name));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
            }
        }
    }
}
