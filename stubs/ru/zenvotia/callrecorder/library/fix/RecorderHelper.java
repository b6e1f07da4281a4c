package ru.zenvotia.callrecorder.library.fix;

import android.content.Context;

/**
 * Stand-in for a device-specific native fix for call recording (a JNI library that, on some
 * phones, switches the audio path so the far side of a call can be recorded). That library can't
 * be had, so start and stop here change nothing and recording goes on with the plain audio
 * source. AudioRecorder calls them around each start.
 */
public class RecorderHelper {

    private static RecorderHelper sInstance;

    public static synchronized RecorderHelper getInstance() {
        if (sInstance == null) {
            sInstance = new RecorderHelper();
        }
        return sInstance;
    }

    public void startFixCallRecorder(Context context, int delay) {
    }

    public void stopFixCallRecorder() {
    }
}
