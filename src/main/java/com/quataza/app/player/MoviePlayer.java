/*
 * Plays a video file onto a Surface with its audio track alongside. Construction checks that the
 * file is readable, then builds an AudioPlaybackManager for the derived audio path and a
 * VideoDataExtractor for the frames. play starts the audio, positions the first frame and runs
 * doExtract, which polls a PlayBackCommandRequester on each pass. A seek request comes first, then
 * a scrub, then stop, pause or normal running, followed by one seekAndRender call and an audio
 * resync check. handlePlayBackEvents, an Otto subscriber, starts, pauses or stops audio on bus
 * events, and a Telestrator, when set, is given the old and new positions around seeks.
 */
package com.quataza.app.player;

import android.util.Log;
import android.view.Surface;

import com.squareup.otto.Subscribe;
import com.quataza.app.review.Telestrator;
import com.quataza.app.utils.VideoUtils;

import java.io.File;
import java.io.FileNotFoundException;

public class MoviePlayer {
    protected static final String TAG = "MoviePlayer";

    private AudioPlaybackManager audioManager;
    private VideoDataExtractor videoDataExtractor;
    private PlayBackCommandRequester mPlayBackCommandRequester;
    private Telestrator mTelestrator;

    private FrameCallBack mFrameCallback;
    private final VideoStatRetriever mStatRetriever;
    /**
     * Reset to true at the start of each loop pass and set by analyzeScrubForReversal from the
     * scrub direction; it also decides which way the index wraps.
     */
    private boolean isScrubbingForward = true;
    /**
     * When true, syncAudioVideoLoop counts frames before re-seeking the audio; a video seek
     * request clears it.
     */
    private boolean audioResetNeeded = false;
    /**
     * Frames counted toward the delayed audio reset in syncAudioVideoLoop.
     */
    private int processedFrameCount = 0;

    public MoviePlayer(File sourceFile, Surface outputSurface, FrameCallBack callback,
                       PlayBackCommandRequester playback, VideoStatRetriever statRetrieverRef) throws Exception{
        mFrameCallback = callback;
        mStatRetriever = statRetrieverRef;
        mPlayBackCommandRequester = playback;

        // Checked before any player objects are built, so an unreadable file fails construction
        // with FileNotFoundException.
        if (!sourceFile.canRead()) {
            throw new FileNotFoundException("Unable to read " + sourceFile);
        }
        setupPlayer(sourceFile, outputSurface);
    }

    public void setTelestrator(Telestrator telestrator) {
        mTelestrator = telestrator;
    }

    /**
    * Stop and clean up
    */
    @Override
    protected void finalize() throws Throwable {
        // Runs cleanup when the object is collected, stopping audio and releasing the decoder if
        // playback was never stopped.
        super.finalize();
        cleanup();
    }

    public void setLoopMode(boolean loopMode) {
        videoDataExtractor.setLoopMode(loopMode);
    }

    /**
     * Reports STOPPED to the requester first, then stops and releases the audio. Nulling
     * audioManager makes handlePlayBackEvents ignore later events.
     */
    private void cleanup() {
        if (mPlayBackCommandRequester != null) {
            mPlayBackCommandRequester.setVideoPlayBackState(PLAY_MODE.STOPPED);
            mPlayBackCommandRequester.playBackStateChanged();
        }
        if (audioManager != null) {
            audioManager.stopAudio();
            audioManager.releaseRes();
            audioManager = null;
        }
        videoDataExtractor.releaseDecoderAndExtractor();
    }

    public void setupPlayer(File sourceFile, Surface outputSurface) throws Exception {
        String audioReadFilePath = VideoUtils.getAudioReadFilePath(sourceFile.getAbsolutePath());
        audioManager = new AudioPlaybackManager(audioReadFilePath);
        videoDataExtractor = new VideoDataExtractor(sourceFile, outputSurface, mFrameCallback, mPlayBackCommandRequester, mStatRetriever);
    }

    /**
     * Blocks the calling thread until doExtract leaves its loop. The finally block releases the
     * decoder unless a pause is pending.
     */
    public void play(long playIndex) {
        try {
            audioManager.startAudio();
            videoDataExtractor.initializeVideoFrame(playIndex);
            doExtract();
        } finally {
            // release everything we grabbed
            if (!mPlayBackCommandRequester.isPauseRequested()) {
                videoDataExtractor.releaseDecoderAndExtractor();
            }
        }
    }

    private void doExtract() {
        processedFrameCount = 0;
        while (true) {
            videoDataExtractor.resetFrameRead();
            isScrubbingForward = true;
            Boolean reversalNeeded = false;
            Long seekIndex = null;
            // A pending seek request goes through the extractor, which returns either null or a
            // result giving the index and whether the seek runs backwards.
            SeekAnalysisResult seekAnalysisResult = videoDataExtractor.analyzeSeekIndexForReversal(mPlayBackCommandRequester.getSeekIndex());
            if (seekAnalysisResult != null) {
                seekIndex = seekAnalysisResult.getSeekIndex();
                reversalNeeded = seekAnalysisResult.isReversalNeeded();
            }

            long previousIndex = 0;
            //if video view seek requested
            if (seekIndex != null) {
                // A seek discards any pending audio resync; audio catches up only through later
                // bus events or a replay.
                audioResetNeeded = false;
                if (mTelestrator != null) {
                    previousIndex = getCurrentPlayIndex();
                }

                videoDataExtractor.seekAndRender(true, seekIndex, true);

                if (mTelestrator != null) {
                    mTelestrator.videoSeekInvoked(previousIndex, getCurrentPlayIndex());
                }
                // Skips scrub and state handling, so the next pass polls for commands again.
                continue;
            }

            //use requested scrub commands
            PlayBackCommandRequester.ScrubContainer scrubContainer = mPlayBackCommandRequester.getCurrentScrubData();

            SCRUB_MODE scrubMode = SCRUB_MODE.NONE;
            if (scrubContainer != null) {
                scrubMode = scrubContainer.mode;
                reversalNeeded = scrubContainer.reversing;
            }

            if (scrubMode == SCRUB_MODE.NONE) {
                // ENDED without a replay request loops here and renders nothing; a stop request
                // goes on to the stop below.
                if (mPlayBackCommandRequester.getPlayBackState() == PLAY_MODE.ENDED
                        && !mPlayBackCommandRequester.isStopRequested()) {
                    if (!mPlayBackCommandRequester.isReplayRequested()) {
                        continue;
                    } else {
                        mPlayBackCommandRequester.setVideoPlayBackState(PLAY_MODE.REPLAYED);
                        // RUNNING replaces REPLAYED below before syncAudioVideoLoop can see it, so
                        // the replay's audio resync is asked for here.
                        audioResetNeeded = mPlayBackCommandRequester.getPlayBackRate() == 1;
                        processedFrameCount = 0;
                    }
                }
                // The only exit from the loop; cleanup releases audio and the decoder before
                // control returns to play.
                if (mPlayBackCommandRequester.isStopRequested()) {
                    Log.d(TAG, "Stop requested");
                    mPlayBackCommandRequester.setVideoPlayBackState(PLAY_MODE.STOPPED);
                    cleanup();
                    break;
                }
                // While paused the loop keeps polling without rendering until the pause is lifted
                // or a stop arrives.
                if (mPlayBackCommandRequester.isPauseRequested()) {
                    mPlayBackCommandRequester.setVideoPlayBackState(PLAY_MODE.PAUSED);
                    continue;
                }
                mPlayBackCommandRequester.setVideoPlayBackState(PLAY_MODE.RUNNING);
            } else {
                // pausing audio
                audioManager.pauseAudio();
                // Turns the scrub step into an absolute seek index. Audio stays paused until a
                // later event restarts it.
                seekIndex = analyzeScrubForReversal(scrubContainer);
            }

            // A reversal without a target index is dropped, so seekAndRender gets false when
            // neither a seek nor a scrub produced an index.
            reversalNeeded = (reversalNeeded && seekIndex != null);

            if (mTelestrator != null) {
                previousIndex = getCurrentPlayIndex();
            }

            videoDataExtractor.seekAndRender(reversalNeeded, seekIndex, isScrubbingForward);

            syncAudioVideoLoop();

            Log.d(TAG, "Audio: "+ audioManager.getPlayIndex() +" Video: "+ getCurrentPlayIndex());

            if (seekIndex != null && mTelestrator != null) {
                mTelestrator.videoSeekInvoked(previousIndex, getCurrentPlayIndex());
            }
        }
    }

    /**
     * Called once per rendered pass, and at rate 1 a REPLAYED state forces a resync. With
     * audioResetNeeded set, the counter goes 0→1→2→3 over three passes. The fourth pass re-seeks
     * the audio to the current video position plus six frame durations, in milliseconds. For
     * example, at 2,000,000 µs with 33,333 µs frames that is 2,199,998 µs, so resetAudio(2199).
     */
    private void syncAudioVideoLoop() {
        if (mPlayBackCommandRequester.getPlayBackRate() == 1 &&
                mPlayBackCommandRequester.getPlayBackState() == PLAY_MODE.REPLAYED) {
            audioResetNeeded = true;
            processedFrameCount = 0;
        }

        if (audioResetNeeded) {
            if (processedFrameCount == 3) {
                long startIndex = getCurrentPlayIndex() + (6 * mStatRetriever.getFixedFrameDurationUsec());
                audioManager.resetAudio((int) (startIndex/1000));
                processedFrameCount = 0;
                audioResetNeeded = false;
            } else {
                processedFrameCount++;
            }
        }
    }

    /**
     * Turns a scrub step into an absolute sample time in microseconds, one frame short of
     * scrubValue frames away. With 33,333 µs frames, sampleTime 1,000,000 and BACKWARD value 2,
     * the result is 1,000,000 − 66,666 − 33,333 = 900,001. When reversing, a further (long)(33,333
     * × 0.2) = 6,666 gives 893,335, and the decoder is flushed. Any mode other than FORWARD or
     * BACKWARD returns null.
     */
    private Long analyzeScrubForReversal(PlayBackCommandRequester.ScrubContainer scrubContainer) {
        long frameDurationUsec = mStatRetriever.getFixedFrameDurationUsec();
        SCRUB_MODE scrubMode = scrubContainer.mode;
        Integer scrubValue = scrubContainer.scrubValue;
        boolean reversing = scrubContainer.reversing;
        Long seekIndex = null;
        if (scrubMode == SCRUB_MODE.BACKWARD) {
            isScrubbingForward = false;
            seekIndex = sampleTime() - (scrubValue * frameDurationUsec) - frameDurationUsec;
            if (reversing) {
                seekIndex = seekIndex - (long)(frameDurationUsec * 0.2);
            }
        } else if (scrubMode == SCRUB_MODE.FORWARD) {
            isScrubbingForward = true;
            seekIndex = sampleTime() + (scrubValue * frameDurationUsec) - frameDurationUsec;
            if (reversing) {
                seekIndex = seekIndex + (long)(frameDurationUsec * 0.2);
            }
        }

        if (reversing) {
            videoDataExtractor.flushDecoderData();
        }

        if (seekIndex != null) {
            long videoLength = mStatRetriever.getVideoLength();

            //Cycling Index Calculation. Simulates looping over the entire duration of the video without
            // checking boundary conditions.
            if (seekIndex < 0 && !isScrubbingForward) {
                seekIndex = videoLength + seekIndex;
            }
            if (seekIndex > videoLength && isScrubbingForward) {
                seekIndex = seekIndex - videoLength;
            }
        }
        return seekIndex;
    }

    private long sampleTime() {
        return videoDataExtractor.sampleTime();
    }

    public long getCurrentPlayIndex() {
        return videoDataExtractor.getCurrentPlayIndex();
    }


    /**
     * Bus events drive only the audio; video state is left to doExtract.
     */
    @Subscribe
    public void handlePlayBackEvents(PlayBackEvent event) {
        if (audioManager == null) {
            return;
        }

        // Audio resumes three frame durations ahead of the current video index, converted from
        // microseconds to milliseconds by the /1000 below.
        long startIndex = getCurrentPlayIndex() + (3 * mStatRetriever.getFixedFrameDurationUsec());

        switch (event.getEventType()) {
            case PLAY:
                // Audio starts only at normal speed and only if not already playing.
                if (!audioManager.isPlaying() && isDefaultSpeed(event)) {
                    audioManager.seekAudioMsec((int) (startIndex/1000));
                    audioManager.playAudio();
                }
                break;
            case PAUSE:
                if (audioManager.isPlaying()) {
                    audioManager.pauseAudio();
                }
                break;
            // Replay and scrub need no audio action here, since doExtract resyncs after a replay
            // and pauses audio while scrubbing.
            case REPLAY:
                break;
            case SCRUB:
                break;
            case SPEED_CHANGE:
                // speed change
                if (isDefaultSpeed(event)) {
                    audioManager.seekAudioMsec((int) (startIndex/1000));
                    audioManager.playAudio();
                } else {
                    audioManager.pauseAudio();
                }
                break;
            case STOP:
                audioManager.stopAudio();
                break;
        }
    }

    private boolean isDefaultSpeed(PlayBackEvent event) {
        return event.getChangedSpeed() == 1;
    }

}
