package com.quataza.app.player;

import android.util.Log;

import com.squareup.otto.Bus;
import com.quataza.app.utils.MainThreadBus;
import com.quataza.app.view.scrubber.ScrubberCallBack;

import java.util.Date;
import java.util.Vector;

/**
 * Paces frame rendering against the monotonic clock, tracks requested versus current play state,
 * and turns queued scrub deltas into per-frame scrub steps.
 */
public class PlayBackManager implements FrameCallBack, PlayBackCommandRequester, ScrubberCallBack {
    protected static final String TAG = "PlayBackManager";


    private final Object seekLock = new Object();
    /**
     * Vector makes single calls atomic, but compound read-then-remove steps still lock on the
     * queue itself.
     */
    private final Vector<Integer> scrubCommandQueue = new Vector<Integer>();

    private SlowMoThread slowingThread;
    private RenderCallback renderCallback;

    private Bus playBackEventBus = new MainThreadBus(new Bus());


    // video frame rate
    private double mVideoFrameRate;

    private long mVideoLengthUSecs;

    // fixed time duration between frames
    private long mFixedFrameDurationUsec;

    // Current speed (1=normal)
    private int mSpeed;

    // time since some arbitrary starting points (actual timestamp is irrelevant)
    private long mPrevMonoUsec;

    // will be true if the previous presentation time has to be recomputed
    private boolean mResetVideoOldTime;

    // time the previous frame was supposed to appear at
    private long mPrevPresentUsec;

    // current playback state
    private volatile PLAY_MODE mState;
    // This is the requested state, which can be different from mState while a control
    // operation is being performed.
    private volatile PLAY_MODE mRequestedState;

    private SCRUB_MODE lastUsedScrubMode=SCRUB_MODE.NONE;
    private SCRUB_MODE currentScrubMode=SCRUB_MODE.NONE;
    private boolean extractionON=false;
    private int currentScrubAmount;


    // time for seeking the video
    private Long mSeekIndexUsec;


    /**
     * Main constructor
     *
     * @param videoLengthUSecs
     * @param frameRate
     */
    public PlayBackManager(long videoLengthUSecs, double frameRate) {
        this(frameRate);

        setVideoLengthUSecs(videoLengthUSecs);

        Log.d(TAG, "Frame Rate: " + mVideoFrameRate + " | VideoLength: " + mVideoLengthUSecs);
        Log.d(TAG, "Fixed Frame diff: " + mFixedFrameDurationUsec);
    }

    /**
     * For usage for local class
     *
     * @param frameRate
     */
    PlayBackManager(double frameRate) {

        mState = PLAY_MODE.UNINITIALIZED;
        mRequestedState = PLAY_MODE.UNINITIALIZED;

        mSeekIndexUsec = null;


        mSpeed = 1;

        setVideoFrameRate(frameRate);
        calculateFixedFrameDuration();

        initializeSpeedControl();
    }

    public Bus getPlayBackEventBus() {
        return playBackEventBus;
    }

    private void initializeSpeedControl() {
        slowingThread = new SlowMoThread();
    }

    private void calculateFixedFrameDuration() {
        if (mVideoFrameRate > 0) {
            // Example: 30 fps gives 33333 µs. A rate of zero or less leaves the duration at 0.
            mFixedFrameDurationUsec = (long) (1000000 / mVideoFrameRate);
        }
    }

    private void setVideoFrameRate(double videoFrameRate) {
        mVideoFrameRate = videoFrameRate;
    }


    public void setVideoLengthUSecs(long videoLengthUSecs) {
        mVideoLengthUSecs = videoLengthUSecs;
    }

    public void setRenderCallback(RenderCallback callback) {
        renderCallback = callback;
    }

    /**
     * Flags the previous presentation time for recomputation so the first frame at the new speed
     * is not paced from a stale timestamp.
     */
    public void setFixedPlaybackRate(int speed) {
        Log.i(TAG, "Old speed: " + mSpeed);
        Log.i(TAG, "New speed: " + speed);
        videoPlayBackReset();
        mSpeed = speed;
        slowingThread.overrideWait();

        playBackEventBus.post(new PlayBackEvent(PlayBackEvent.PLAYBACK_EVENT_TYPE.SPEED_CHANGE, speed));
    }


    @Override
    public int getPlayBackRate() {
        return mSpeed;
    }

    @Override
    public boolean isStopRequested() {
        return mRequestedState == PLAY_MODE.STOPPED;
    }

    @Override
    public boolean isReplayRequested() {
        return mRequestedState == PLAY_MODE.REPLAYED;
    }

    /**
     * Sets the "stop" request, so that the next time the video checks, it will stop.
     */
    public void requestStop() {
        mRequestedState = PLAY_MODE.STOPPED;

        playBackEventBus.post(new PlayBackEvent(PlayBackEvent.PLAYBACK_EVENT_TYPE.STOP));
    }

    public void requestPause() {

        mRequestedState = PLAY_MODE.PAUSED;

        playBackEventBus.post(new PlayBackEvent(PlayBackEvent.PLAYBACK_EVENT_TYPE.PAUSE));
    }

    public void requestResume() {


        // Resume means replay after the end and running after a pause. From any other state the
        // request is left as is, though PLAY is still posted.
        if (mState == PLAY_MODE.ENDED) {
            mRequestedState = PLAY_MODE.REPLAYED;
        } else if(mState == PLAY_MODE.PAUSED) {
            mRequestedState = PLAY_MODE.RUNNING;
        }

        playBackEventBus.post(new PlayBackEvent(PlayBackEvent.PLAYBACK_EVENT_TYPE.PLAY, getPlayBackRate()));
    }

    @Override
    public boolean isPauseRequested() {
        return (mRequestedState == PLAY_MODE.PAUSED);
    }


    @Override
    public Long getSeekIndex() {
        // Fast return when no seek is pending. The read and clear below run under seekLock, so
        // each seek is handed out once.
        if (mSeekIndexUsec == null) {
            return null;
        }

        synchronized (seekLock) {
            long toReturn = mSeekIndexUsec;
            mSeekIndexUsec = null;
            return toReturn;
        }
    }


    public void setSeekLocation(long seekTime) {


        synchronized (seekLock) {
            Log.d(TAG, "Seek to " + seekTime);

            mSeekIndexUsec = seekTime;

            Log.d(TAG, "Seeking to " + mSeekIndexUsec);

            // Clearing the last scrub mode makes the first scrub step after a seek report itself
            // as reversing.
            lastUsedScrubMode = SCRUB_MODE.NONE;

        }

    }

    /**
     * Called before a frame is rendered; waits until the frame is due. Returns the
     * remaining wait in microseconds, or null for the first frame.
     */
    @Override
    public Long preRender(long presentationTimeUsec) {
        Long toReturn = null;

        // An mPrevMonoUsec of 0 means the clock is not anchored. videoPlayBackStarted resets it to
        // 0 to re-anchor on the next frame.
        if (mPrevMonoUsec == 0) {
            // first frame -- snap "now" to be video start time
            mPrevMonoUsec = System.nanoTime() / 1000L;
            mPrevPresentUsec = presentationTimeUsec;
        } else {
            long monoUsec;

            // if video start time is reset then compute previous presentation time
            if (mResetVideoOldTime) {

                // Places the previous frame one frame duration earlier (29.97 fps: 33366 µs), so
                // at speed 1 this frame waits one frame period.
                mPrevPresentUsec = presentationTimeUsec - mFixedFrameDurationUsec;
                mResetVideoOldTime = false;
            }
            long frameDelta;

            // Above 1 the delay is the fixed frame duration times the speed. Speed 2 at 30 fps
            // waits 66666 µs per frame, so larger speeds play slower.
            if (mSpeed > 1) {
                // fixed time delta between frame
                frameDelta = mFixedFrameDurationUsec * mSpeed;
            } else {
                frameDelta = presentationTimeUsec - mPrevPresentUsec;
            }

            if (frameDelta < 0) {
                // negative delta is treated as no delay
                frameDelta = 0;
            } else if (frameDelta == 0) {

                Log.i(TAG, "Warning: current frame and previous frame had same timestamp");
            } else if (frameDelta > 10000000) {
                // e.g. pause in video
                Log.i(TAG, "Inter-frame pause was " + (frameDelta / 1000000) + "sec, capping at 5 sec");
                // Only gaps over 10 s are capped, and they drop to 5 s. Gaps of 5 to 10 s pass
                // unchanged.
                frameDelta = 5000000;
            }

            // The target builds on the previous scheduled time, not the last actual wake-up, so
            // lateness on one frame shortens the next wait instead of accumulating.
            final long desiredUsec = mPrevMonoUsec + frameDelta;
            monoUsec = System.nanoTime() / 1000L;

            Log.i(TAG, "Inter-frame diff " + frameDelta + " with speed: " + mSpeed);
            Log.i(TAG, "mPrevPresentUsec: " + mPrevPresentUsec);
            Log.i(TAG, "desiredUsec: " + desiredUsec);
            Log.i(TAG, "nowUsec: " + monoUsec + " : " + new Date().getTime());

            // Remaining wait before sleeping. It is negative when the frame is already late.
            toReturn = desiredUsec - monoUsec;
            // Sleeps in slices of at most 500 ms, so leaving RUNNING ends the wait within one
            // slice. Being within 100 µs of the target counts as due.
            while (monoUsec < (desiredUsec - 100) && mState == PLAY_MODE.RUNNING) {

                long thisDelta = desiredUsec - monoUsec;
                if (thisDelta > 500000) {
                    thisDelta = 500000;
                }



                Log.i(TAG, "Sleep: " + thisDelta);

                try {

                    // Splits microseconds for the wait: 12345 µs becomes 12 ms plus 345000 ns,
                    // which stays within the 999999 ns limit. A speed change (overrideWait) ends
                    // the wait early; the loop then re-reads the clock.
                    slowingThread.waitForTime(thisDelta / 1000, (int) (thisDelta % 1000) * 1000);

                } catch (InterruptedException e) {
                    // An interrupt, like a speed change, only cuts the current slice. The loop
                    // re-reads the clock and keeps waiting while still RUNNING.
                    Log.i(TAG, "Interrupted with speed: " + mSpeed);
                }


                monoUsec = System.nanoTime() / 1000L;


            }

            mPrevMonoUsec += frameDelta;
            mPrevPresentUsec += frameDelta;
        }

        return toReturn;
    }

    @Override
    public void postRender(long videoPresentationTimeUsec) {
        if (renderCallback != null) {
            renderCallback.renderedPosition(videoPresentationTimeUsec);
        }
    }

    @Override
    public void playBackStateChanged() {
        if (renderCallback != null) {
            renderCallback.updatePlayBackState();
        }
    }

    /**
     * Marks the previous presentation time to be recomputed before the next frame
     * is displayed.
     */
    public void videoPlayBackReset() {
        mResetVideoOldTime = true;
    }

    private void resetVideoStartTime() {
        mPrevMonoUsec = 0;
    }


    @Override
    public PLAY_MODE getPlayBackState() {
        return mState;
    }

    @Override
    public void setVideoPlayBackState(PLAY_MODE state) {


        // Repeating the current state does nothing and sends no state callback.
        if (mState == state) return;


        switch (state) {
            case PAUSED:
                videoPlayBackPaused();
                break;
            case RUNNING:
                videoPlayBackStarted();
                break;
            // A STOPPED report is stored as ENDED, which lets requestResume turn it into a replay.
            case STOPPED:
                videoPlayBackEnded();
                break;

            case REPLAYED:
                videoReplayed();
                break;
            default:
                mState = state;
        }

        playBackStateChanged();

    }


    private void setRequestedState(PLAY_MODE requestedState) {
        mRequestedState = requestedState;
    }


    /**
     * Zeroing the clock anchor makes the next preRender treat its frame as the first.
     */
    public void videoPlayBackStarted() {
        mState = PLAY_MODE.RUNNING;
        setRequestedState(mState);
        resetVideoStartTime();

    }

    public void videoReplayed() {
        mState = PLAY_MODE.REPLAYED;
        videoPlayBackReset();
        setRequestedState(mState);

        playBackEventBus.post(new PlayBackEvent(PlayBackEvent.PLAYBACK_EVENT_TYPE.REPLAY, getPlayBackRate()));
    }


    public void videoPlayBackEnded() {
        mState = PLAY_MODE.ENDED;
        setRequestedState(mState);

        playBackEventBus.post(new PlayBackEvent(PlayBackEvent.PLAYBACK_EVENT_TYPE.STOP));
    }


    /**
     * Unlike the other transitions, this leaves the requested state untouched.
     */
    public void videoPlayBackPaused() {
        mState = PLAY_MODE.PAUSED;
    }


    /**
     * Returns true if the video has ended.
     */
    public boolean hasVideoEnded() {
        return mState == PLAY_MODE.ENDED;
    }

    public boolean isVideoPaused() {

        return mState==PLAY_MODE.PAUSED;
    }


    /**
     * Zero is ignored, and any scrub pauses playback first. placeAtFront must not be null because
     * it is unboxed. Front inserts are remainders; they skip the direction check and the mode
     * update, and they do not turn extraction back on.
     */
    @Override
    public void enqueueScrubValue(int scrub, Boolean placeAtFront) {

        if (scrub == 0) {
            return;
        }

        if (mState != PLAY_MODE.PAUSED) {
            mRequestedState = PLAY_MODE.PAUSED;
            mState = PLAY_MODE.PAUSED;
            playBackStateChanged();
        }


        synchronized (scrubCommandQueue) {

            if (placeAtFront) {

                scrubCommandQueue.insertElementAt(scrub, 0);

            } else {

                // update scrub mode
                currentScrubMode = scrub > 0 ? SCRUB_MODE.FORWARD : SCRUB_MODE.BACKWARD;

                // a scrub in the wrong direction already exists, flush queue
                if (scrubCommandQueue.size() > 0) {

                    int lastScrub = scrubCommandQueue.get(scrubCommandQueue.size() - 1);

                    // A change of direction drops the queued values and the step in progress, so
                    // the new direction takes effect at once.
                    if ((lastScrub < 0 && scrub > 0) || (lastScrub > 0 && scrub < 0)) {
                        flushScrollValues();
                        currentScrubAmount = 0;
                    }
                }

                scrubCommandQueue.add(scrub);
                extractionON = true;
            }


        }
    }

    @Override
    public void endScrubbing() {

        currentScrubAmount = 0;
        flushScrollValues();
    }


    /**
     * Returns queued scrub in units of ten, truncated toward zero. Returns 0 while extraction is
     * off or the queue is empty.
     */
    public int dequeueScrubValue() {

        synchronized (scrubCommandQueue) {

            if (!extractionON) return 0;

            if (scrubCommandQueue.size() > 0) {


                // Small values are merged: [3, 4, 8] sums to 15, returns 1, and requeues the
                // remaining 5.
                int scrubValue = scrubCommandQueue.remove(0);

                // consolidate scrub values
                while (Math.abs(scrubValue) < 10 && scrubCommandQueue.size() > 0) {
                    scrubValue += scrubCommandQueue.remove(0);
                }


                // cannot scrub
                if (scrubValue == 0) {
                    return 0;
                }

                // Negative sums always enter here. Positive sums of 100 or more skip it, and their
                // last digit is not requeued.
                if (scrubValue < 100) {
                    // keep the part below ten as a remainder

                    int baseTen = (Math.abs(scrubValue) / 10) * 10;
                    int difference = Math.abs(scrubValue) - baseTen;

                    if (difference != 0) {

                        difference *= scrubValue < 0 ? -1 : 1;



                        if (scrubCommandQueue.size() == 0) {

                            // With the queue empty, the requeued remainder waits until the next
                            // regular enqueue switches extraction back on.
                            extractionON = false;
                        }

                        // requeue the remainder only if it matches the current scrub direction
                        if ((currentScrubMode == SCRUB_MODE.FORWARD && difference > 0) || currentScrubMode == SCRUB_MODE.BACKWARD && difference < 0) {

                            enqueueScrubValue(difference, true);
                        }


                    }

                }

                return scrubValue / 10;


            } else {

                return 0;
            }


        }

    }

    private void flushScrollValues() {

        synchronized (scrubCommandQueue) {
            scrubCommandQueue.removeAllElements();
        }


    }


    /**
     * Returns the step for this frame, or null when no scrub is pending. reversing is true
     * whenever the mode differs from the previous call, including a start from NONE.
     */
    @Override
    public PlayBackCommandRequester.ScrubContainer getCurrentScrubData() {

        SCRUB_MODE scrubMode = getScrubMode();


        boolean reversing = lastUsedScrubMode != scrubMode;

        lastUsedScrubMode = scrubMode;


        if (scrubMode == SCRUB_MODE.NONE) {
            return null;
        }


        ScrubContainer scrubData = null;

        if (Math.abs(currentScrubAmount) < 4) {

            scrubData = new ScrubContainer(scrubMode, 1);

        } else {

            // Example: 19 left gives ln(9) = 2.19, so the step is 4. With 4 or 5 left, ln(2) < 1
            // gives a step of 0, which clears the amount.
            int step = (int) Math.log(Math.abs(currentScrubAmount / 2)) * 2;

            if (step == 0) {
                currentScrubAmount = 0;
                return null;
            }
            currentScrubAmount += currentScrubAmount > 0 ? -1 : 1;

            scrubData = new ScrubContainer(scrubMode, step);
        }

        scrubData.reversing = reversing;

        if (reversing) {

            Log.d(TAG, "scrub direction is Reversed: " + scrubData.toString());
        }

        return scrubData;
    }

    /**
     * Refills from the queue only once the current amount is used up, then moves it one unit
     * toward zero.
     */
    private SCRUB_MODE getScrubMode() {

        SCRUB_MODE mode = SCRUB_MODE.NONE;

        if (currentScrubAmount == 0) {

            currentScrubAmount = dequeueScrubValue();

        }


        if (currentScrubAmount < 0) {


            currentScrubAmount++;
            mode = SCRUB_MODE.BACKWARD;

        } else if (currentScrubAmount > 0) {


            currentScrubAmount--;
            mode = SCRUB_MODE.FORWARD;
        }


        return mode;
    }

    @Override
    public void scrubbedWithVelocity(double velocity) {

    }


    /**
     * Callback for activities to monitor rendering progress.
     */
    public interface RenderCallback {
        public void updatePlayBackState();

        public void renderedPosition(long position);


    }


}
