package ru.zenvotia.callrecorder;

import android.content.Context;

import ru.zenvotia.callrecorder.utils.Logger;
import ru.zenvotia.callrecorder.utils.RecordUtility;

/**
 * Installed by RecordUtility while a call is recorded. On an uncaught exception it ends the
 * recording so the file is closed and saved, then hands the exception to the handler that was
 * the default before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public CrashHandler(Context context) {
        mContext = context;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.e("CrashHandler uncaught in " + thread.getName() + ": " + throwable.getMessage(), throwable);
        try {
            RecordUtility recordUtility = RecordUtility.getInstance(mContext);
            recordUtility.handleStopRecord(mContext, true);
            // handleStopRecord only asks for RecordService to be stopped; its onDestroy, which
            // stops the recorder, may never run once the process goes down, so the recorder is
            // stopped here as well. A later onDestroy then finds nothing to stop.
            recordUtility.stopRecord();
        } catch (Throwable t) {
            Logger.e("CrashHandler stop: " + t.getMessage());
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
