package ru.zenvotia.callrecorder;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android itself does for the app and Robolectric leaves out: it creates each service the
 * manifest declares and hands its own binder to whoever binds it.
 */
public class Host {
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
