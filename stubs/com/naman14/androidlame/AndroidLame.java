/*
 * Stand-in for com.naman14.androidlame.AndroidLame of AndroidLame (a JNI wrapper of the native
 * LAME library, not served by any registry). It hands the encoding on to the pure-Java LAME port
 * de.sciss:jump3r (its de.sciss.jump3r.mp3 engine, which needs no javax.sound), so the output is
 * real MP3 frames: constant bit rate, mono when one output channel is set, else joint stereo.
 * With one channel only the left input is encoded (AudioRecorder passes the same buffer twice).
 */
package com.naman14.androidlame;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

public class AndroidLame {

    private final Lame lame;
    private final LameGlobalFlags flags;

    AndroidLame(LameBuilder builder) {
        // jump3r's engine is a set of modules that are wired to each other by hand.
        lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();

        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        flags = lame.lame_init();
        flags.num_channels = builder.outChannels == 1 ? 1 : 2;
        flags.in_samplerate = builder.inSampleRate;
        if (builder.outSampleRate > 0) {
            flags.out_samplerate = builder.outSampleRate;
        }
        flags.mode = builder.outChannels == 1 ? MPEGMode.MONO : MPEGMode.JOINT_STEREO;
        flags.brate = builder.outBitrate;
        id3.id3tag_init(flags);
        flags.write_id3tag_automatic = false;
        // The Xing/Info frame LAME puts first can only be filled in by seeking back in the file,
        // which a stream of returned buffers can't do; left empty it would claim zero frames.
        flags.bWriteVbrTag = false;
        flags.findReplayGain = false;
        int ret = lame.lame_init_params(flags);
        if (ret < 0) {
            throw new IllegalArgumentException("LAME rejected the settings, error " + ret);
        }
    }

    /**
     * Encodes the first samples of left (and right) as 16-bit PCM. Returns the number of MP3
     * bytes put in mp3buf, which can be 0 while LAME gathers a full frame.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        // jump3r takes samples scaled to the full int range.
        int[] l = new int[samples];
        int[] r = new int[samples];
        for (int i = 0; i < samples; i++) {
            l[i] = left[i] << 16;
            r[i] = right[i] << 16;
        }
        return lame.lame_encode_buffer_int(flags, l, r, samples, mp3buf, 0, mp3buf.length);
    }

    /**
     * Encodes what LAME still holds and puts the last frames in mp3buf. Returns their length.
     */
    public int flush(byte[] mp3buf) {
        return lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.length);
    }

    public void close() {
        lame.lame_close(flags);
    }
}
