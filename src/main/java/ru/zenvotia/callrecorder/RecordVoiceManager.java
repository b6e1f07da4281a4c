/*
 * Records one call's audio through a shared recorder and, when recording stops, decides whether to
 * keep, discard or ask about the resulting file. startRecord builds a record name and a timestamp,
 * stores the name in the shared CurrentRecord holder and starts the recorder. stopRecord runs
 * stopRecordTask, which stops the recorder, takes the file path back from that holder, measures
 * size and duration, optionally encrypts the file and then applies the user's after-record
 * preferences. Each constructor stores its instance in a static field, and a kept record triggers
 * a counting notification that hideRecordedNotice cancels.
 */
package ru.zenvotia.callrecorder;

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

import ru.zenvotia.callrecorder.encryption.EncryptAudioFile;
import ru.zenvotia.callrecorder.models.CurrentRecord;
import ru.zenvotia.callrecorder.recorder.AudioRecorder;
import ru.zenvotia.callrecorder.utils.Constants;
import ru.zenvotia.callrecorder.utils.FileUtils;
import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.Utility;

 public class RecordVoiceManager {

     /**
      * Null until the first constructor runs; after that it always points at the newest manager,
      * whichever thread built it.
      */
     private static RecordVoiceManager sInstance = null;

    private Context mContext;
    /**
     * Set true only by a successful startRecord or forced by stopRecord, and reset after a
     * successful stop in stopRecordTask.
     */
    private boolean recStarted = false;
     private String mNumber;
     private Date startTime;
     private Date endTime;
     /**
      * Epoch milliseconds as decimal text, set by startRecord and passed on unchanged to the save
      * or ask paths.
      */
     private String mDatetime;
     /**
      * "mm:ss" text filled in by stopRecordTask from the recorded file, not from the start and end
      * dates.
      */
     private String mDuration;
     private String mDirection;
     private String mRecordName;
     /**
      * Chooses both whether the file is encrypted on stop and the "e" or "d" marker used in the
      * name and in the saved record.
      */
     private boolean mCrypt;
     private AudioRecorder rec;

     public RecordVoiceManager(Context context, String number, String direction, Date startTime, boolean crypt) {
         this.mContext = context;
         this.mNumber = number;
         this.mDirection = direction;
         this.startTime = startTime;
         this.mCrypt = crypt;
         // Each new instance replaces the static one, so getExistingInstance returns the most
         // recently built manager.
         this.sInstance = this;
    }

     /**
      * Returns the manager most recently constructed, or null when none has been built yet.
      */
     public static synchronized RecordVoiceManager getExistingInstance() {
         if (sInstance == null) {
             return null;
         }
         return sInstance;
     }

     /**
      * Cancels the notification that showRecordedNotice posts under the same Constants.recordedId;
      * any failure is only logged.
      */
     public static void hideRecordedNotice(Context mContext) {
         try {
             NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
             if (notificationManager != null) notificationManager.cancel(Constants.recordedId);
         } catch (Exception e) {
             Logger.e(e.getMessage());
         }
    }

     /**
      * Returns the current time in epoch milliseconds as a string; the argument is returned
      * unchanged only if reading the clock throws.
      */
     private String getDatetime(String datetime) {
         try {
             Calendar cal = Calendar.getInstance();
             datetime = Long.toString(cal.getTimeInMillis());
         } catch (Exception e) {
             Logger.e(e.getMessage());
         }
         return datetime;
    }

     /**
      * Uses the absolute gap between the two dates in whole seconds, and minutes wrap at 60, so
      * 3,725 seconds gives "02:05" and hours are dropped. A null date on either side keeps
      * "00:00".
      */
     private String getDuration(Date endTime) {
         String duration = "00:00";
         try {
             if (endTime != null && startTime !=null) {
                 long sec = (Math.abs(endTime.getTime() - startTime.getTime())) / 1000;
                 long min = (sec / 60) % 60;
                 sec = sec % 60;
                 duration = Utility.withZero((int) min) + ":" + Utility.withZero((int) sec);
             }
         } catch (Exception e) {
             Logger.e(e.getMessage());
         }
         return duration;
    }

    /**
     * Asks MediaPlayer to open and prepare the file and reads its length in milliseconds. A failed
     * prepare is only logged, and the player is released after the length is read.
     */
    private String getFileDuration(String filePath) {
        long timeInMilliSeconds = -1;
        Logger.d("GRE_ filePath=" + filePath);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(filePath);
            mp.prepare();
        } catch (IOException e) {
            Logger.e("GRE_" + e.getMessage());
        }
        try {
            timeInMilliSeconds = mp.getDuration();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        mp.release();
        String duration = "00:00";
        if (timeInMilliSeconds != -1) {
            // Minutes do not wrap at 60, so 3,725,000 ms gives "62:05". A duration of -1 keeps
            // "00:00".
            long min = timeInMilliSeconds / 60000;
            long sec = (timeInMilliSeconds / 1000) % 60;
            duration = Utility.withZero((int)min) + ":" + Utility.withZero((int)sec);
        }
        return duration;
    }

     /**
      * Reads the duration tag through MediaMetadataRetriever. A missing tag makes parseInt throw,
      * and any failure returns "00:00". Minutes wrap at 60, so 3,725,000 ms gives "02:05".
      */
     private String getMetadataDuration(String filePath) {
         try {
             Uri uri = Uri.parse(filePath);
             MediaMetadataRetriever mmr = new MediaMetadataRetriever();
             mmr.setDataSource(mContext, uri);
             String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
             int millSecond = Integer.parseInt(durationStr);
             int sec = (millSecond / 1000) % 60;
             int min = (millSecond / (1000 * 60)) % 60;
             return Utility.withZero(min) + ":" + Utility.withZero(sec);
         } catch (Exception e) {
             Logger.e(e.getMessage());
             return "00:00";
         }
    }

    /**
     * Builds "rec", then the two-digit year, month, day, hour, minute and second, then "c", the
     * first letter of the direction, "c", the number, "c" and the crypt marker. For direction
     * "out", number "555" and no encryption, this gives "rec" plus twelve digits plus "coc555cd".
     * An empty or null direction throws, and the name falls back to the error string resource.
     */
    private String getRecordName(Context mContext, String direction, String mNumber, boolean mCrypt)
    {

        String name;
        try {
            Calendar cal = Calendar.getInstance();
            int NewSec = cal.get(Calendar.SECOND);
            int NewMin = cal.get(Calendar.MINUTE);
            int NewHour = cal.get(Calendar.HOUR_OF_DAY);
            int NewMday = cal.get(Calendar.DAY_OF_MONTH);
            int NewMonth = cal.get(Calendar.MONTH) + 1;
            int NewYear = cal.get(Calendar.YEAR);

            String currentTime = "c" + direction.substring(0, 1)  + "c" + mNumber;

            String mCryptStr = "d";
            if (mCrypt) {
                mCryptStr = "e";
            }
            name = "rec"
                    + String.valueOf(NewYear % 100)
                    + Utility.withZero(NewMonth)
                    + Utility.withZero(NewMday)
                    + Utility.withZero(NewHour)
                    + Utility.withZero(NewMin)
                    + Utility.withZero(NewSec)
                    + currentTime + "c" + mCryptStr;
            return name;
        } catch (Exception e) {
            Logger.e(e.getMessage());
            name = mContext.getString(R.string.error);
            return name;
        }
    }

    /**
     * Runs only when the after-record option is not "after_record_ask" and the notification-icon
     * preference is on, which it is by default.
     */
    private static void showRecordedNotice(Context mContext) {
        try {
            SharedPreferences mSharedPreferences = mContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
            final String optionSelected = mSharedPreferences.getString("after_record", "after_record_auto");
            if (!optionSelected.equalsIgnoreCase("after_record_ask")
                    && mSharedPreferences.getBoolean("icon_recorded_call_in_notifications_bar", true)) {

                SharedPreferences sharedPreferences = mContext.getSharedPreferences("main_prefs", Context.MODE_PRIVATE);
                // The stored count plus one becomes the notification number and the badge, and is
                // saved back, so each posted notice raises the count by one.
                int numberOfRecords = sharedPreferences.getInt("number_of_call_records", 0) + 1;
                android.support.v4.app.NotificationCompat.Builder mBuilder;
                NotificationManager notificationManager;

                notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android O on, a notification must go through a channel, so the channel is
                // registered before the builder is tied to its id.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel notificationChannel = new NotificationChannel("RECORD_CHANNEL_ID", "CallRecorder Record", importance);
                    if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
                    notificationChannel.setShowBadge(true);
                    mBuilder = new NotificationCompat.Builder(mContext, "RECORD_CHANNEL_ID");
                } else {
                    mBuilder = new NotificationCompat.Builder(mContext);
                }

                mBuilder.setContentTitle(mContext.getResources().getString(R.string.new_call_recording));
                mBuilder.setContentText(mContext.getResources().getString(R.string.app_name));
                mBuilder.setSmallIcon(R.drawable.ic_stat_callrecorder_4_1_new_record);
                Logger.d("DSE_ numMessages=" + numberOfRecords);
                mBuilder.setNumber(numberOfRecords);
                Utility.setBadge(mContext, numberOfRecords);
                sharedPreferences.edit().putInt("number_of_call_records", numberOfRecords).apply();
                mBuilder.setAutoCancel(true);

                //Creating new Intent
                Intent notifyIntent = new Intent(mContext, MainActivity.class);
                notifyIntent.setAction("action_call_recording_ended");
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // FLAG_ONE_SHOT lets the tap intent fire once. The NEW_TASK and CLEAR_TASK flags
                // open MainActivity in a fresh task with the recording-ended action.
                PendingIntent intent = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_ONE_SHOT);
                mBuilder.setContentIntent(intent);

                NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager!=null) mNotificationManager.notify(Constants.recordedId, mBuilder.build());
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * If stopping the recorder throws, this recording is marked invalid and all file handling is
     * skipped, so recStarted also keeps its value.
     */
    private void stopRecordTask(boolean isNeedSaveRecord) {

        boolean errorWhileTryStopAudioRecord = false;
        SharedPreferences mSharedPreferences = mContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        boolean isRecordAdd = false;
        try {
            if (rec != null) rec.stop();
        } catch (Exception e1) {
            Logger.e(e1.getMessage());
            errorWhileTryStopAudioRecord = true;
            Utility.invalidThisTimeRecord(mSharedPreferences);
        }
        if (!errorWhileTryStopAudioRecord) {
            String filePath = CurrentRecord.getInstance().getFilepath();
            // Clearing the shared path after reading it keeps a later stop from handling the same
            // file again.
            CurrentRecord.getInstance().setFilepath(null);
            File yourFile = null;

            // Stays "0" when the path is null, because new File(null) throws, or when measuring
            // fails.
            String fSize = "0";
            try {
                yourFile = new File(filePath);
                fSize = String.valueOf(FileUtils.getFolderSize(yourFile));
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }

            // The file is handled only when a recording was started and the recorder left a path.
            if (recStarted && filePath != null) {
                String optionSelected = mSharedPreferences.getString("after_record", "after_record_auto");
                mDuration = getFileDuration(filePath);
                String cryptValue = "d";
                Logger.d("GRE_ ERR_ mDuration=" + mDuration);
                try {
                    if (mCrypt) {
                        // This "e"/"d" marker matches the suffix that getRecordName put on the
                        // record name.
                        cryptValue = "e";
                        // Encryption runs before the keep, discard or ask choice, so every later
                        // step works on the already processed file at the same path.
                        EncryptAudioFile.encodeFile(mContext, filePath);
                    }

                    if (optionSelected.equalsIgnoreCase("after_record_ask")) {
                        Logger.d("DSE_ here 1");
                        Random r = new Random();
                        // Gives an id from AFTER_RECORD_NOTIFY_ID + 10 to AFTER_RECORD_NOTIFY_ID +
                        // 109, since nextInt(100) returns 0 to 99.
                        int randomNumber = Constants.AFTER_RECORD_NOTIFY_ID + r.nextInt(100) + 10;
                        Utility.callDialogAskActionAfterRecord(mContext, mRecordName, filePath, mNumber,
                                mDatetime, mDuration, mDirection, fSize, cryptValue, randomNumber, mSharedPreferences);
                    } else {
                        Logger.d("DSE_ here 2");
                        String[] durArr = mDuration.split(":");
                        // Turns the "mm:ss" text back into seconds, so "02:05" gives 125 and
                        // "62:05" gives 3725.
                        int warnCallDurationLocal = Integer.parseInt(durArr[0]) * 60 + Integer.parseInt(durArr[1]);
                        // A size that is not a plain integer throws here. The outer catch then
                        // leaves the file in place and adds no record.
                        int warnCallSizeLocal = Integer.parseInt(fSize);
                        // The checks run in order: too short, then too small, then save or delete.
                        // A threshold of 0 turns its check off. With after_rec_duration 10, a
                        // "00:07" recording gives 7 < 10, and the file is deleted before the size
                        // check is reached.
                        if (mSharedPreferences.getInt("after_rec_duration", 0) != 0
                                && warnCallDurationLocal < mSharedPreferences.getInt("after_rec_duration", 0)) {
                            if (yourFile.exists()) {
                                try {
                                    boolean deleted = yourFile.delete();
                                    Logger.d((deleted ? "file Deleted :" : "file not Deleted :") + filePath);
                                } catch (Exception e) {
                                    Logger.e(e.getMessage());
                                }
                            }
                        } else if (mSharedPreferences.getInt("after_rec_size", 0) != 0
                                && warnCallSizeLocal < mSharedPreferences.getInt("after_rec_size", 0)) {
                            if (yourFile.exists()) {
                                try {
                                    boolean deleted = yourFile.delete();
                                    Logger.d((deleted ? "file Deleted :" : "file not Deleted :") + filePath);
                                } catch (Exception e) {
                                    Logger.e(e.getMessage());
                                }
                            }
                        } else if (isNeedSaveRecord) {
                            isRecordAdd = Utility.addRecord(mContext, mRecordName, filePath, mNumber,
                                    mDatetime, mDuration, mDirection, fSize, cryptValue);
                        } else {
                            // When saving was not requested and neither threshold applied, the
                            // recording is removed.
                            if (yourFile.exists()) {
                                try {
                                    boolean deleted = yourFile.delete();
                                    Logger.d((deleted ? "file Deleted :" : "file not Deleted :") + filePath);
                                } catch (Exception e) {
                                    Logger.e(e.getMessage());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
            // Reset even when the path was null, so a later stopRecord skips the file work unless
            // saving is forced.
            recStarted = false;
        }
        // The notice follows only a record added here; the ask-dialog path never posts it from
        // this method.
        if (isRecordAdd) showRecordedNotice(mContext);
    }

    public Date getStartTime() {
        return startTime;
    }

     /**
      * Returns true once the recorder starts. On failure it returns false, and the exception
      * message picks what is stored: a not-mounted card sets a preference flag, a folder that
      * could not be created stores nothing, and any other error marks the audio source invalid.
      */
     public boolean startRecord() {
         Logger.d("FTD_ startRecord");
        mRecordName = getRecordName(mContext, mDirection, mNumber, mCrypt);
        // The empty string is only the fallback if reading the clock fails.
        mDatetime = getDatetime("");
        // Record on call
        CurrentRecord.getInstance().setRecordName(mRecordName);
        rec = AudioRecorder.getInstance(mContext);
        try {
            // A start time passed to the constructor is kept; only a null one is replaced with
            // now.
            if (startTime==null) startTime = new Date();
            rec.start();
            recStarted = true;
            return true;
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so the contains checks below cannot
            // throw.
            String mes = String.valueOf(e.getMessage());
            Logger.e("FTD_ startRecord message:" + e.getMessage());
            Logger.e("FTD_ startRecord cause:" + e.getCause());
            if (mes.contains("errorFromAudioRecorderSDCardIsNotMounted")) {
                try {
                    SharedPreferences mSharedPreferences = mContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                    mSharedPreferences.edit().putBoolean("sd_card_is_not_mounted", true).apply();
                } catch (Exception e1) {
                    Logger.e("ERR_ :" + e1.getMessage());
                }
            } else if (!mes.contains("errorFromAudioRecorderFolderCouldNotBeCreated")) {
                SharedPreferences mSharedPreferences = mContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
                Utility.invalidSource(mSharedPreferences);
            }
             recStarted = false;
            return false;
        }
    }

     /**
      * Passing isNeedSaveRecord as true forces the stop and file handling even if no successful
      * start was recorded.
      */
     public void stopRecord(boolean isNeedSaveRecord, boolean serviceWasForegroundBeforeCall) {
         Logger.d("FTD_ KIK_ stopRecord recStarted=" + recStarted);
         if (isNeedSaveRecord) {
             recStarted = true;
         }
         if (recStarted) {
             endTime = new Date();
             stopRecordTask(isNeedSaveRecord);
         }
    }
}
