package ru.zenvotia.callrecorder.recorder.omrecorder;

import java.io.IOException;

/**
 * A recording into one file. startRecording opens the file and starts pulling audio on a thread
 * of its own; stopRecording ends that thread, closes the file and, for WAV, writes the final
 * lengths into the header.
 */
public interface Recorder {

    void startRecording();

    void stopRecording() throws IOException;

    /**
     * Told once per quiet stretch, when it has lasted longer than the threshold given to
     * PullTransport.Noise. silenceTime is the length of the stretch so far in ms.
     */
    interface OnSilenceListener {
        void onSilence(long silenceTime);
    }
}
