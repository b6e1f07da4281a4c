package ru.zenvotia.callrecorder.recorder.omrecorder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * How a pulled block gets into the file.
 */
public abstract class WriteAction {

    WriteAction() {
    }

    abstract void execute(byte[] data, OutputStream outputStream) throws IOException;

    /**
     * Writes the bytes as they are.
     */
    public static class Default extends WriteAction {
        public Default() {
        }

        @Override
        void execute(byte[] data, OutputStream outputStream) throws IOException {
            outputStream.write(data);
        }
    }
}
