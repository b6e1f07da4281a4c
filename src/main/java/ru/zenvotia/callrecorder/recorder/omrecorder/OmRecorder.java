package ru.zenvotia.callrecorder.recorder.omrecorder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ru.zenvotia.callrecorder.utils.Logger;

/**
 * Recorders that pull PCM through a PullTransport into a file: pcm writes the raw samples, wav the
 * same samples behind a 44-byte RIFF/WAVE header.
 */
public final class OmRecorder {

    private OmRecorder() {
    }

    public static Recorder pcm(PullTransport pullTransport, File file) {
        return new Pcm(pullTransport, file);
    }

    public static Recorder wav(PullTransport pullTransport, File file) {
        return new Wav(pullTransport, file);
    }

    /**
     * startRecording truncates the file. If the audio can't be started the exception is passed
     * on (unchecked, as startRecording declares none) and the file is closed. A second
     * stopRecording, or one without a start, does nothing.
     */
    private static class Pcm implements Recorder {

        final PullTransport pullTransport;
        final File file;
        private OutputStream outputStream;

        Pcm(PullTransport pullTransport, File file) {
            this.pullTransport = pullTransport;
            this.file = file;
        }

        /**
         * Written before the first sample.
         */
        void begin(OutputStream outputStream) throws IOException {
        }

        /**
         * Run on the closed file.
         */
        void finish() throws IOException {
        }

        @Override
        public void startRecording() {
            OutputStream out;
            try {
                out = new BufferedOutputStream(new FileOutputStream(file));
                begin(out);
            } catch (IOException e) {
                throw new IllegalStateException("OmRecorder can't write " + file + ": " + e.getMessage(), e);
            }
            try {
                pullTransport.start(out);
            } catch (RuntimeException e) {
                try {
                    out.close();
                } catch (IOException e1) {
                    Logger.e("OmRecorder close: " + e1.getMessage());
                }
                throw e;
            }
            outputStream = out;
        }

        @Override
        public void stopRecording() throws IOException {
            if (outputStream == null) return;
            pullTransport.stop();
            OutputStream out = outputStream;
            outputStream = null;
            out.close();
            finish();
        }
    }

    /**
     * The header is written with a data length of 0 at the start, which is already a valid empty
     * WAV, and rewritten with the real lengths at the stop.
     */
    private static class Wav extends Pcm {

        private static final int HEADER_SIZE = 44;

        Wav(PullTransport pullTransport, File file) {
            super(pullTransport, file);
        }

        @Override
        void begin(OutputStream outputStream) throws IOException {
            outputStream.write(header(0));
        }

        @Override
        void finish() throws IOException {
            RandomAccessFile wavFile = new RandomAccessFile(file, "rw");
            try {
                long dataLength = wavFile.length() - HEADER_SIZE;
                wavFile.seek(0);
                wavFile.write(header(dataLength));
            } finally {
                wavFile.close();
            }
        }

        /**
         * Canonical PCM header: "RIFF", file length - 8, "WAVE", a 16-byte "fmt " chunk (format 1,
         * channels, sample rate, byte rate, block align, bits per sample), then "data" and its
         * length. All numbers little-endian.
         */
        private byte[] header(long dataLength) {
            AudioRecordConfig config = pullTransport.source().config();
            int channels = config.channels();
            int bits = config.bitsPerSample();
            ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
            putAscii(header, "RIFF");
            header.putInt((int) (dataLength + HEADER_SIZE - 8));
            putAscii(header, "WAVE");
            putAscii(header, "fmt ");
            header.putInt(16);
            header.putShort((short) 1);
            header.putShort((short) channels);
            header.putInt(config.frequency);
            header.putInt(config.bytesPerSecond());
            header.putShort((short) (channels * bits / 8));
            header.putShort((short) bits);
            putAscii(header, "data");
            header.putInt((int) dataLength);
            return header.array();
        }

        private static void putAscii(ByteBuffer buffer, String text) {
            for (int i = 0; i < text.length(); i++) {
                buffer.put((byte) text.charAt(i));
            }
        }
    }
}
