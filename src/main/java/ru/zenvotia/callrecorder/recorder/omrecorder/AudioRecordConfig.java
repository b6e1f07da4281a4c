package ru.zenvotia.callrecorder.recorder.omrecorder;

import android.media.AudioFormat;

/**
 * What the AudioRecord is opened with: source (MediaRecorder.AudioSource), encoding
 * (AudioFormat.ENCODING_PCM_16BIT or _8BIT), channel mask (AudioFormat.CHANNEL_IN_*) and sample
 * rate in Hz. The WAV header is written from the same values.
 */
public class AudioRecordConfig {

    final int audioSource;
    final int audioEncoding;
    final int channelPositionMask;
    final int frequency;

    AudioRecordConfig(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
        this.audioSource = audioSource;
        this.audioEncoding = audioEncoding;
        this.channelPositionMask = channelPositionMask;
        this.frequency = frequency;
    }

    /**
     * One bit per channel: CHANNEL_IN_MONO has one, CHANNEL_IN_STEREO two.
     */
    int channels() {
        return Integer.bitCount(channelPositionMask);
    }

    int bitsPerSample() {
        return audioEncoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }

    int bytesPerSecond() {
        return frequency * channels() * bitsPerSample() / 8;
    }

    public static class Default extends AudioRecordConfig {
        public Default(int audioSource, int audioEncoding, int channelPositionMask, int frequency) {
            super(audioSource, audioEncoding, channelPositionMask, frequency);
        }
    }
}
