/*
 * Static helpers that take the Context or SharedPreferences they work on. Two preference files
 * meet here: main_prefs holds the paid state, the first-launch flag, the badge count and a stored
 * upload token, while user_prefs holds the settings and the error flags that the invalid* methods
 * set and unsupportedDialog reads and clears. The static player fields tie successive playFile
 * calls together: each call stops the previous update loop, releases Player and deletes the
 * previous decrypted copy. Many methods log an exception and return a default rather than throw.
 */
package ru.zenvotia.callrecorder.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ru.zenvotia.callrecorder.CallRecorderService;
import ru.zenvotia.callrecorder.R;
import ru.zenvotia.callrecorder.clouds.auto_email.AutoEmailUploadTask;
import ru.zenvotia.callrecorder.clouds.dropbox.DropboxClientFactory;
import ru.zenvotia.callrecorder.clouds.dropbox.DropboxUploadTask;
import ru.zenvotia.callrecorder.clouds.ftp.FtpUploadMainTask;
import ru.zenvotia.callrecorder.clouds.ftp.upload.UploadService;
import ru.zenvotia.callrecorder.clouds.gmail_auto_email.GmailEmailUploadTask;
import ru.zenvotia.callrecorder.clouds.googledrive.GoogleDriveUploadTask;
import ru.zenvotia.callrecorder.clouds.onedrive.OnedriveUploadTask;
import ru.zenvotia.callrecorder.databases.DBRecordsManager;
import ru.zenvotia.callrecorder.databases.DBRecordsManagerFav;
import ru.zenvotia.callrecorder.databases.FiltersManager;
import ru.zenvotia.callrecorder.dialogs.AfterCallDialogActivity;
import ru.zenvotia.callrecorder.dialogs.PasswordDialogActivity;
import ru.zenvotia.callrecorder.encryption.EncryptAudioFile;
import ru.zenvotia.callrecorder.models.Filters;
import ru.zenvotia.callrecorder.models.Records;
import ru.zenvotia.callrecorder.player.Player;
import ru.zenvotia.callrecorder.receivers.AlarmReceiver;
import ru.zenvotia.callrecorder.receivers.NetworkConnectionReceiver;

/**
 * Static helpers used from every part of the app: licence state, service and alarms, numbers and
 * contacts, records, playback, cloud upload and small UI jobs.
 */
public class Utility {

    /**
     * Package of the separate licence app. It hands its key to LicenseActivity38985433.
     */
    private static final String LICENSE_PACKAGE = "ru.zenvotia.callrecorderlicense";
    /**
     * main_prefs key of the paid state written by setPaid.
     */
    private static final String PAID = "paid_version";
    /**
     * main_prefs key set once the first launch has been prepared.
     */
    private static final String FIRST_LAUNCH_DONE = "first_launch_done";
    /**
     * user_prefs keys of the recorder errors that PrefsConstants does not name.
     */
    private static final String NO_SPACE_ON_DEVICE = "no_space_left_on_device";
    /**
     * Both keys sit in the keys array of unsupportedDialog, which shows and clears them with the
     * PrefsConstants flags.
     */
    private static final String INVALID_THIS_TIME_RECORD = "invalid_this_time_record";
    /**
     * MainActivity starts CallRecorderService again when a request with this code returns.
     */
    private static final int REQUEST_RESTART_SERVICE = 15487;
    /**
     * A record waits in this sub-folder of its folder until the user keeps it, see
     * callDialogAskActionAfterRecord and AfterCallDialogActivity.
     */
    private static final String ASK_FOLDER = "tmp";

    /**
     * Loaded once by getTypeface on first use and then kept for the life of the process.
     */
    private static Typeface sTypeface;

    /**
     * Main-looper handler made by the first playFile call and used by every later one, so one
     * handler runs all update posts.
     */
    private static Handler sPlayerHandler;
    /**
     * The updater of the latest playFile call, kept so the next call can remove its pending posts
     * before posting its own.
     */
    private static Runnable sPlayerUpdater;
    /**
     * Decrypted copy of the record now loaded; the next playFile call deletes it. Null when the
     * record played was not encrypted.
     */
    private static File sDecodedFile;

    /**
     * Palette for getLetterBitmap; String.hashCode is fixed for a given text, so a seed maps to
     * the same entry every time.
     */
    private static final int[] LETTER_COLORS = {
            0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
            0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFF8A65,
            0xFFD4E157, 0xFFFFD54F, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE
    };

    // ************************************************************************ Licence

    public static boolean isPaid(Context context) {
        // Any failure reading the preferences counts as the free version.
        try {
            return context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).getBoolean(PAID, false);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        }
    }

    /**
     * The value goes into whatever file main_prefs is, while isPaid reads only the file named
     * main_prefs, so callers pass that one. apply changes the in-memory value at once and writes
     * to disk later.
     */
    public static void setPaid(Context context, SharedPreferences main_prefs, boolean paid) {
        Logger.d("FFF_ setPaid " + paid);
        main_prefs.edit().putBoolean(PAID, paid).apply();
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, and
     * that exception is the only signal used.
     */
    private static boolean isLicenseAppInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(LICENSE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The paid state holds only while the licence app is installed; without it the state is
     * cleared, and a paid install is told.
     */
    public static void checkLic(Context context) {
        // While the licence app is present nothing changes here, so the paid flag keeps whatever
        // value it has.
        if (!isLicenseAppInstalled(context)) {
            Logger.d("FFF_ licence app not installed");
            // Checked before the flag is cleared, so only an install that was paid sees the
            // message; a free one is cleared silently.
            if (isPaid(context)) {
                showMessage(context, R.string.licence_not_confirmed);
            }
            setPaid(context, context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE), false);
        }
    }

    /**
     * Asks the licence app again: it is started so that it hands its key to
     * LicenseActivity38985433. When it is gone, a paid install is told and turned back to free.
     */
    public static void checkLicAccount(Activity activity, SharedPreferences main_prefs, boolean isPro) {
        try {
            // The launch intent is null when the licence package is missing or has no launchable
            // activity.
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(LICENSE_PACKAGE);
            if (intent != null) {
                // Started for a result with the same request code that dialogNoPermissions uses
                // for the settings screen.
                activity.startActivityForResult(intent, REQUEST_RESTART_SERVICE);
            } else {
                setPaid(activity, main_prefs, false);
                if (isPro) {
                    showMessage(activity, R.string.licence_not_confirmed);
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
            // A failure starting the licence app also turns the install back to free, but without
            // a message.
            setPaid(activity, main_prefs, false);
        }
    }

    /**
     * Clears the paid flag, tells the user and closes the calling activity; the toast is posted to
     * the main looper, so it still shows after finish.
     */
    public static void handleLicenseFailure(Activity activity) {
        setPaid(activity, activity.getSharedPreferences("main_prefs", Context.MODE_PRIVATE), false);
        showMessage(activity, R.string.licence_not_confirmed);
        activity.finish();
    }

    public static void payDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.full_version_title);
        builder.setMessage(R.string.full_version_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.full_version_buy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Opens the store page of the licence package; with no app to handle market
                    // links, ActivityNotFoundException leads to the toast below.
                    intent.setData(Uri.parse("market://details?id=" + LICENSE_PACKAGE));
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.e(e.getMessage());
                    showMessage(activity, R.string.network_is_not_available);
                }
            }
        });
        builder.create().show();
    }

    // ************************************************************************ Service and start-up

    /**
     * From the background on O and later only a foreground start is allowed.
     */
    public static void startService(Context context) {
        Intent intent = new Intent(context, CallRecorderService.class);
        try {
            // A plain start is tried first; on O and later the system throws IllegalStateException
            // for it while the app is in the background.
            context.startService(intent);
        } catch (IllegalStateException e) {
            Logger.e(e.getMessage());
            // Below O the failure is only logged and the service stays down. After
            // startForegroundService the service has to call startForeground within the system's
            // time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            }
        }
    }

    /**
     * Arms the alarms AlarmReceiver answers: the service is started again every half hour and the
     * licence checked once a day.
     */
    public static void startForce(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent restart = new Intent(context, AlarmReceiver.class);
        restart.setAction("ru.zenvotia.callrecorder.startService");
        // A fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent on every
        // call, and setting an alarm for an existing PendingIntent replaces the earlier one, so
        // calling startForce again re-arms rather than doubles the alarm.
        PendingIntent restartIntent = PendingIntent.getBroadcast(context, Constants.FORCE_ID_RESTART, restart, PendingIntent.FLAG_UPDATE_CURRENT);
        // Inexact, so the system may batch and shift firings; elapsed-realtime time counts from
        // boot and WAKEUP wakes the device. The first firing comes one interval from now, not at
        // once.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, restartIntent);

        Intent licence = new Intent(context, AlarmReceiver.class);
        licence.setAction("ru.zenvotia.callrecorder.checkLicence");
        // Its own request code and action keep this PendingIntent apart from the restart one, so
        // neither alarm replaces the other.
        PendingIntent licenceIntent = PendingIntent.getBroadcast(context, Constants.FORCE_ID_EVERYDAY, licence, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, licenceIntent);
    }

    /**
     * Compares class names against the running-services list; from O that list holds only the
     * caller's own services, which covers this use. Any failure reports false.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return false;
    }

    /**
     * On the first launch the recorder gets the default device profile, the same one the reset of
     * the record settings applies.
     */
    public static void firstTimeLaunch(Context context, SharedPreferences main_prefs) {
        // The flag is written only after applyProfile returns, so a launch that fails inside it
        // tries again on the next launch.
        if (main_prefs.getBoolean(FIRST_LAUNCH_DONE, false)) {
            return;
        }
        DeviceProfile.applyProfile(context);
        main_prefs.edit().putBoolean(FIRST_LAUNCH_DONE, true).apply();
    }

    /**
     * With password protection on, the password is asked until it has been given in this run.
     */
    public static void initEverytime(Activity activity, SharedPreferences user_prefs, SharedPreferences main_prefs) {
        // Shown only while the switch in user_prefs is on and the passed flag in main_prefs is
        // still false; the password activity opens on top of the caller, which stays underneath.
        if (user_prefs.getBoolean(PrefsConstants.SW_PASSPROTECT, false)
                && !main_prefs.getBoolean(PrefsConstants.SW_PASSPROTECT_PASSED, false)) {
            Intent intent = new Intent(activity, PasswordDialogActivity.class);
            intent.putExtra("check", true);
            activity.startActivity(intent);
        }
    }

    /**
     * Tells what the recorder flagged since the last time. A device that records with no source is
     * offered the profile that works on most devices; the other flags are shown once and cleared.
     */
    public static void unsupportedDialog(Activity activity, final SharedPreferences user_prefs) {
        // This dialog takes precedence: while it is offered, the other flags are left set and wait
        // for a later call.
        if (user_prefs.getBoolean(PrefsConstants.UNSUPPORTED_FULL_DEVICE, PrefsConstants.UNSUPPORTED_FULL_DEVICE_DEF)
                && !user_prefs.getBoolean(PrefsConstants.UNSUPPORTED_FULL_DEVICE_SETTINGS, PrefsConstants.UNSUPPORTED_FULL_DEVICE_SETTINGS_DEF)
                && !user_prefs.getBoolean(PrefsConstants.UNSUPPORTED_FULL_DEVICE_SETTINGS_DONT_SHOW_DIALOG, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.attention);
            builder.setMessage(R.string.unsupported_device_message);
            builder.setPositiveButton(R.string.unsupported_device_apply, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Setting this flag makes the condition above false, so after applying, the
                    // dialog is not offered again.
                    user_prefs.edit().putBoolean(PrefsConstants.UNSUPPORTED_FULL_DEVICE_SETTINGS, true).apply();
                    DeviceProfile.setUnsupportedDeviceProfile(user_prefs);
                }
            });
            builder.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining for good also makes the condition false; the full-device flag
                    // itself is never cleared here.
                    user_prefs.edit().putBoolean(PrefsConstants.UNSUPPORTED_FULL_DEVICE_SETTINGS_DONT_SHOW_DIALOG, true).apply();
                }
            });
            // Cancel changes nothing, so the same dialog comes back on the next call.
            builder.setNeutralButton(android.R.string.cancel, null);
            builder.create().show();
            return;
        }

        StringBuilder message = new StringBuilder();
        // keys and texts are parallel arrays, entry i of texts being the message for flag i, so
        // both must change together. Example: with the no-space and record-failed flags set, the
        // message is those two texts joined by a blank line, and both flags are cleared.
        String[] keys = {PrefsConstants.SD_CARD_IS_NOT_MOUNTED, PrefsConstants.UNSUPPORTED_SOURCE_DEVICE,
                PrefsConstants.UNSUPPORTED_OUTPUT_DEVICE, NO_SPACE_ON_DEVICE, INVALID_THIS_TIME_RECORD};
        int[] texts = {R.string.sd_card_not_mounted_message, R.string.unsupported_source_message,
                R.string.unsupported_output_message, R.string.no_space_message, R.string.record_failed_message};
        SharedPreferences.Editor editor = user_prefs.edit();
        for (int i = 0; i < keys.length; i++) {
            if (user_prefs.getBoolean(keys[i], false)) {
                if (message.length() > 0) {
                    message.append("\n\n");
                }
                message.append(activity.getString(texts[i]));
                editor.putBoolean(keys[i], false);
            }
        }
        // With no flag set nothing was put into the editor, so returning before apply writes
        // nothing.
        if (message.length() == 0) {
            return;
        }
        // Flags are cleared before the dialog shows, so each is reported once even if the dialog
        // is dismissed unread.
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.attention);
        builder.setMessage(message.toString());
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Turning recording on makes sure the service runs; CallReceiver reads the switch itself.
     */
    public static void enableRecording(Activity activity, boolean enabled) {
        Logger.d("DEB_ enableRecording " + enabled);
        // Turning recording off does not stop the service here.
        if (enabled) {
            startService(activity.getApplicationContext());
        }
    }

    /**
     * NetworkConnectionReceiver is needed only while some cloud upload is on.
     */
    public static void controlConnectivityNetvork(Context context, SharedPreferences user_prefs) {
        setNetworkReceiverEnabled(context, isSupportCloudDrive(user_prefs));
    }

    /**
     * Turns the receiver on whatever the cloud settings; a later controlConnectivityNetvork call
     * can turn it off again.
     */
    public static void enableConnectivityNetvork(Context context) {
        setNetworkReceiverEnabled(context, true);
    }

    private static void setNetworkReceiverEnabled(Context context, boolean enabled) {
        try {
            // The component state is stored by the system and lasts across restarts until changed;
            // DONT_KILL_APP keeps the running process alive during the change.
            context.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(context, NetworkConnectionReceiver.class),
                    enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    public static boolean isDeviceOnline(Context context, boolean onlyWifi) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        // No active network, or one that is not yet connected, counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        // With onlyWifi a connected mobile network gives false; without it any connected network
        // gives true.
        return !onlyWifi || networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * OK opens the system details screen of this package, where the permissions can be granted.
     */
    public static void dialogNoPermissions(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.no_permissions_message);
        // Back and outside taps do not close it; only the buttons do.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    // The request code makes the caller start the service again on return, now
                    // with any permissions the user granted.
                    activity.startActivityForResult(intent, REQUEST_RESTART_SERVICE);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        });
        builder.create().show();
    }

    // ************************************************************************ Numbers and contacts

    /**
     * Every number of filters_table with its list, "black" or "white", keyed as stored (cleaned).
     */
    public static HashMap<String, String> getNumberDB(Context context) {
        HashMap<String, String> numbers = new HashMap<>();
        try {
            List<Filters> filters = FiltersManager.getDataSource(context).read();
            for (Filters item : filters) {
                // Rows with a null number or list type are skipped. A number listed twice keeps
                // the type of the later row in read order; a failure returns the map built so far,
                // possibly empty.
                if (item.getNumber() != null && item.getListType() != null) {
                    numbers.put(item.getNumber(), item.getListType());
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return numbers;
    }

    /**
     * The phone numbers of all contacts, cleaned like every number the app stores.
     */
    public static ArrayList<String> getContactNumbers(Context context) {
        ArrayList<String> numbers = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Cleaned before the duplicate check, so "+7 123" and "+7123" count once; a
                    // number with no digit or sign left is dropped.
                    String number = cleanNumber(cursor.getString(0));
                    if (number.length() > 0 && !numbers.contains(number)) {
                        numbers.add(number);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return numbers;
    }

    /**
     * The contact's display name, or the number itself when no contact has it. Never null.
     */
    public static String getContactName(Context context, String number) {
        // Null gives an empty string, but a blank number is returned unchanged; the lookup runs
        // only for a number with some non-space character.
        if (number == null) {
            return "";
        }
        if (number.trim().length() == 0) {
            return number;
        }
        Cursor cursor = null;
        try {
            // PhoneLookup takes the number as the last path segment, so it is URI-encoded; '#' or
            // '+' would otherwise break the path.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                // A contact whose name is blank falls through, and the number is returned instead.
                if (name != null && name.trim().length() > 0) {
                    return name;
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return number;
    }

    /**
     * Keeps digits, '+', '*' and '#', as the lists do when they store a number; null gives "".
     */
    public static String cleanNumber(String number) {
        // Example: "+7 (123) 45-67" becomes "+71234567". A '+' is kept wherever it stands, so
        // "1+2" stays "1+2", which isValidPhoneNumber then rejects.
        if (number == null) {
            return "";
        }
        return number.trim().replaceAll("[^\\d+*#]", "");
    }

    /**
     * A valid number is already in the stored form: an optional leading '+', then digits, '*'
     * or '#'. "+1 (555) 010-0199" is not valid and is offered for cleaning.
     */
    public static boolean isValidPhoneNumber(String number) {
        // Examples: "+123" and "*#06#" match; "" and "+" do not, since one digit, '*' or '#' is
        // required; "1+2" fails because '+' may only lead.
        return number != null && number.matches("\\+?[\\d*#]+");
    }

    public static void addDBFilter(Context context, String number, String name) {
        // "black" is the list value stored for a filtered number and "white" for an exception.
        addFiltersRow(context, number, name, "black");
    }

    public static void addDBException(Context context, String number, String name) {
        addFiltersRow(context, number, name, "white");
    }

    private static void addFiltersRow(Context context, String number, String name, String list) {
        try {
            Filters item = new Filters();
            item.setNumber(number);
            // A null name falls back to the number so the row always has a label. The number is
            // stored as given, neither cleaned nor checked against existing rows here.
            item.setName(name != null ? name : number);
            item.setListType(list);
            FiltersManager.getDataSource(context).insert(item);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * A circle in a colour chosen by seed, with the first letter or digit of text. Null when text
     * has none.
     */
    public static Bitmap getLetterBitmap(Context context, String text, String seed) {
        try {
            if (text == null) {
                return null;
            }
            String letter = null;
            // Example: "  ana" yields 'A'; "+()" has no letter or digit and gives null.
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetterOrDigit(text.charAt(i))) {
                    letter = text.substring(i, i + 1).toUpperCase(Locale.getDefault());
                    break;
                }
            }
            if (letter == null) {
                return null;
            }
            // 48 dp in pixels: at density 2.0 the bitmap is 96 by 96 and the letter size 48 px.
            int size = (int) (48 * context.getResources().getDisplayMetrics().density);
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            String key = seed != null ? seed : text;
            Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The mask clears the sign bit so the remainder is never negative: a hash of -1
            // becomes 2147483647, and 2147483647 % 17 is 8. Without a seed the shown text picks
            // the colour.
            circle.setColor(LETTER_COLORS[(key.hashCode() & 0x7fffffff) % LETTER_COLORS.length]);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(size / 2f);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down until the glyph height is centred on the circle.
            canvas.drawText(letter, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
            return bitmap;
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return null;
        }
    }

    // ************************************************************************ Records

    public static boolean addRecord(Context context, String name, String filePath, String number, String dateTime,
                                    String duration, String direction, String fileSize, String crypt) {
        try {
            Records records = new Records();
            records.setName(name);
            records.setFilepath(filePath);
            records.setContactNumber(number);
            // The contact name is looked up at insert time; a null number stores a null name, and
            // the note starts empty.
            records.setContactName(number != null ? getContactName(context, number) : null);
            records.setDatetime(dateTime);
            records.setDuration(duration);
            records.setDirection(direction);
            records.setNote("");
            records.setFilesize(numericSize(fileSize, filePath));
            records.setCrypt(crypt);
            // The insert's result is returned; any exception gives false, so the caller can tell a
            // failed insert.
            return DBRecordsManager.getDataSource(context).insert(records);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        }
    }

    public static boolean addRecordFav(Context context, String name, String filePath, String number, String contactName,
                                       String dateTime, String duration, String direction, String note,
                                       String fileSize, String crypt) {
        try {
            Records records = new Records();
            records.setName(name);
            records.setFilepath(filePath);
            records.setContactNumber(number);
            records.setContactName(contactName);
            records.setDatetime(dateTime);
            records.setDuration(duration);
            records.setDirection(direction);
            // Unlike addRecord, the contact name and note come from the caller; a null note is
            // stored as an empty one.
            records.setNote(note != null ? note : "");
            records.setFilesize(numericSize(fileSize, filePath));
            records.setCrypt(crypt);
            return DBRecordsManagerFav.getDataSource(context).insert(records);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return false;
        }
    }

    /**
     * The lists parse the size as bytes, so anything else is replaced by the file's length.
     */
    private static String numericSize(String fileSize, String filePath) {
        try {
            // Example: "2048" stays "2048" and "0123" becomes "123"; "2 MB", " 12" or null throw
            // and fall to the file's length.
            return String.valueOf(Long.parseLong(fileSize));
        } catch (Exception e) {
            // File.length is 0 for a missing file, and a null path also gives "0".
            return String.valueOf(filePath != null ? new File(filePath).length() : 0);
        }
    }

    /**
     * The record waits in the "tmp" sub-folder of its folder, out of the list, until the user
     * answers in AfterCallDialogActivity: OK moves it back up and adds it, Cancel deletes it.
     */
    public static void callDialogAskActionAfterRecord(Context context, String name, String filePath, String number,
                                                      String dateTime, String duration, String direction,
                                                      String fileSize, String crypt, int notificationId,
                                                      SharedPreferences user_prefs) {
        // path stays the original when the move fails or the moved file is not found, so the
        // question then points at the file where it was.
        String path = filePath;
        try {
            File file = new File(filePath);
            // Example: <folder>/a.wav is moved to <folder>/tmp/a.wav under the same name.
            String askFolder = file.getParent() + File.separator + ASK_FOLDER;
            FileUtils.moveFile(file.getParent(), file.getName(), askFolder, file.getName(), user_prefs);
            File moved = new File(askFolder, file.getName());
            if (moved.exists()) {
                path = moved.getAbsolutePath();
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }

        // The notification is posted before the dialog opens, so the question stays reachable if
        // the dialog is closed unanswered; both carry the same extras.
        afterRecordNotification(context, name, path, number, dateTime, duration, direction, fileSize, crypt, notificationId);

        try {
            Intent intent = afterCallIntent(context, name, path, number, dateTime, duration, direction, fileSize, crypt, notificationId);
            // context may be a service or receiver context, and starting an activity from one
            // needs FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * The notification that brings the question back while it is unanswered. -1 means there is
     * none.
     */
    public static void afterRecordNotification(Context context, String name, String filePath, String number,
                                               String dateTime, String duration, String direction,
                                               String fileSize, String crypt, int notificationId) {
        if (notificationId == -1) {
            return;
        }
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            // Creating a channel that already exists is allowed and keeps the user's settings for
            // it, so this can run on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(Constants.RECORD_CHANNEL_ID, "CallRecorder Record", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            Intent intent = afterCallIntent(context, name, filePath, number, dateTime, duration, direction, fileSize, crypt, notificationId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // notificationId doubles as the request code, so each waiting record gets its own
            // PendingIntent; with a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of
            // an earlier record.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Constants.RECORD_CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_stat_callrecorder_4_1_new_record);
            builder.setContentTitle(context.getString(R.string.new_call_recording));
            builder.setContentText(getContactName(context, number));
            builder.setContentIntent(contentIntent);
            // Ongoing, so the user cannot swipe it away; it stays until a cancel for the same id.
            builder.setOngoing(true);
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private static Intent afterCallIntent(Context context, String name, String filePath, String number,
                                          String dateTime, String duration, String direction,
                                          String fileSize, String crypt, int notificationId) {
        // The delayed_* keys are the only link to the receiving activity, so a change to any key
        // has to be made on the reading side too.
        Intent intent = new Intent(context, AfterCallDialogActivity.class);
        intent.putExtra("delayed_recordname_", name);
        intent.putExtra("delayed_filePath_", filePath);
        intent.putExtra("delayed_number_", number);
        intent.putExtra("delayed_datetime_", dateTime);
        intent.putExtra("delayed_duration_", duration);
        intent.putExtra("delayed_direction_", direction);
        intent.putExtra("delayed_fileSize_", fileSize);
        intent.putExtra("delayed_crypt_", crypt);
        intent.putExtra("delayed_notification_id_", notificationId);
        return intent;
    }

    /**
     * Keeps the count of new records and shows it on launchers that read the badge broadcast.
     */
    public static void setBadge(Context context, int count) {
        // The count is stored in main_prefs even when no broadcast can be sent.
        context.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).edit().putInt(PrefsConstants.NUM_MES, count).apply();
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The badge intent names the launch activity, so without one nothing is broadcast.
            if (launch == null || launch.getComponent() == null) {
                return;
            }
            // Only some launchers listen for this broadcast; on the others it goes unheard and
            // nothing fails.
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    public static void clearBadge(Context context) {
        setBadge(context, 0);
    }

    /**
     * With "is_nomedia" on (the default), the folder gets an empty .nomedia file so the gallery
     * and players leave the records alone.
     */
    public static void nomediaCreate(String path, SharedPreferences user_prefs) {
        // A null user_prefs counts as the option being on; a null path does nothing.
        if (path == null || (user_prefs != null && !user_prefs.getBoolean(PrefsConstants.IS_NOMEDIA, true))) {
            return;
        }
        try {
            File folder = new File(path);
            // The folder is not created here, so a missing folder gets no file.
            if (folder.isDirectory()) {
                File nomedia = new File(folder, ".nomedia");
                if (!nomedia.exists()) {
                    // createNewFile's result is not checked; an existing .nomedia is left as it
                    // is.
                    nomedia.createNewFile();
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * This call was not recorded.
     */
    public static void invalidThisTimeRecord(SharedPreferences user_prefs) {
        user_prefs.edit().putBoolean(INVALID_THIS_TIME_RECORD, true).apply();
    }

    /**
     * The audio source failed; the next call uses the source that last worked.
     */
    public static void invalidSource(SharedPreferences user_prefs) {
        user_prefs.edit().putBoolean(PrefsConstants.UNSUPPORTED_SOURCE_DEVICE, true).apply();
        DeviceProfile.setDefaultAudioSource(user_prefs);
    }

    /**
     * The output format failed; the next call is recorded as wav.
     */
    public static void invalidOutput(SharedPreferences user_prefs) {
        user_prefs.edit().putBoolean(PrefsConstants.UNSUPPORTED_OUTPUT_DEVICE, true).apply();
        DeviceProfile.setWavFormat(user_prefs);
    }

    /**
     * Only the flag is set; unlike invalidSource and invalidOutput, no recorder setting changes.
     */
    public static void invalidSpace(SharedPreferences user_prefs) {
        user_prefs.edit().putBoolean(NO_SPACE_ON_DEVICE, true).apply();
    }

    /**
     * No audio source works with the current settings.
     */
    public static void invalidFull(SharedPreferences user_prefs) {
        // unsupportedDialog never clears this flag; the offer stays until the profile is applied
        // or the user declines for good.
        user_prefs.edit().putBoolean(PrefsConstants.UNSUPPORTED_FULL_DEVICE, true).apply();
    }

    public static boolean isSupportCloudDrive(SharedPreferences user_prefs) {
        // True when any of the six upload switches is on; the Wi-Fi-only options play no part
        // here.
        return user_prefs.getBoolean(PrefsConstants.CLOUD_DROPBOX, false)
                || user_prefs.getBoolean(PrefsConstants.CLOUD_GOOGLE_DRIVE, false)
                || user_prefs.getBoolean(PrefsConstants.CLOUD_ONEDRIVE, false)
                || user_prefs.getBoolean(PrefsConstants.CLOUD_FTP, false)
                || user_prefs.getBoolean(PrefsConstants.AUTO_EMAIL, false)
                || user_prefs.getBoolean(PrefsConstants.GMAIL_EMAIL, false);
    }

    /**
     * Hands the files to every cloud the user turned on, through the upload tasks of the cloud
     * screens and within the same size limit. A cloud that is offline for its Wi-Fi setting leaves
     * the files marked as awaiting upload (res0 "1") for NetworkConnectionReceiver; when every
     * cloud took them, the mark is cleared.
     */
    public static void uploadRecord(Context context, ArrayList<String> filePaths) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

        String[] sizeValues = appContext.getResources().getStringArray(R.array.cloud_file_size_value);
        // Defaults to the fifth entry of cloud_file_size_value. The stored string must parse as an
        // int, and it is compared with what getMBSizeFromSize returns.
        int sizeLimit = Integer.parseInt(prefs.getString(PrefsConstants.CLOUD_FILE_SIZE, sizeValues[4]));
        List<File> list = new ArrayList<>();
        for (String path : filePaths) {
            File file = new File(path);
            // A file exactly at the limit is still sent.
            if (FileUtils.getMBSizeFromSize(file.length()) <= sizeLimit) {
                list.add(file);
            }
        }
        File[] files = list.toArray(new File[list.size()]);

        // One enabled cloud skipped for being offline is enough to mark every file that passed the
        // size check, including those other clouds took.
        boolean awaiting = false;

        // Each block runs only when some file passed the size check and that cloud is on; a
        // failure in one cloud is logged and does not stop the others.
        if (files.length > 0 && prefs.getBoolean(PrefsConstants.CLOUD_DROPBOX, false)) {
            if (isDeviceOnline(appContext, prefs.getBoolean(PrefsConstants.CLOUD_DROPBOX_ONLY_WIFI, false))) {
                try {
                    // The client is built by the Dropbox screen; outside it, from the stored token.
                    String token = appContext.getSharedPreferences("main_prefs", Context.MODE_PRIVATE).getString(PrefsConstants.DROPBOX_ACCESS_TOKEN, null);
                    if (token != null) {
                        DropboxClientFactory.init(token, appContext);
                    }
                    new DropboxUploadTask().upload(null, appContext, prefs, files);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            } else {
                awaiting = true;
            }
        }
        if (files.length > 0 && prefs.getBoolean(PrefsConstants.CLOUD_GOOGLE_DRIVE, false)) {
            if (isDeviceOnline(appContext, prefs.getBoolean(PrefsConstants.CLOUD_GOOGLE_DRIVE_ONLY_WIFI, false))) {
                try {
                    new GoogleDriveUploadTask().upload(null, appContext, prefs, files);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            } else {
                awaiting = true;
            }
        }
        if (files.length > 0 && prefs.getBoolean(PrefsConstants.CLOUD_ONEDRIVE, false)) {
            if (isDeviceOnline(appContext, prefs.getBoolean(PrefsConstants.CLOUD_ONEDRIVE_ONLY_WIFI, false))) {
                try {
                    new OnedriveUploadTask().upload(null, appContext, prefs, files);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            } else {
                awaiting = true;
            }
        }
        if (files.length > 0 && prefs.getBoolean(PrefsConstants.CLOUD_FTP, false)) {
            if (isDeviceOnline(appContext, prefs.getBoolean(PrefsConstants.CLOUD_FTP_ONLY_WIFI, false))) {
                try {
                    FtpUploadMainTask.getInstance().upload(appContext, prefs, files, false, null);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            } else {
                awaiting = true;
            }
        }
        if (files.length > 0 && prefs.getBoolean(PrefsConstants.AUTO_EMAIL, false)) {
            if (isDeviceOnline(appContext, prefs.getBoolean(PrefsConstants.AUTO_EMAIL_ONLY_WIFI, false))) {
                try {
                    AutoEmailUploadTask.getInstance().upload(null, appContext, prefs, files, false, null);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            } else {
                awaiting = true;
            }
        }
        if (files.length > 0 && prefs.getBoolean(PrefsConstants.GMAIL_EMAIL, false)) {
            if (isDeviceOnline(appContext, prefs.getBoolean(PrefsConstants.GMAIL_EMAIL_ONLY_WIFI, false))) {
                try {
                    new GmailEmailUploadTask().upload(null, appContext, prefs, files);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            } else {
                awaiting = true;
            }
        }

        // A file over the size limit is never sent, so it does not wait either.
        for (String path : filePaths) {
            Records records = new Records();
            records.setFilepath(path);
            // File.equals compares path strings, so new File(path) finds the entry built from the
            // same path. Example: with a limit of 20, a file of 25 always gets "", and one of 5
            // gets "1" if a cloud was offline, else "".
            records.setUploadFlag(awaiting && list.contains(new File(path)) ? "1" : "");
            DBRecordsManager.getDataSource(appContext).updateUploadtask(records);
        }
    }

    // ************************************************************************ Playback

    /**
     * Plays the record at once through Player, decrypting an encrypted one into the cache first.
     * The play and pause views swap on each state, the seek bar moves the playback, and a handler
     * brings the bar and the run time up to date every second.
     */
    public static void playFile(final Context context, long recordId, String filePath, final String duration,
                                final View playView, final View pauseView, final SeekBar seekBar,
                                final TextView runTimeView, final TextView totalTimeView) {
        // Made by the first call and reused, so every update post goes through one handler.
        if (sPlayerHandler == null) {
            sPlayerHandler = new Handler(Looper.getMainLooper());
        }
        // Removes the previous call's pending updates, so an old loop cannot keep moving views of
        // another row.
        if (sPlayerUpdater != null) {
            sPlayerHandler.removeCallbacks(sPlayerUpdater);
        }
        final Player player = Player.getInstance();
        // Any playback under way, including one started from another row, is released before this
        // one; the new one starts only through the play view.
        player.release();
        // The old decrypted copy is no longer in use once the player is released, so it can be
        // deleted now.
        if (sDecodedFile != null) {
            sDecodedFile.delete();
            sDecodedFile = null;
        }

        runTimeView.setText(formatPlayTime(0));
        // The stored duration text is shown as given; when null, 00:00 stands until play fills in
        // the length from the player.
        totalTimeView.setText(duration != null ? duration : formatPlayTime(0));
        seekBar.setProgress(0);
        playView.setVisibility(View.VISIBLE);
        pauseView.setVisibility(View.GONE);

        String source = filePath;
        // Only a record flagged "e", in either case, in its table is decrypted; a record found in
        // neither table plays as it is.
        if ("e".equalsIgnoreCase(getRecordCrypt(context, recordId, filePath))) {
            try {
                source = EncryptAudioFile.decodeFile(context, filePath);
                if (source != null) {
                    sDecodedFile = new File(source);
                }
            } catch (Exception e) {
                Logger.e(e.getMessage());
                // A failed decryption stops here with the views already reset to play, and no
                // listener is attached.
                showMessage(context, R.string.error);
                return;
            }
        }
        final String playPath = source;

        // Re-posts itself every 1000 ms only while playing, so pausing or reaching the end stops
        // the loop without a separate flag.
        final Runnable updater = new Runnable() {
            @Override
            public void run() {
                // Released elsewhere (panel closed, another player): show the play view again.
                if (!player.isLoaded()) {
                    playView.setVisibility(View.VISIBLE);
                    pauseView.setVisibility(View.GONE);
                    return;
                }
                // The bar's max also comes from this Player, set at the first play, so position
                // and max share one unit.
                int position = player.getCurrentPosition();
                seekBar.setProgress(position);
                runTimeView.setText(formatPlayTime(position));
                if (player.isPlaying()) {
                    sPlayerHandler.postDelayed(this, 1000);
                }
            }
        };
        sPlayerUpdater = updater;

        final MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Removes pending updates first, so a late tick cannot move the bar away from zero
                // after the reset.
                sPlayerHandler.removeCallbacks(updater);
                seekBar.setProgress(0);
                runTimeView.setText(formatPlayTime(0));
                playView.setVisibility(View.VISIBLE);
                pauseView.setVisibility(View.GONE);
            }
        };

        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The first tap prepares the file through play; a tap after a pause resumes
                    // with start.
                    if (player.isLoaded()) {
                        player.start();
                    } else {
                        player.play(playPath, onCompletion);
                        // The max is set only when the file is first prepared, when getDuration
                        // gives the length of the file just loaded.
                        seekBar.setMax(player.getDuration());
                        // The player's length replaces the total only when no stored duration text
                        // was given.
                        if (duration == null || duration.trim().length() == 0) {
                            totalTimeView.setText(formatPlayTime(player.getDuration()));
                        }
                    }
                    playView.setVisibility(View.GONE);
                    pauseView.setVisibility(View.VISIBLE);
                    // Removing before posting keeps a single chain of updates even after repeated
                    // taps.
                    sPlayerHandler.removeCallbacks(updater);
                    sPlayerHandler.post(updater);
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                    showMessage(context, R.string.error);
                }
            }
        });

        pauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the updater at once keeps the bar and time where playback stopped.
                player.pause();
                sPlayerHandler.removeCallbacks(updater);
                playView.setVisibility(View.VISIBLE);
                pauseView.setVisibility(View.GONE);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser filters out the updater's own setProgress calls, which would otherwise
                // seek to the current spot each second; a drag before the first play does nothing,
                // since the player is not loaded yet.
                if (fromUser && player.isLoaded()) {
                    player.seekTo(progress);
                    runTimeView.setText(formatPlayTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // Starts playback at once through the same path as a tap.
        playView.performClick();
    }

    /**
     * The crypt flag of the record with this id and path, from the records or else the favorites
     * table; null when neither has it.
     */
    private static String getRecordCrypt(Context context, long recordId, String filePath) {
        try {
            Records records = DBRecordsManager.getDataSource(context).readRecord(recordId);
            // An id may belong to different records in the two tables, so the path must match too;
            // the favorites table is tried when the records table lacks the id or holds another
            // file under it.
            if (records == null || filePath == null || !filePath.equals(records.getFilepath())) {
                records = DBRecordsManagerFav.getDataSource(context).readRecord(recordId);
            }
            if (records != null && filePath != null && filePath.equals(records.getFilepath())) {
                return records.getCrypt();
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        return null;
    }

    private static String formatPlayTime(int millis) {
        // Example: 75500 ms is 75 s, shown as "01:15"; 3725000 ms shows "62:05", since hours are
        // not split out.
        int seconds = millis / 1000;
        return withZero(seconds / 60) + ":" + withZero(seconds % 60);
    }

    // ************************************************************************ Formatting and UI

    public static String withZero(int value) {
        // Example: 9 gives "09" and 10 gives "10"; negatives get no padding, so -5 stays "-5".
        if (value >= 0 && value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /**
     * Date and time in the user's formats from epoch milliseconds; the text itself when it is not
     * a number.
     */
    public static String getFormattedDate(Context context, String millis) {
        try {
            Date date = new Date(Long.parseLong(millis));
            // These formats follow the device's date order and its 12 or 24 hour setting.
            return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            // A null millis gives an empty string rather than null.
            return millis != null ? millis : "";
        }
    }

    /**
     * The remote name by the user's cloud_file_name choice (see the cloud_file_name_value array).
     * The local name is rec&lt;yyMMddHHmmss&gt;c&lt;i|o&gt;c&lt;number&gt;c&lt;e|d&gt;.&lt;ext&gt;
     * (favorites start with "fa"); a name in another form is kept as it is.
     */
    public static String getCloudFileName(Context context, SharedPreferences user_prefs, String localName) {
        String[] values = context.getResources().getStringArray(R.array.cloud_file_name_value);
        // values[0] keeps the local name, values[1] to values[3] pick the layouts below, and
        // values[3] is the default when nothing is stored.
        String choice = user_prefs.getString(PrefsConstants.CLOUD_FILE_NAME, values[3]);
        if (localName == null || choice.equals(values[0])) {
            return localName;
        }

        String base = localName;
        String extension = "";
        int dot = localName.lastIndexOf('.');
        // dot > 0, so a name that starts with a dot keeps its whole text as the base.
        if (dot > 0) {
            base = localName.substring(0, dot);
            extension = localName.substring(dot);
        }
        // For rec<stamp>c<dir>c<number>c<flag> this gives five parts: "re" (or "fare"), the stamp,
        // the direction, the number and the flag. Example: "rec" plus 12 digits plus "cic123ce"
        // splits into "re", the 12 digits, "i", "123" and "e".
        String[] parts = base.split("c");
        // Another part count, such as from a missing part, or a stamp that is not 12 digits keeps
        // the local name.
        if (parts.length != 5 || !parts[1].matches("\\d{12}")) {
            return localName;
        }
        String stamp;
        try {
            // SimpleDateFormat is lenient by default, so 12 digits that are no real time still
            // parse and are rolled over into a valid date.
            Date date = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(parts[1]);
            stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(date);
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return localName;
        }
        // An empty number part still counts, as split keeps inner empty strings, and the unknown
        // text takes its place.
        String number = parts[3].length() > 0 ? parts[3] : context.getString(R.string.unknown);

        if (choice.equals(values[1])) {
            return number + "_" + stamp + extension;
        } else if (choice.equals(values[2])) {
            return stamp + "_" + number + extension;
        } else if (choice.equals(values[3])) {
            // Characters not allowed in file names on common file systems become '_'.
            String contact = getContactName(context, parts[3]).replaceAll("[\\\\/:*?\"<>|]", "_");
            // getContactName returns the number itself when no contact matches; that case falls
            // back to the number-first layout instead of naming the number twice.
            if (contact.length() == 0 || contact.equals(parts[3])) {
                return number + "_" + stamp + extension;
            }
            return contact + "_" + number + "_" + stamp + extension;
        }
        // A stored choice that matches none of the four values keeps the local name.
        return localName;
    }

    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            // Example: "a.WAV" looks up "wav"; no dot, or an extension the map does not know,
            // gives the generic binary type.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }

    public static String getApplicationName(Context context) {
        try {
            return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Exception e) {
            Logger.e(e.getMessage());
            return context.getString(R.string.app_name);
        }
    }

    /**
     * Callable from any thread: the toast is posted to the main looper.
     */
    public static void showMessage(Context context, int resId) {
        showMessage(context, context.getString(resId));
    }

    public static void showMessage(Context context, final String message) {
        // The application context outlives the caller, so the posted toast holds no activity that
        // may have finished.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        });
    }

    public static void hideKeyboard(Activity activity) {
        try {
            View view = activity.getCurrentFocus();
            if (view == null) {
                // peekDecorView does not create the decor, so this is safe before setContentView.
                view = activity.getWindow().peekDecorView();
            }
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (view != null && inputMethodManager != null) {
                // Only the window token is needed, so any view of the window does.
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    private static Typeface getTypeface(Context context) {
        // Loaded on first use and cached for every later setFont and setFontBold call.
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-R.ttf");
        }
        return sTypeface;
    }

    public static void setFont(Context context, TextView textView) {
        try {
            textView.setTypeface(getTypeface(context));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    public static void setFontBold(Context context, TextView textView) {
        try {
            // The bold face is derived from the cached regular one with Typeface.create rather
            // than loaded from another asset.
            textView.setTypeface(Typeface.create(getTypeface(context), Typeface.BOLD));
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    public static void setActionBarBackgroundColor(android.support.v7.app.ActionBar actionBar, Context context) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.colorAccent)));
        }
    }

    /**
     * Framework counterpart of the support overload above; a null bar is ignored in both.
     */
    public static void setActionBarBackgroundColor(android.app.ActionBar actionBar, Context context) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.colorAccent)));
        }
    }

    /**
     * The colour a theme attribute resolves to in the context's theme; black when it has none.
     */
    public static int getAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        // true resolves references, so an attribute that points at another attribute gives the
        // final value.
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            // An inline colour is used as it is, a colour resource is loaded by its id, and
            // anything else falls through to black.
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return typedValue.data;
            }
            if (typedValue.resourceId != 0) {
                return ContextCompat.getColor(context, typedValue.resourceId);
            }
        }
        return Color.BLACK;
    }

    /**
     * Copies assets/&lt;folder&gt;/&lt;name&gt; to the files folder under the same name.
     */
    public static void copyAssetsToLocal(Context context, String folder, String[] names) {
        // Files of the same name are overwritten; a name that fails is logged and the loop goes on
        // with the next one.
        for (String name : names) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = context.getAssets().open(folder + "/" + name);
                out = new FileOutputStream(new File(context.getFilesDir(), name));
                FileUtils.copyFile(in, out);
            } catch (Exception e) {
                Logger.e(e.getMessage());
            } finally {
                try {
                    if (in != null) in.close();
                    if (out != null) out.close();
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                }
            }
        }
    }

    /**
     * OK stops every FTP upload; either answer closes the activity that asked.
     */
    public static void stopUploadingDialog(final AppCompatActivity activity) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
        builder.setMessage(R.string.stop_uploading_files);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the FTP uploads and then closes the asking activity.
                UploadService.stopAllUploads();
                activity.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        // Back or an outside tap closes the activity too, the same as Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        builder.create().show();
    }
}
