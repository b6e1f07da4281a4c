/*
 * Runs one call recording at a time around a shared AudioRecorder and the CurrentRecord singleton.
 * startRecord names the file from the call's direction, number and encryption flag, stamps the
 * start time and starts the recorder, setting recStarted on success. stopRecord, when recStarted
 * is set or forced, stops the recorder and then, depending on preferences, encrypts the file, asks
 * the user what to do, deletes short or small recordings, or adds the recording and posts a
 * notification. CurrentRecord is released at the end of every stop task, so its fields must be
 * filled before startRecord.
 */
package ru.zenvotia.callrecorder.recorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import ru.zenvotia.callrecorder.MainActivity;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.encryption.EncryptAudioFile;
import ru.zenvotia.callrecorder.models.CurrentRecord;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

public class RecordVoiceManager {

    /**
     * The constructor also assigns this, and getInstance ignores later contexts, so the first
     * caller's context is the one every later call uses.
     */
    private static RecordVoiceManager sInstance;
    private Context mContext;
    /**
     * True only between a successful start and the stop task that handles it; stopRecord does
     * nothing while it is false unless forced.
     */
    private boolean recStarted = false;
    private AudioRecorder rec;

    private RecordVoiceManager(Context context) {
        mContext = context;
        sInstance = this;
    }

    public static synchronized RecordVoiceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RecordVoiceManager(context);
        }
        return sInstance;
    }

    /**
     * Unlike getInstance, this never creates the manager; null means no instance exists yet.
     */
    public static synchronized RecordVoiceManager getExistingInstance() {
        if (sInstance == null) {
            return null;
        }
        return sInstance;
    }

    /**
     * Builds "rec", then year mod 100 without padding, then two-digit month, day, hour, minute and
     * second. After that come "c", the first character of direction, "c", the cleaned number, "c"
     * and either d or e. An empty or null direction throws inside the try, and the localized error
     * string is returned instead of a name.
     */
    private String getRecordName(Context context, String direction, String number, boolean crypt) {
        String date = "";
        number = Utility.cleanNumber(number);

        try {
            Calendar c = Calendar.getInstance();
            int seconds = c.get(Calendar.SECOND);
            int minutes = c.get(Calendar.MINUTE);
            int hours = c.get(Calendar.HOUR_OF_DAY);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH) + 1;
            int year = c.get(Calendar.YEAR);

            String cryptvalue = "d";
            if (crypt) cryptvalue = "e";

            date = "rec" + String.valueOf(year % 100) + Utility.withZero(month) + Utility.withZero(day) +
                    Utility.withZero(hours) + Utility.withZero(minutes) + Utility.withZero(seconds);

            // c - SEPARATOR
            // e - encrypted
            // d - decrypted
            date = date + "c" + direction.substring(0, 1) + "c" +
                    number + "c" + cryptvalue;

        } catch (Exception e) {
            Logger.e(e.getMessage());
            return context.getString(R.string.error);
        }
        return date;
    }

    /**
     * Cancels the notice that showRecordedNotice posts under the same Constants.recordedId.
     */
    public static void hideRecordedNotice(Context context) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.cancel(Constants.recordedId);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Returns the current epoch time in milliseconds as a string; the argument is only returned if
     * reading the clock throws.
     */
    private String getDatetime(String datetime) {
        try {
            Calendar calendar = Calendar.getInstance();
            return Long.toString(calendar.getTimeInMillis());
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return datetime;
        }
    }


    /**
     * Formats the gap between two dates as mm:ss. Math.abs makes the argument order irrelevant,
     * and minutes wrap at 60, so 3,725,000 ms is 62 minutes and shows as "02:05". A null date
     * gives "00:00".
     */
    private String getDuration(Date d1, Date d2) {
        String duration = "00:00";
        try {
            if (d2 == null || d1 == null) return "00:00";
            long diff = Math.abs(d2.getTime() - d1.getTime());
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffSeconds = diff / 1000 % 60;
            duration = Utility.withZero((int) diffMinutes) + ":" + Utility.withZero((int) diffSeconds);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        return duration;
    }

    /**
     * Reads the duration from the file itself as mm:ss; unlike getDuration, minutes do not wrap at
     * 60, so 3,725,000 ms gives "62:05". A failed prepare is only logged; getDuration then reports
     * -1 or throws, and the result stays "00:00".
     */
    private String getFileDuration(String path) {
        String duration = "00:00";

        Logger.d("GRE_ filePath=" + path);

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            Logger.e("GRE_" + e.getMessage());
        }

        long timeInMilliseconds = -1;
        try {
            timeInMilliseconds = mediaPlayer.getDuration();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        mediaPlayer.release();

        if (timeInMilliseconds != -1) {
            long diffMinutes = timeInMilliseconds / (60 * 1000);
            long diffSeconds = timeInMilliseconds / 1000 % 60;
            duration = Utility.withZero((int) diffMinutes) + ":" + Utility.withZero((int) diffSeconds);
        }
        return duration;
    }

    /**
     * Same wrapping mm:ss format as getDuration, but read from the file's duration metadata. A
     * missing value makes parseInt throw, which is caught and leaves "00:00".
     */
    private String getMetadataDuration(String path) {
        String duration = "00:00";
        try {
            Uri uri = Uri.parse(path);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mContext, uri);
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long timeInMilliseconds = Integer.parseInt(time);
            long diffSeconds = timeInMilliseconds / 1000 % 60;
            long diffMinutes = timeInMilliseconds / (60 * 1000) % 60;
            duration = Utility.withZero((int) diffMinutes) + ":" + Utility.withZero((int) diffSeconds);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return duration;
    }

    /**
     * Show in Status Bar notice text
     */
    private static void showRecordedNotice(Context context) {
        try {
            SharedPreferences user_prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            String rule = user_prefs.getString("after_record", "after_record_auto");

            boolean value_save_in_notice = user_prefs.getBoolean("icon_recorded_call_in_notifications_bar", true);

            // Posted only when the after-record rule is not the ask dialog and the
            // notification-bar icon setting is on, which is its default.
            if (!rule.equalsIgnoreCase("after_record_ask") && value_save_in_notice) {

                SharedPreferences main_prefs = context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);

                // A running count of new recordings kept in main_prefs: it is incremented here,
                // shown as the notification number and the app badge, and written back below.
                int numMessages = main_prefs.getInt("number_of_call_records", 0) + 1;

                NotificationCompat.Builder builder;

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android O a notification needs a registered channel, so the channel is
                // created before the builder is bound to its id; older versions use the
                // channel-less builder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    NotificationChannel channel = new NotificationChannel("RECORD_CHANNEL_ID", "CallRecorder Record", NotificationManager.IMPORTANCE_DEFAULT);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                    channel.setShowBadge(true);
                    builder = new NotificationCompat.Builder(context, "RECORD_CHANNEL_ID");
                } else {
                    builder = new NotificationCompat.Builder(context);
                }

                builder.setContentTitle(context.getResources().getString(R.string.new_call_recording));
                builder.setContentText(context.getResources().getString(R.string.app_name));
                builder.setSmallIcon(R.drawable.ic_stat_callrecorder_4_1_new_record);

                Logger.d("DSE_ numMessages=" + numMessages);
                builder.setNumber(numMessages);
                Utility.setBadge(context, numMessages);
                main_prefs.edit().putInt("number_of_call_records", numMessages).apply();

                builder.setAutoCancel(true);
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setAction("action_call_recording_ended");
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // FLAG_ONE_SHOT lets the tap intent fire only once; the fixed recordedId means
                // each new notice replaces the previous one.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.setContentIntent(contentIntent);
                NotificationManager mNotificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.notify(Constants.recordedId, builder.build());
                }
            }

        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * Stops the recorder and decides what happens to the file. If stop throws, the attempt is
     * marked invalid and all file handling is skipped. The notice appears only when
     * Utility.addRecord reports success.
     */
    private void stopRecordTask(boolean isAddRecord) {
        boolean recordAdded = false;
        boolean success = true;
        SharedPreferences user_prefs = mContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        try {
            if (rec != null) rec.stop();
        } catch (Exception e) {
            success = false;
            Logger.e(e.getMessage());
            Utility.invalidThisTimeRecord(user_prefs);
        }

        if (success) {

            long size = 0;
            String filepath = CurrentRecord.getInstance().getFilepath();

            try {
                // size stays 0 if measuring fails, and it is taken before any encryption below.
                size = FileUtils.getFolderSize(new File(filepath));
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            if (recStarted && filepath != null) {
                String rule = user_prefs.getString("after_record", "after_record_auto");
                // The duration is read from the file while it is still unencrypted.
                String mDuration = getFileDuration(filepath);

                Logger.d("GRE_ ERR_ mDuration=" + mDuration);

                String crypt_value = "d";

                try {
                    // Crypt
                    if (CurrentRecord.getInstance().getCrypt()) {
                        // Encryption runs before either branch, so both the ask dialog and the
                        // added record get crypt value "e".
                        crypt_value = "e";
                        EncryptAudioFile.encodeFile(mContext, filepath);
                    }

                    if (rule.equalsIgnoreCase("after_record_ask")) {
                        Logger.d("DSE_ here 1");
                        int id = Constants.AFTER_RECORD_NOTIFY_ID;
                        Random rand = new Random();
                        // Adds 10 to 109 to the base id, because nextInt(100) gives 0 to 99, so
                        // pending ask notifications rarely share an id.
                        id = id + rand.nextInt(100) + 10;
                        Utility.callDialogAskActionAfterRecord(
                                mContext, CurrentRecord.getInstance().getRecordName(), filepath,
                                CurrentRecord.getInstance().getNumber(), CurrentRecord.getInstance().getDateTime(),
                                mDuration, CurrentRecord.getInstance().getDirection(), String.valueOf(size),
                                crypt_value, id, user_prefs);

                    } else {
                        Logger.d("DSE_ here 2");
                        String[] separated = mDuration.split(":");
                        // Converts "mm:ss" to seconds for the minimum-duration check; for example,
                        // "02:05" gives 125.
                        int dursec = Integer.parseInt(separated[0]) * 60 + Integer.parseInt(separated[1]);
                        // size is a long, so a value beyond int range makes parseInt throw. That
                        // lands in the catch below, with nothing deleted or added.
                        int sizef = Integer.parseInt(String.valueOf(size));
                        // A threshold of 0 disables its check. Recordings shorter than
                        // after_rec_duration seconds are deleted first, then those smaller than
                        // after_rec_size. Only a recording that passes both reaches the
                        // isAddRecord choice.
                        if (user_prefs.getInt("after_rec_duration", 0) != 0 && dursec < user_prefs.getInt("after_rec_duration", 0)) {
                            File file = new File(filepath);
                            if (file.exists()) {
                                if (file.delete()) {
                                    Logger.d("file Deleted :" + filepath);
                                } else Logger.d("file not Deleted :" + filepath);
                            }
                        } else if (user_prefs.getInt("after_rec_size", 0) != 0 && sizef < user_prefs.getInt("after_rec_size", 0)) {
                            File file = new File(filepath);
                            if (file.exists()) {
                                if (file.delete()) {
                                    Logger.d("file Deleted :" + filepath);
                                } else Logger.d("file not Deleted :" + filepath);
                            }
                        } else if (isAddRecord) {
                            // recordAdded takes the result of addRecord, and it is the only thing
                            // that triggers the notice below.
                            recordAdded = Utility.addRecord(
                                    mContext,
                                    CurrentRecord.getInstance().getRecordName(),
                                    filepath,
                                    CurrentRecord.getInstance().getNumber(),
                                    CurrentRecord.getInstance().getDateTime(),
                                    mDuration,
                                    CurrentRecord.getInstance().getDirection(),
                                    String.valueOf(size), crypt_value);
                        } else {
                            // Without isAddRecord the recording is discarded.
                            File file = new File(filepath);
                            if (file.exists()) {
                                if (file.delete()) {
                                    Logger.d("file Deleted :" + filepath);
                                } else Logger.d("file not Deleted :" + filepath);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                    recordAdded = false;
                }
            }
            recStarted = false;
        }

        // Set icon when recorded call
        if (recordAdded) {
            showRecordedNotice(mContext);
        }

        // Runs on every path, including a failed stop, so this call's CurrentRecord data is
        // released before the next recording.
        CurrentRecord.getInstance().release();
    }

    /**
     * Sets the name, datetime and start date on CurrentRecord before starting, so the direction,
     * number and crypt flag must already be set there. Returns true and sets recStarted only when
     * rec.start does not throw.
     */
    public boolean startRecord() {
        Logger.d("FTD_ PIZ_ startRecord mDirection=" + CurrentRecord.getInstance().getDirection());
        CurrentRecord.getInstance().setRecordName(getRecordName(mContext, CurrentRecord.getInstance().getDirection(), CurrentRecord.getInstance().getNumber(), CurrentRecord.getInstance().getCrypt()));
        CurrentRecord.getInstance().setDateTime(getDatetime(""));
        rec = AudioRecorder.getInstance(mContext);
        try {
            CurrentRecord.getInstance().setDate(new Date());
            rec.start();
            recStarted = true;
            return true;
        } catch (Exception e) {

            // String.valueOf turns a null message into "null", so the contains checks below cannot
            // hit a null.
            String message = String.valueOf(e.getMessage());

            Logger.e("FTD_ startRecord message:" + message);
            Logger.e("FTD_ startRecord cause:" + e.getCause());

            // An unmounted SD card sets a flag in user_prefs, a folder that could not be created
            // changes nothing, and any other failure is passed to Utility.invalidSource.
            if (message.contains("errorFromAudioRecorderSDCardIsNotMounted")) {
                try {
                    SharedPreferences user_prefs = mContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                    user_prefs.edit().putBoolean("sd_card_is_not_mounted", true).apply();
                } catch (Exception e1) {
                    Logger.e("ERR_ :" + e1.getMessage());
                }
            } else if (!message.contains("errorFromAudioRecorderFolderCouldNotBeCreated")) {
                SharedPreferences user_prefs = mContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                Utility.invalidSource(user_prefs);
            }

            recStarted = false;

            return false;
        }
    }

    public void stopRecord(boolean forcerec, boolean isAddRecord) {
        Logger.d("FTD_ KIK_ PIZ_ stopRecord recStarted=" + recStarted);
        Logger.d("FTD_ KIK_ PIZ_ mDirection=" + CurrentRecord.getInstance().getDirection());
        // forcerec makes the stop task run even without a successful start. rec is null-checked
        // there, and a null filepath leaves only the release at the end.
        if (forcerec) recStarted = true;
        if (recStarted) {
            stopRecordTask(isAddRecord);
        }
    }
}
