package ru.zenvotia.callrecorder.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The file copy of Logger's output (only when logging and debug are both on). Logger holds no
 * Context, so the file sits at a fixed place: log.txt in the app's default recording folder on
 * external storage (AudioRecorder's "CallRecorder"). A line that can't be written is dropped;
 * nothing here logs, since that would come back here.
 */
public class FileLog {

    private static final String FOLDER = "CallRecorder";
    private static final String FILE_NAME = "log.txt";

    public static void d(String tag, String msg) {
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        write("I", tag, msg);
    }

    public static void v(String tag, String msg) {
        write("V", tag, msg);
    }

    public static void w(String tag, String msg) {
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        write("E", tag, msg);
    }

    /**
     * One line per call: "yyyy-MM-dd HH:mm:ss.SSS L/tag: msg".
     */
    private static synchronized void write(String level, String tag, String msg) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return;
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER);
        if (!folder.isDirectory() && !folder.mkdirs()) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(folder, FILE_NAME), true);
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // dropped, see above
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // dropped
                }
            }
        }
    }
}
