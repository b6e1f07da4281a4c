/*
 * Wraps one lazily created MediaPlayer behind a synchronized getInstance, so every play replaces
 * the file loaded before it. The other calls check for a loaded player first and otherwise do
 * nothing or return 0.
 */
package ru.zenvotia.callrecorder.player;

import android.media.MediaPlayer;

import java.io.IOException;

import ru.zenvotia.callrecorder.utils.Logger;

/**
 * The one MediaPlayer of the app, shared by the records and favorites panels. pause() and
 * release() may be called when nothing is playing.
 */
public class Player {

    private static Player sInstance;
    private MediaPlayer mMediaPlayer;

    private Player() {
    }

    public static synchronized Player getInstance() {
        if (sInstance == null) {
            sInstance = new Player();
        }
        return sInstance;
    }

    /**
     * Drops whatever was loaded, then prepares the file and starts it.
     */
    public void play(String path, MediaPlayer.OnCompletionListener onCompletionListener) throws IOException {
        // Releasing first keeps a second play from leaving the earlier player alive.
        release();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // On a failed setDataSource or prepare the new player is released and the error
            // rethrown; mMediaPlayer stays null, as release() already cleared it.
            mediaPlayer.release();
            throw e;
        } catch (RuntimeException e) {
            mediaPlayer.release();
            throw e;
        }
        mediaPlayer.setOnCompletionListener(onCompletionListener);
        // Stored only after prepare succeeds, so isLoaded never reports a half-prepared player.
        mMediaPlayer = mediaPlayer;
        mMediaPlayer.start();
    }

    /**
     * True while a file is loaded, playing or not.
     */
    public boolean isLoaded() {
        return mMediaPlayer != null;
    }

    public boolean isPlaying() {
        try {
            return mMediaPlayer != null && mMediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            Logger.e(e.getMessage());
            return false;
        }
    }

    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public int getCurrentPosition() {
        // With nothing loaded, position and duration both read 0.
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    public void release() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
            // Cleared even when release threw, so the next play starts from a new player.
            mMediaPlayer = null;
        }
    }
}
