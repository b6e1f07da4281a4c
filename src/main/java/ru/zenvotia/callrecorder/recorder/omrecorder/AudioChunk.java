package ru.zenvotia.callrecorder.recorder.omrecorder;

/**
 * One block of PCM bytes as AudioRecord returned it: little-endian signed samples for 16-bit,
 * unsigned bytes for 8-bit.
 */
public final class AudioChunk {

    private final byte[] data;
    private final int bitsPerSample;

    AudioChunk(byte[] data, int bitsPerSample) {
        this.data = data;
        this.bitsPerSample = bitsPerSample;
    }

    byte[] toBytes() {
        return data;
    }

    /**
     * The loudest sample of the block on the 16-bit scale (0 to 32768), so 8-bit samples are
     * scaled up by 256.
     */
    int peak() {
        int peak = 0;
        if (bitsPerSample == 8) {
            for (byte b : data) {
                peak = Math.max(peak, Math.abs((b & 0xff) - 128) << 8);
            }
        } else {
            for (int i = 0; i + 1 < data.length; i += 2) {
                int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                peak = Math.max(peak, Math.abs(sample));
            }
        }
        return peak;
    }
}
