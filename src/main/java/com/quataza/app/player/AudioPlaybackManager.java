/*
 * Wraps one MediaPlayer for a single audio file path. startAudio builds and synchronously prepares
 * the player. Play, pause, stop and seek do nothing until the prepared callback sets playEnabled,
 * and releaseRes disables them again and drops the player. isPlaying tracks only what these
 * methods requested, not the player's own state.
 */
package com.quataza.app.player;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class AudioPlaybackManager {

    public static final String TAG = AudioPlaybackManager.class.getCanonicalName();
    boolean playEnabled = false;
    boolean isPlaying = false;
    String filePath = null;
    MediaPlayer mp = null;

    public AudioPlaybackManager(String audioFilePath) {
        this.filePath = audioFilePath;
    }

    /**
     * @return in ms
     */
    public int getPlayIndex() {
        // Reads mp directly, so startAudio must have created the player first.
        return mp.getCurrentPosition();
    }

    public void pauseAudio() {
        if (!playEnabled) {
            return;
        }
        mp.pause();
        isPlaying = false;
    }

    public void stopAudio() {
        if (!playEnabled) {
            return;
        }
        mp.stop();
        isPlaying = false;
    }

    public void playAudio() {
        if (!playEnabled) {
            return;
        }
        mp.start();
        isPlaying = true;
    }

    public void seekAudioMsec(int seekIndexMsc) {
        if (!playEnabled) {
            return;
        }
        mp.seekTo(seekIndexMsc);
    }

    public void releaseRes() {
        playEnabled = false;
        isPlaying = false;
        mp.release();
        mp = null;
    }

    public boolean isPlaying(){
        return isPlaying;
    }

    public void startAudio() {
        // Disables the transport methods until the new player reports it is prepared.
        playEnabled = false;
        mp = new MediaPlayer();
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                Log.d(TAG, "Audio Prepared");
                playEnabled = true;
            }
        });
        prepPlayer();
    }


    /**
     * Runs pause, seek and play in that order; each step is skipped while playEnabled is false.
     */
    public void resetAudio(int seekIndex) {
        pauseAudio();
        seekAudioMsec(seekIndex);
        playAudio();
    }

    private void prepPlayer() {
        try {
            mp.setDataSource(filePath);
            mp.prepare();
        } catch (IOException e) {
            // The IOException is printed and not rethrown, so startAudio returns normally even if
            // the file cannot be opened.
            e.printStackTrace();
        }
    }
}
