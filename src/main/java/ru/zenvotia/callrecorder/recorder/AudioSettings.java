/*
 * Turns the user's stored recording preferences into MediaRecorder parameters and probes which
 * capture settings the device supports. applyRecorderFormat reads the chosen container and the
 * quality flag from the "user_prefs" file. It then fills the output format, encoder, sample rate,
 * bit rate, channel count and file extension, which the package-private getters return. Until it
 * runs, those fields hold 0 or null, so callers must apply the format before reading them.
 */
package ru.zenvotia.callrecorder.recorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;

import ru.zenvotia.callrecorder.utils.Logger;

class AudioSettings {

    private int samplingRate;
    private int encodingBitRate;
    private int outformat;
    private int encoder;
    private String format;
    private int channels;
    /**
     * Static, so every instance shares the preferences set by the most recent constructor call,
     * and an instance must be constructed before any method that reads them runs.
     */
    private static SharedPreferences user_prefs;

    AudioSettings(Context context) {
        user_prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Used for the "def" format. It leaves the container and encoder to the platform default but
     * keeps the "3gp" extension, and the quality flag only switches between 16000 Hz at 24400 bps
     * and 8000 Hz at 12200 bps, always mono.
     */
    private void def() {
        outformat = MediaRecorder.OutputFormat.DEFAULT;
        format = "3gp";
        if (user_prefs.getBoolean("audio_high_quality", false)) {
            encoder = MediaRecorder.AudioEncoder.DEFAULT;
            samplingRate = 16000;
            channels = 1;
            encodingBitRate = 24400;
        } else {
            encoder = MediaRecorder.AudioEncoder.DEFAULT;
            samplingRate = 8000;
            channels = 1;
            encodingBitRate = 12200;
        }
    }

    /**
     * Used for "3gp", for any unrecognised format, and for "webm" below Lollipop. High quality
     * picks AAC-ELD from Jelly Bean on, or plain AAC before it, and then prefers the device's high
     * camcorder profile rates; normal quality is AMR narrowband at 8000 Hz and 12200 bps.
     */
    private void defaultValues() {
        outformat = MediaRecorder.OutputFormat.THREE_GPP;
        format = "3gp";
        if (user_prefs.getBoolean("audio_high_quality", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                encoder = MediaRecorder.AudioEncoder.AAC_ELD;
            } else {
                encoder = MediaRecorder.AudioEncoder.AAC;
            }
            samplingRate = 48000;
            channels = 1;
            encodingBitRate = 128000;
            // When the device has no QUALITY_HIGH profile, the fixed 48000 Hz and 128000 bps
            // values stay.
            CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            if (camcorderProfile == null) {
                return;
            }
            // Only the rate and bit rate come from the profile here; channels stay at 1, unlike
            // the mp4 branch, which also copies the profile's channel count.
            samplingRate = camcorderProfile.audioSampleRate;
            encodingBitRate = camcorderProfile.audioBitRate;
        } else {
            encoder = MediaRecorder.AudioEncoder.AMR_NB;
            samplingRate = 8000;
            channels = 1;
            encodingBitRate = 12200;
        }
    }

    int getSamplingRate() {
        return samplingRate;
    }

    int getEncodingBitRate() {
        return encodingBitRate;
    }

    int getOutputFormat() {
        return outformat;
    }

    int getEncoder() {
        return encoder;
    }

    String getFormat() {
        return format;
    }

    public int getAudioFormat() {
        // The stored AudioFormat encoding constant is returned as is, with 8-bit PCM when the key
        // is unset.
        return user_prefs.getInt("recorder_audioformat", AudioFormat.ENCODING_PCM_8BIT);
    }

    public boolean isSupportStereo(int frequency) {
        // getMinBufferSize returns a negative error code when this rate with stereo 16-bit PCM
        // input is unsupported, so any positive size counts as support.
        return AudioRecord.getMinBufferSize(frequency, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    /**
     * Frames per output buffer as reported by AudioManager; 256 when the service is missing or the
     * API level is below 17, where the property does not exist.
     */
    public static int getBuffSize(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 256;
        }
        return Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
    }

    /**
     * Tries each rate in ascending order and keeps the last one that yields a positive mono 16-bit
     * buffer size, so the highest supported of the four wins. If only 8000 and 16000 pass, it
     * returns 16000; if none pass, it falls back to 8000.
     */
    private static int getRate() {
        final int detfreq = 8000;
        int[] freqs = {8000, 11025, 16000, 44100};
        int res = detfreq;
        for (int f : freqs) {
            if (AudioRecord.getMinBufferSize(f, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0) {
                res = f;
            }
        }
        return res;
    }

    /**
     * The probe always runs, but on API 17+ with an AudioManager its result is replaced by the
     * device output sample rate, when the device reports one (getProperty may return null).
     */
    public static int getValidSampleRates(Context context) {
        int res = getRate();
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return res;
        }
        String rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        return rate != null ? Integer.parseInt(rate) : res;
    }

    /**
     * Chooses the parameter set from "recorder_format", matched case-insensitively and defaulting
     * to "3gp". For "mp4" it writes an MPEG-4 container with an m4a extension. High quality starts
     * at 48000 Hz and 192000 bps, then takes channels, rate and bit rate from the high camcorder
     * profile when one exists; normal quality is mono AAC at 44100 Hz and 96000 bps.
     */
    void applyRecorderFormat() {
        String recorder_format = user_prefs.getString("recorder_format", "3gp");
        if (recorder_format.equalsIgnoreCase("mp4")) {
            outformat = MediaRecorder.OutputFormat.MPEG_4;
            format = "m4a";
            if (user_prefs.getBoolean("audio_high_quality", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    encoder = MediaRecorder.AudioEncoder.AAC_ELD;
                } else {
                    encoder = MediaRecorder.AudioEncoder.AAC;
                }
                samplingRate = 48000;
                channels = 1;
                encodingBitRate = 192000;
                CamcorderProfile camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                if (camcorderProfile == null) {
                    return;
                }
                channels = camcorderProfile.audioChannels;
                samplingRate = camcorderProfile.audioSampleRate;
                encodingBitRate = camcorderProfile.audioBitRate;
            } else {
                encoder = MediaRecorder.AudioEncoder.AAC;
                samplingRate = 44100;
                channels = 1;
                encodingBitRate = 96000;
            }
        } else if (recorder_format.equalsIgnoreCase("3gp")) {
            defaultValues();
        } else if (recorder_format.equalsIgnoreCase("amr")) {
            // The amr extension is used for both qualities; the flag picks the narrowband
            // container and encoder, or wideband at 16000 Hz and 24400 bps.
            format = "amr";
            if (!user_prefs.getBoolean("audio_high_quality", false)) {
                outformat = MediaRecorder.OutputFormat.AMR_NB;
                encoder = MediaRecorder.AudioEncoder.AMR_NB;
                // The narrowband rates, so none left from another format reach this encoder.
                samplingRate = 8000;
                encodingBitRate = 12200;
            } else {
                outformat = MediaRecorder.OutputFormat.AMR_WB;
                encoder = MediaRecorder.AudioEncoder.AMR_WB;
                samplingRate = 16000;
                channels = 1;
                encodingBitRate = 24400;
            }
        } else if (recorder_format.equalsIgnoreCase("webm")) {
            // The WebM container needs API 21, so older devices get the 3gp defaults instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                defaultValues();
                return;
            }
            outformat = MediaRecorder.OutputFormat.WEBM;
            format = "webm";
            if (!user_prefs.getBoolean("audio_high_quality", false)) {
                encoder = MediaRecorder.AudioEncoder.VORBIS;
                samplingRate = 44100;
                channels = 1;
                encodingBitRate = 96000;
            }
        } else if (recorder_format.equalsIgnoreCase("def")) {
            def();
        } else {
            defaultValues();
        }
    }

    /**
     * Maps the AUDIO SOURCE setting id to android.media.MediaRecorder.AudioSource
     *
     * @return android.media.MediaRecorder.AudioSource
     */
    int getAudioSource() {
        int audioSource;
        // An unset preference reads as 1 and so maps to the microphone; any id outside 1 to 7
        // falls back to the platform default source.
        int audio_source = user_prefs.getInt("recorder_audiosource", 1);
        switch (audio_source) {
            case 1:
                audioSource = MediaRecorder.AudioSource.MIC;
                break;
            case 2:
                audioSource = MediaRecorder.AudioSource.VOICE_CALL;
                break;
            case 3:
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                break;
            case 4:
                audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
                break;
            case 5:
                audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                break;
            case 6:
                audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                break;
            case 7:
                audioSource = MediaRecorder.AudioSource.CAMCORDER;
                break;
            default:
                audioSource = MediaRecorder.AudioSource.DEFAULT;
        }

        Logger.d("DDD_ source=" + audioSource);

        return audioSource;
    }
}
