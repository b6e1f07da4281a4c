package ru.zenvotia.callrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import ru.zenvotia.callrecorder.utils.Logger;

/**
 * The app's long-lived service. It owns the persistent notification, shown while
 * icon_application_in_notifications_bar is on (default on) and telling whether switch_recording
 * is on; while shown the service runs in the foreground, which keeps the process allowed to
 * start RecordService and use the microphone from the background. It also creates the
 * "SERVICE_CHANNEL_ID" channel the recording and upload notices post to.
 */
public class CallRecorderService extends Service {

    private static final int NOTIFICATION_ID = 6601;

    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        CallRecorderService getService() {
            return CallRecorderService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("CRS_ onCreate");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("SERVICE_CHANNEL_ID", "CallRecorder Service", NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("CRS_ onStartCommand");
        // Utility.startService falls back to startForegroundService on O and later, and the system
        // ends the app unless startForeground follows; with the notification turned off it is
        // removed again at once by refreshNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        refreshNotification();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called after either setting changes; shows, redraws or removes the notification to match.
     */
    public void refreshNotification() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("icon_application_in_notifications_bar", true)) {
            stopForeground(true);
            return;
        }
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Text after switch_recording; a tap opens MainActivity.
     */
    private Notification buildNotification() {
        SharedPreferences prefs = getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        boolean recording = prefs.getBoolean("switch_recording", true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "SERVICE_CHANNEL_ID");
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(recording ? R.string.recording_calls_is_enabled : R.string.recording_calls_is_disabled));
        builder.setSmallIcon(R.drawable.ic_stat_rec);
        builder.setOngoing(true);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return builder.build();
    }
}
