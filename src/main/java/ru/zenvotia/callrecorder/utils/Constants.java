/*
 * Shared static values for the app: preference key names, broadcast action strings, recorder
 * audio-source and output-format codes, notification channel and notification ids, and request
 * codes for permission, activity-result and account flows. Nested classes group the audio source
 * and format values, and the other values sit directly on the outer class. A few fields are not
 * final: the two broadcast actions, recordedId, the overlay request codes and the audioSources
 * array. Any code can therefore reassign them at run time, and every reader sees the change.
 */
package ru.zenvotia.callrecorder.utils;

import android.media.MediaRecorder;

public class Constants {

    public static final String ENCRYPTION_PASSWORD = "YOUR_ENCRYPTION_PASSWORD";
    /**
     * Plain string value held as a key. Its meaning depends only on the code that reads it.
     */
    public static final String LICENSE_RUN_CHECK = "license_account_run_checking_procedure";


    public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    public static final String DROPBOX_ACCESS_KEY_NAME = "dropbox_access_key_name";
    public static final String DROPBOX_ACCESS_SECRET_NAME = "dropbox_access_secret_name";

    /**
     * Both broadcast actions are non-final, unlike the other strings. Reassigning one changes the
     * action seen by every sender and receiver that reads it afterwards.
     */
    public static String ACTION_INCOMING_CALL_STARTED = "ru.zenvotia.callrecorder.INCOMING_CALL_STARTED";
    public static String ACTION_DATABASE_RECORDS_CHANGED = "ru.zenvotia.callrecorder.DATABASE_RECORDS_CHANGED";

    /**
     * Audio source codes are plain literals from 1 to 7. They are not read from the platform,
     * unlike OutputFormatsInt below, which takes most of its values from MediaRecorder.
     */
    public static final class AudioSource {

        public static final int MIC = 1;
        public static final int VOICE_CALL = 2;
        public static final int VOICE_COMMUNICATION = 3;
        public static final int VOICE_UPLINK = 4;
        public static final int VOICE_DOWNLINK = 5;
        public static final int VOICE_RECOGNITION = 6;
        public static final int CAMCODER = 7;
        /**
         * The order differs from the numeric order: MIC comes first, then VOICE_COMMUNICATION
         * before VOICE_CALL. The array has eight entries and ends with 0, which matches none of
         * the named codes. The array is non-final and mutable.
         */
        public static int[] audioSources = {MIC, VOICE_COMMUNICATION, VOICE_CALL, VOICE_UPLINK, VOICE_DOWNLINK, VOICE_RECOGNITION, CAMCODER, 0 };
    }

    /**
     * String format keys. "mp3" and "wav" are the same values that DeviceProfile writes into the
     * "recorder_format" preference.
     */
    public static final class OutputFormats {

        public static final String DEFAULT      = "def";
        public static final String AMR          = "amr";
        public static final String THREE_GPP    = "3gp";
        public static final String MPEG_4       = "mp4";
        public static final String MP3          = "mp3";
        public static final String WAV          = "wav";
        public static final String PCM          = "pcm";

    }

    /**
     * Most of these values come from MediaRecorder.OutputFormat, so they can be passed to it
     * directly. DEFAULT (0), WEBM (9) and WAV (-1) are literals defined here.
     */
    public static final class OutputFormatsInt {

        public static final int DEFAULT = 0;
        public static final int AMR_NB = MediaRecorder.OutputFormat.AMR_NB;
        public static final int THREE_GPP = MediaRecorder.OutputFormat.THREE_GPP;
        public static final int MPEG_4 = MediaRecorder.OutputFormat.MPEG_4;
        public static final int WEBM = 9;
        public static final int AAC_ADTS = MediaRecorder.OutputFormat.AAC_ADTS;
        public static final int AMR_WB = MediaRecorder.OutputFormat.AMR_WB;
        public static final int WAV = -1;

    }

    public static final int notificationRecId = 6665;
    public static final String REC_ICON  = "icon_recording_call";

    /**
     * Non-final, unlike the neighbouring notification id, so code can change it at run time.
     */
    public static int recordedId = 6701;

    public static final String ACTION_REC = "action_call_recording";
    public static final String ACTION_REC_END = "action_call_recording_ended";
    public static final String ACTION_FTP = "action_ftp_clousd";
    public static final String ACTION_AUTO_EMAIL = "action_auto_email_cloud";

    /**
     * Part size in bytes for FileUtils.splitFile. For example, a 25,000,000-byte file becomes
     * parts of 10,000,000, 10,000,000 and 5,000,000 bytes.
     */
    public static final int MAX_UPLOAD_SIZE_FILE = 10000000;

    public static final int PICK_CONTACT = 201;

    /**
     * Permission request codes from 79 to 90 are all distinct. Android hands the request code back
     * in the permission result callback, and the code identifies which request answered.
     */
    public static final int PERM_MULTIPLE_WITHOUT_CONTACTS = 79;
    public static final int PERM_RECORD_AUDIO = 80;
    public static final int PERM_PHONE_STATE = 81;
    public static final int PERM_WRITE_EXTERNAL_STORAGE = 82;
    public static final int PERM_READ_CONTACTS = 83;
    public static final int PERM_SYSTEM_ALERT_WINDOW = 84;
    public static final int PERM_CALL_PHONE = 85;
    public static final int PERM_READ_CALL_LOG = 86;
    public static final int PERM_READ_CONTACTS_AND_WRITE_EXTERNAL_STORAGE = 87;
    public static final int PERM_PHONE_STATE_AND_RECORD_AUDIO = 88;
    public static final int PERM_REQUEST_MULTIPLE_PERMISSIONS = 89;
    public static final int PERM_READ_CALL_LOG_AND_CONTACTS = 90;
    /**
     * These two overlay request codes sit apart at 101 and 102, and they are non-final.
     */
    public static int PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW = 101;
    public static int PERM_REQUEST_CODE_SYSTEM_ALERT_WINDOW_AFTER = 102;

    /**
     * Channel id strings for notification channels. Each must be the same string wherever a
     * channel is created or posted to.
     */
    public static final String SERVICE_CHANNEL_ID = "SERVICE_CHANNEL_ID";
    public static final String UPLOAD_CHANNEL_ID = "UPLOAD_CHANNEL_ID";
    public static final String RECORD_CHANNEL_ID = "RECORD_CHANNEL_ID";


    /**
     * Activity request codes are grouped per service in separate numeric ranges: 601-605, 621-625,
     * 645, 665, 667-669 and 685-690. Codes therefore stay unique across services.
     */
    public static final int REQUEST_FTP_ADDRESS = 601;
    public static final int REQUEST_FTP_LOGIN = 602;
    public static final int REQUEST_FTP_PASSWORD = 603;
    public static final int REQUEST_FTP_ENCRYPTION = 604;
    public static final int REQUEST_FTP_SERVER_FOLDER = 605;

    public static final int REQUEST_DROPBOX_ADDRESS = 621;
    public static final int REQUEST_DROPBOX_LOGIN = 622;
    public static final int REQUEST_DROPBOX_PASSWORD = 623;
    public static final int REQUEST_DROPBOX_ENCRYPTION = 624;
    public static final int REQUEST_DROPBOX_SERVER_FOLDER = 625;

    public static final int REQUEST_ONEDRIVE_SERVER_FOLDER = 645;

    public static final int REQUEST_GMAIL_EMAIL_RECIPIENT = 667;
    public static final int REQUEST_GMAIL_EMAIL_SUBJECT = 668;
    public static final int REQUEST_GMAIL_EMAIL_BODY = 669;

    public static final int REQUEST_GOOGLE_DRIVE_SERVER_FOLDER = 665;
    public static final String PREF_ACCOUNT_NAME = "accountName";
    public static final String[] GOOGLEDRIVE_SCOPES = { "https://www.googleapis.com/auth/drive.metadata.readonly",
            "https://www.googleapis.com/auth/drive.file" };

    public static final String[] ONEDRIVE_SCOPES = {
            "wl.signin",
            "wl.basic",
            "wl.offline_access",
            "wl.skydrive_update"
    };

    public static final String[] GMAIL_SCOPES = { "https://www.googleapis.com/auth/gmail.labels",
            "https://www.googleapis.com/auth/gmail.insert", "https://mail.google.com/"};

    /**
     * Account, authorization and play-services request codes take their own range, from 1000 to
     * 1004.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1000;
    public static final int REQUEST_AUTHORIZATION = 1001;
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
    public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 1004;


    public static final String ONEDRIVE_CLIENT_ID = "YOUR_ONEDRIVE_CLIENT_ID";

    /**
     * Upload notification ids are spaced 1000 apart per service. This keeps each service's
     * notifications from replacing another's.
     */
    public static final int GOOGLE_UPLOAD_NOTIFICATION_ID = 21001;
    public static final int DROPBOX_UPLOAD_NOTIFICATION_ID = 22001;
    public static final int ONEDRIVE_UPLOAD_NOTIFICATION_ID = 23001;
    public static final int FTP_UPLOAD_NOTIFICATION_ID = 24001;
    public static final int GMAIL_EMAIL_UPLOAD_NOTIFICATION_ID = 25001;
    public static final int AUTO_EMAIL_UPLOAD_NOTIFICATION_ID = 26001;

    /**
     * Three consecutive ids.
     */
    public static final int FORCE_ID = 1812;
    public static final int FORCE_ID_RESTART = 1813;
    public static final int FORCE_ID_EVERYDAY = 1814;

    public static final int AFTER_RECORD_NOTIFY_ID = 1601;

    public static final int REQUEST_AUTO_EMAIL_LOGIN = 685;
    public static final int REQUEST_AUTO_EMAIL_PASS = 686;
    public static final int REQUEST_AUTO_EMAIL_RECIPIENT = 687;
    public static final int REQUEST_AUTO_EMAIL_SUBJECT = 688;
    public static final int REQUEST_AUTO_EMAIL_BODY = 689;
    public static final int REQUEST_AUTO_EMAIL_PORT = 690;

    public static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";

    public static final String MAIN_AD_UNIT_ID = "YOUR_MAIN_AD_UNIT_ID";

    public static final String SETTINGS_AD_UNIT_ID = "YOUR_SETTINGS_AD_UNIT_ID";

    public static final String INTERSTITIAL_1_UNIT_ID = "YOUR_INTERSTITIAL_1_UNIT_ID";

    public static final String INTERSTITIAL_2_UNIT_ID = "YOUR_INTERSTITIAL_2_UNIT_ID";

}
