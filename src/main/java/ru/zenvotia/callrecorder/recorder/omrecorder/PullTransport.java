package ru.zenvotia.callrecorder.recorder.omrecorder;

import android.media.AudioRecord;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import ru.zenvotia.callrecorder.utils.Logger;

/**
 * Pulls blocks from a PullableSource on a thread of its own and hands each to the listener and
 * then to the file. Default writes every block; Noise writes only the blocks with sound in them.
 */
public abstract class PullTransport {

    public interface OnAudioChunkPulledListener {
        void onAudioChunkPulled(AudioChunk audioChunk);
    }

    private final PullableSource source;
    private final OnAudioChunkPulledListener listener;
    private volatile boolean pulling = false;
    private Thread thread;
    private AudioRecord audioRecord;

    PullTransport(PullableSource source, OnAudioChunkPulledListener listener) {
        this.source = source;
        this.listener = listener;
    }

    PullableSource source() {
        return source;
    }

    abstract void handle(AudioChunk audioChunk, OutputStream outputStream) throws IOException;

    /**
     * Throws if the AudioRecord can't be opened or doesn't start (for example when another app
     * holds the microphone); nothing is left running then.
     */
    void start(final OutputStream outputStream) {
        audioRecord = source.open();
        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            source.close(audioRecord);
            audioRecord = null;
            throw new IllegalStateException("AudioRecord did not start recording");
        }
        pulling = true;
        final AudioRecord record = audioRecord;
        final byte[] buffer = new byte[source.bufferSize()];
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                pull(record, buffer, outputStream);
            }
        }, "OmRecorder");
        thread.start();
    }

    /**
     * A blocking read returns once the buffer is full, so the loop runs at the pace of the audio.
     * A write error or a read error ends it; what was written so far stays in the file.
     */
    private void pull(AudioRecord record, byte[] buffer, OutputStream outputStream) {
        int bits = source.config().bitsPerSample();
        try {
            while (pulling) {
                int read = record.read(buffer, 0, buffer.length);
                if (read > 0) {
                    AudioChunk audioChunk = new AudioChunk(Arrays.copyOf(buffer, read), bits);
                    if (listener != null) listener.onAudioChunkPulled(audioChunk);
                    handle(audioChunk, outputStream);
                } else if (read < 0) {
                    Logger.e("OmRecorder read error " + read);
                    break;
                }
            }
        } catch (IOException e) {
            Logger.e("OmRecorder write: " + e.getMessage());
        }
    }

    /**
     * Stopping the record first wakes a read that is waiting; the thread is joined before the
     * record is released, so nothing writes to the stream once this returns.
     */
    void stop() {
        pulling = false;
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                Logger.e("OmRecorder stop: " + e.getMessage());
            }
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (audioRecord != null) {
            source.close(audioRecord);
            audioRecord = null;
        }
    }

    public static class Default extends PullTransport {

        private final WriteAction writeAction = new WriteAction.Default();

        public Default(PullableSource source, OnAudioChunkPulledListener listener) {
            super(source, listener);
        }

        @Override
        void handle(AudioChunk audioChunk, OutputStream outputStream) throws IOException {
            writeAction.execute(audioChunk.toBytes(), outputStream);
        }
    }

    /**
     * A block whose loudest sample is at or below SILENCE_LEVEL (about -36 dBFS) counts as
     * silence and is not written. Quiet time is measured in audio, from the bytes skipped; once a
     * quiet stretch passes silenceThreshold ms the listener is told, once per stretch.
     */
    public static class Noise extends PullTransport {

        private static final int SILENCE_LEVEL = 500;

        private final WriteAction writeAction;
        private final Recorder.OnSilenceListener silenceListener;
        private final long silenceThreshold;
        private long silentBytes = 0;
        private boolean silenceReported = false;

        public Noise(PullableSource source, OnAudioChunkPulledListener listener, WriteAction writeAction,
                     Recorder.OnSilenceListener silenceListener, long silenceThreshold) {
            super(source, listener);
            this.writeAction = writeAction;
            this.silenceListener = silenceListener;
            this.silenceThreshold = silenceThreshold;
        }

        @Override
        void handle(AudioChunk audioChunk, OutputStream outputStream) throws IOException {
            if (audioChunk.peak() > SILENCE_LEVEL) {
                silentBytes = 0;
                silenceReported = false;
                writeAction.execute(audioChunk.toBytes(), outputStream);
                return;
            }
            silentBytes += audioChunk.toBytes().length;
            long silenceTime = silentBytes * 1000 / source().config().bytesPerSecond();
            if (!silenceReported && silenceTime > silenceThreshold) {
                silenceReported = true;
                if (silenceListener != null) silenceListener.onSilence(silenceTime);
            }
        }
    }
}
