/*
 * Runs one movie playback on its own thread. run builds a MoviePlayer over the file and surface,
 * handing it the shared PlayBackManager, subscribes it to the manager's event bus, requests pause
 * and then calls play. Once play returns or throws, the surface is released and onPostExecute
 * requests stop and notifies the callback. Other threads steer the player only through the
 * manager's request state (pause, resume, stop, seek, speed) and keep an optional Telestrator
 * informed of the current play index. The telestrator methods dereference mMoviePlayer, so they
 * need run to have created it and stopPlaybackForVideo not to have cleared it.
 */
package com.quataza.app.player;

import android.util.Log;
import android.view.Surface;

import com.quataza.app.review.Telestrator;

import java.io.File;
import java.io.IOException;

public class PlayMovieTask extends Thread {


    protected static final String TAG = "PlayMovieTask";
    /**
     * Supplies the microseconds per frame step that seekTo multiplies by.
     */
    private final VideoStatRetriever statRetriever;
    private File mSourceFile;
    private long initialSeekPosition;
    private Surface mSurface;
    private MoviePlayer mMoviePlayer;
    private PlayBackManager mPlayBackManager;
    private PlayerTaskCallback playerTaskCallback;
    /**
     * Null while no telestration is active; set by initializeTelestratorForVideo and cleared by
     * the end and cancel methods.
     */
    private Telestrator telestrator;


    public PlayMovieTask(File sourceFile, Surface surface, PlayBackManager playBackController, VideoStatRetriever retrieverCache, PlayerTaskCallback playerOperationCallback) {

        initialSeekPosition = 0;
        mSourceFile = sourceFile;
        mSurface = surface;
        mPlayBackManager = playBackController;
        this.statRetriever = retrieverCache;
        this.playerTaskCallback = playerOperationCallback;


    }

    /**
     * Read only in doInBackground, so it must be set before start to affect the first play call;
     * otherwise play starts at 0.
     */
    public void setInitialSeekPosition(long initialSeekPosition) {
        this.initialSeekPosition = initialSeekPosition;
    }

    public void requestStop() {

        mPlayBackManager.requestStop();
    }

    private void requestPause() {

        mPlayBackManager.requestPause();

    }


    private void requestResume() {

        mPlayBackManager.requestResume();

    }

    public MoviePlayer getMoviePlayer() {

        return mMoviePlayer;
    }

    @Override
    public void run() {

        doInBackground();

        onPostExecute();
    }


    protected Void doInBackground() {
        Log.d(TAG, "playback started");

        try {


            mMoviePlayer = new MoviePlayer(mSourceFile, mSurface, mPlayBackManager, mPlayBackManager, statRetriever);
            mMoviePlayer.setLoopMode(true);

            // Registering before requestPause lets the new player receive the PAUSE event that
            // requestPause posts on the bus.
            mPlayBackManager.getPlayBackEventBus().register(mMoviePlayer);
            requestPause();

            if (playerTaskCallback != null) {
                playerTaskCallback.startedPlayerTask();
            }
            mMoviePlayer.play(initialSeekPosition);

        } catch (IOException ioe) {
            Log.e(TAG, "movie playback failed", ioe);

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "movie playback failed", e);
        } finally {
            // Runs on success and on failure, so the surface is released in every case.
            if (mSurface != null) {
                mSurface.release();
            }
        }


        return null;
    }

    protected void onPostExecute() {
        Log.d(TAG, "playback complete");

        // Runs even after a failed play, because doInBackground catches every Exception.
        mPlayBackManager.requestStop();

        if (playerTaskCallback != null) {
            playerTaskCallback.stoppedPlayTask();
        }
    }

    public void seekTo(int frame) {

        // The int frame is widened to long before multiplying, so large frames don't overflow;
        // e.g. frame 30 at 33366 µs per step gives 1000980 µs. The manager holds the value until
        // getSeekIndex takes it once.
        long seekPosition  =frame * statRetriever.getStepValueInMicroseconds();
        mPlayBackManager.setSeekLocation(seekPosition);

    }

    public void pausePlaybackForVideo() {
        if (isVideoPaused() == false) {

            requestPause();
            if(telestrator != null) {
                telestrator.videoPaused(mMoviePlayer.getCurrentPlayIndex());
            }
        }
    }


    public void resumePlaybackForVideo() {
        if (isVideoPaused() == true) {

            requestResume();
            if(telestrator != null) {
                telestrator.videoPlayed(mMoviePlayer.getCurrentPlayIndex(), mPlayBackManager.getPlayBackRate());
            }
        }
    }

    public void stopPlaybackForVideo() {
        // A stopped task has no player to record from, so its telestration ends with it.
        cancelTelestratorForVideo();
        // Unregistering stops bus events reaching the old player; after this getMoviePlayer
        // returns null.
        if(mPlayBackManager != null && mMoviePlayer != null) {
            mPlayBackManager.getPlayBackEventBus().unregister(mMoviePlayer);
            mMoviePlayer = null;
        }
        requestStop();
    }

    public boolean isVideoPaused() {


        // An ended video counts as paused, so resuming it requests a replay. A paused player asked
        // to play counts as playing, so the other player is not paused while this one starts.
        return (mPlayBackManager.isVideoPaused() && mPlayBackManager.isPauseRequested()) || mPlayBackManager.hasVideoEnded();

    }



    public void setFixedPlaybackRate(int speed) {

        mPlayBackManager.setFixedPlaybackRate(speed);

        // A paused or ended video is resumed at the new speed; for an ended one requestResume asks
        // for a replay.
        if (isVideoPaused()) {
            requestResume();

        }

        if(telestrator != null) {
            telestrator.videoPlayed(mMoviePlayer.getCurrentPlayIndex(), mPlayBackManager.getPlayBackRate());
        }


    }


    public void initializeTelestratorForVideo(String reviewDirectory, boolean isMainVideo) {
        Long currentPlayIndex = mMoviePlayer.getCurrentPlayIndex();
        telestrator = new Telestrator(reviewDirectory, isMainVideo);
        // The third argument tells the telestration whether playback is currently counted as
        // playing.
        telestrator.initializeTelestrator(currentPlayIndex, !isVideoPaused(), mPlayBackManager.getPlayBackRate());
        mMoviePlayer.setTelestrator(telestrator);
    }

    public void endTelestratorForVideo() {
        Long currentPlayIndex = mMoviePlayer.getCurrentPlayIndex();
        // Unlike cancelTelestratorForVideo, there is no null check, so a telestration must be
        // active.
        telestrator.endOfTelestration(currentPlayIndex);
        telestrator = null;

        mMoviePlayer.setTelestrator(null);

    }


    public void cancelTelestratorForVideo() {
        if(telestrator == null) return;
        telestrator.cancelTelestration();
        telestrator = null;
        mMoviePlayer.setTelestrator(null);
    }

    public void cancelPlayback() {

        interrupt();
    }

    public interface PlayerTaskCallback {
        public void startedPlayerTask();

        public void stoppedPlayTask();

    }

}
