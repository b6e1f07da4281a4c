package ru.zenvotia.callrecorder;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone gives the app in a call: the phone app's PHONE_STATE broadcasts, and the call's
 * sound in the AudioRecord.
 */
public class Phone {

    /**
     * The phone app's PHONE_STATE broadcast, with the caller's number unless it is null, through
     * the application context to the receivers the manifest registers; the main looper runs them.
     */
    public static void state(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The AudioRecord hears the tone, tone(0), tone(1) and on from its first read, a buffer every
     * 10 ms. ShadowAudioRecord.clearSource() (run after each test) ends it.
     */
    public static void hearTone() {
        hearTone(1);
    }

    /** The same, with the tone that many times louder (up to 4, which 16 bits still hold). */
    public static void hearTone(final int louder) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t = 0;

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                pause();
                for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                    short s = (short) (tone(t++) * louder);
                    audioData[offsetInBytes + i] = (byte) s;
                    audioData[offsetInBytes + i + 1] = (byte) (s >> 8);
                }
                return sizeInBytes & ~1;
            }

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                pause();
                for (int i = 0; i < sizeInShorts; i++) {
                    audioData[offsetInShorts + i] = (short) (tone(t++) * louder);
                }
                return sizeInShorts;
            }

            private void pause() {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /** Sample t of the call's sound: 440 Hz at 8000 samples a second. */
    public static short tone(int t) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
    }
}
