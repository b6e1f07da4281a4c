/*
 * A started-only Android service that ties a recording to its own lifetime: each start command
 * begins recording through the RecordUtility singleton, and destroying the service stops it.
 */
package ru.zenvotia.callrecorder.recorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.RecordUtility;

public class RecordService extends Service {

    Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("PIZ_1 RecordService onCreate");
        appContext = getApplicationContext();
        if (appContext == null) {
            Logger.d("DSA_ PIZ_ mContext null");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("PIZ_1 RecordService onDestroy");
        RecordUtility.getInstance(appContext).stopRecord();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("PIZ_1 RecordService onStartCommand");
        RecordUtility.getInstance(appContext).startRecord(appContext);
        // Asks the system to recreate the service after it is killed, without a guarantee that
        // onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }
}
