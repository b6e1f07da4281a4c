package ru.zenvotia.callrecorder.recorder.omrecorder;

import android.media.AudioRecord;
import android.media.audiofx.AudioEffect;

import ru.zenvotia.callrecorder.utils.Logger;

/**
 * Where the audio comes from: Default opens an AudioRecord from its config; NoiseSuppressor and
 * AutomaticGainControl wrap another source and switch that effect on for the record's session
 * when the device has it.
 */
public abstract class PullableSource {

    PullableSource() {
    }

    abstract AudioRecordConfig config();

    /**
     * Bytes asked for by each read.
     */
    abstract int bufferSize();

    /**
     * Builds the AudioRecord, not yet started.
     */
    abstract AudioRecord open();

    /**
     * Stops and releases what open() made.
     */
    abstract void close(AudioRecord audioRecord);

    public static class Default extends PullableSource {

        private final AudioRecordConfig config;

        public Default(AudioRecordConfig config) {
            this.config = config;
        }

        @Override
        AudioRecordConfig config() {
            return config;
        }

        /**
         * The platform minimum; a negative error value makes the AudioRecord constructor throw.
         */
        @Override
        int bufferSize() {
            return AudioRecord.getMinBufferSize(config.frequency, config.channelPositionMask, config.audioEncoding);
        }

        /**
         * The record's own buffer holds two reads, so a late read does not lose audio.
         */
        @Override
        AudioRecord open() {
            AudioRecord audioRecord = new AudioRecord(config.audioSource, config.frequency,
                    config.channelPositionMask, config.audioEncoding, bufferSize() * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                throw new IllegalStateException("AudioRecord not initialized, source " + config.audioSource);
            }
            return audioRecord;
        }

        @Override
        void close(AudioRecord audioRecord) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Logger.e("OmRecorder stop: " + e.getMessage());
            }
            audioRecord.release();
        }
    }

    /**
     * Shared by the two effect wrappers. A device without the effect, or one that refuses it,
     * records without it.
     */
    abstract static class WithEffect extends PullableSource {

        private final PullableSource source;
        private AudioEffect effect;

        WithEffect(PullableSource source) {
            this.source = source;
        }

        /**
         * Returns null when the device has no such effect.
         */
        abstract AudioEffect createEffect(int audioSessionId);

        @Override
        AudioRecordConfig config() {
            return source.config();
        }

        @Override
        int bufferSize() {
            return source.bufferSize();
        }

        @Override
        AudioRecord open() {
            AudioRecord audioRecord = source.open();
            try {
                effect = createEffect(audioRecord.getAudioSessionId());
                if (effect != null) {
                    effect.setEnabled(true);
                }
            } catch (RuntimeException e) {
                Logger.e("OmRecorder effect: " + e.getMessage());
            }
            return audioRecord;
        }

        @Override
        void close(AudioRecord audioRecord) {
            if (effect != null) {
                effect.release();
                effect = null;
            }
            source.close(audioRecord);
        }
    }

    public static class NoiseSuppressor extends WithEffect {

        public NoiseSuppressor(PullableSource source) {
            super(source);
        }

        @Override
        AudioEffect createEffect(int audioSessionId) {
            if (!android.media.audiofx.NoiseSuppressor.isAvailable()) return null;
            return android.media.audiofx.NoiseSuppressor.create(audioSessionId);
        }
    }

    public static class AutomaticGainControl extends WithEffect {

        public AutomaticGainControl(PullableSource source) {
            super(source);
        }

        @Override
        AudioEffect createEffect(int audioSessionId) {
            if (!android.media.audiofx.AutomaticGainControl.isAvailable()) return null;
            return android.media.audiofx.AutomaticGainControl.create(audioSessionId);
        }
    }
}
