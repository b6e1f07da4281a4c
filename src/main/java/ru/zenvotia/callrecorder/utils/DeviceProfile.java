/*
 * Writes recorder presets into a SharedPreferences file: the "recorder_format" string, the
 * "recorder_audiosource" int and, for unsupported devices, the "audio_high_quality" flag.
 * applyProfile opens "user_prefs" itself and applies the default profile. The other methods work
 * on whatever preferences the caller passes in.
 */
package ru.zenvotia.callrecorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceProfile {

    static void applyProfile(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
        setDefaultProfile(sharedPreferences);
    }

    /**
     * Copies the audio source detected for this device, falling back to MIC (1) when none has been
     * stored.
     */
    static void setDefaultAudioSource(SharedPreferences sharedPreferences) {
        int audiosourcecur = sharedPreferences.getInt("supported_source_in_this_device", Constants.AudioSource.MIC);
        sharedPreferences.edit().putInt("recorder_audiosource", audiosourcecur).apply();
    }

    static void setWavFormat(SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putString("recorder_format", "wav").apply();
    }

    /**
     * Uses three separate edit/apply calls, and each one is committed asynchronously. The result
     * is: format "wav", the stored detected source (or MIC), and high quality switched off.
     */
    public static void setUnsupportedDeviceProfile( SharedPreferences sharedPreferences){
        sharedPreferences.edit().putString("recorder_format", "wav").apply();

        int audiosourcecur = sharedPreferences.getInt("supported_source_in_this_device", Constants.AudioSource.MIC);
        sharedPreferences.edit().putInt("recorder_audiosource", audiosourcecur).apply();
        sharedPreferences.edit().putBoolean("audio_high_quality", false).apply();
    }

    public static void setDefaultProfile(SharedPreferences sharedPreferences){
        sharedPreferences.edit().putString("recorder_format", "mp3").apply();
        // The flag defaults to true when absent, so a fresh install gets VOICE_CALL (2). MIC (1)
        // is chosen only when the flag is stored as false.
        if (sharedPreferences.getBoolean("voice_call_unsupported_source_in_this_device", true)) {
            sharedPreferences.edit().putInt("recorder_audiosource", Constants.AudioSource.VOICE_CALL).apply();
        } else {
            sharedPreferences.edit().putInt("recorder_audiosource", Constants.AudioSource.MIC).apply();
        }
    }
}
