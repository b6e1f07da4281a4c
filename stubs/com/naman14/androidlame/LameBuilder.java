/*
 * Stand-in for com.naman14.androidlame.LameBuilder of AndroidLame (a JNI wrapper of the native
 * LAME library, not served by any registry). It gathers the settings recorder/AudioRecorder
 * gives and builds the stand-in AndroidLame, which encodes with the pure-Java LAME port jump3r.
 */
package com.naman14.androidlame;

public class LameBuilder {

    // LAME's own defaults, used for whatever is not set.
    int inSampleRate = 44100;
    int outSampleRate = 0;     // 0: same as the input rate
    int outBitrate = 128;      // kbps
    int outChannels = 2;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    public LameBuilder setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
