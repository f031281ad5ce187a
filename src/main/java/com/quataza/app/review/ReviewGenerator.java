/*
 * Renders a review video by replaying recorded telestration events against a source video. The
 * constructor backs up the event queue file and loads the queue. initializeReviewGenerator then
 * runs ReviewCreationTask, whose background step checks the source, starts an MPEG-4 recorder on a
 * temporary path and waits for a render thread. That thread walks the queue one event at a time,
 * seeking the frame extractor and writing held or timed frames against the shared output clock
 * reviewTimeStamp. When the task ends, a completion or failure event goes out on the shared static
 * bus and the queue file is restored from its backup.
 */
package com.quataza.app.review;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.quataza.app.models.Video;
import com.quataza.app.player.VideoStatRetriever;
import com.quataza.app.utils.FileUtils;
import com.quataza.app.utils.MainThreadBus;
import com.quataza.app.utils.VideoUtils;

import java.io.File;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

public class ReviewGenerator {

    protected static final String TAG = ReviewGenerator.class.getSimpleName();
    /**
     * Created in startAndRunReviewSetup and null until then, so every render method depends on
     * that method having run first.
     */
    private VideoFrameExtractor mVideoFrameExtractor;

    /**
     * Path of the video whose frames are read and re-recorded into the review.
     */
    private String mInputFile;
    /**
     * Supplies the output path, the directory, the thumbnail file and the database id carried by
     * every bus event.
     */
    private final Video mReviewVideo;

    private FFmpegFrameRecorder mFrameRecorder;
    /**
     * Output clock in microseconds: the time at which the next frame goes into the review.
     * readVideoFrame seeds it from the first input frame, and writeVideoFrame, addPause and
     * changePlaySpeed then set or advance it.
     */
    private Long reviewTimeStamp = null;
    /**
     * Input timestamp of the current frame. It is null after the input runs out and feeds the logs
     * and the drain error message.
     */
    private Long extractedFrameTimestamp = null;
    /**
     * Current input frame: pauses write it repeatedly, and seeks and reads replace it.
     */
    private VideoFrameExtractor.ExtractedFrame extractedFrame;
    /**
     * Event being handled now; it is null once the queue is exhausted or a STOP has been
     * processed.
     */
    private TelestrationEvent telestrationEvent;
    private final TelestrationEventQueue telestrationEventQueue;

    /**
     * Count of events taken from the queue so far, reported as progress against totalEvents.
     */
    private int eventIndex = 0;
    /**
     * Length of one input frame in microseconds. It sets the pause step, the default clock step
     * and the seek correction.
     */
    private long mFixedFrameDurationUsec;

    /**
     * Queue size at load time, before any event is taken.
     */
    final int totalEvents;

    private final ReviewCreationTask reviewCreationTask;
    /**
     * Written by the render thread and read after join, which makes the write visible to the
     * waiting thread.
     */
    private Exception renderError;

    /**
     * Static, so every generator posts start, progress, completion and failure events on the same
     * bus, each keyed by its video's database id.
     */
    private static MainThreadBus reviewGeneratorBus = new MainThreadBus(new Bus());

    /**
     * The bus built here goes only to the queue, not to reviewGeneratorBus.
     */
    public ReviewGenerator(Video video, String compareVideoPath, boolean fromFront) {
        Gson gson = new Gson();
        MainThreadBus bus = new MainThreadBus(new Bus());
        mInputFile = compareVideoPath;
        mReviewVideo = video;
        // back up the telestrator event queue.
        String fileName = getTaskQueueFile(mReviewVideo.getDirectory(), fromFront);
        String backupFileName = getBackUpTaskQueueFile(mReviewVideo.getDirectory(), fromFront);

        // The file is copied before it is loaded, so markTaskCompleted can copy this version back
        // when the task ends.
        FileUtils.duplicateFileLocally(fileName, backupFileName);
        telestrationEventQueue = TelestrationEventQueue.create(gson, bus, fileName);
        totalEvents = telestrationEventQueue.size();
        Log.d(TAG, "telestrationEventQueue: " + totalEvents + "\nFile: " + fileName);
        // Taken at construction, so the logged duration also counts any wait before
        // initializeReviewGenerator.
        final Long startTime = System.nanoTime();
        reviewCreationTask = new ReviewCreationTask() {
            // AsyncTask runs this on the main thread; the bus event is posted before the queue
            // file is restored.
            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                markTaskCompleted(success, backupFileName, fileName);
                final Long finishTime = System.nanoTime();
                // Nanoseconds divided by 1000 give microseconds, the unit that
                // getReadableTimeStamp turns into seconds.
                final Long duration = (finishTime - startTime) / 1000;
                Log.d(TAG, "Time for creation: " + getReadableTimeStamp(duration));
            }
        };
    }

    public static MainThreadBus getReviewGeneratorBus() {
        return reviewGeneratorBus;
    }

    /**
     * For example, directory "movies/42" with fromFront true gives
     * "movies/42/telestrator_task_queue_main".
     */
    public static String getTaskQueueFile(String movieDir, Boolean fromFront) {
        String fileName = fromFront ? "telestrator_task_queue_main" : "telestrator_task_queue_compare";
        return movieDir + File.separator + fileName;
    }

    /**
     * Same path with "_bak" appended, for example "movies/42/telestrator_task_queue_compare_bak".
     */
    public static String getBackUpTaskQueueFile(String movieDir, Boolean fromFront) {
        String fileName = getTaskQueueFile(movieDir, fromFront);
        return fileName + "_bak";
    }

    /**
     * Copies the backup over the queue file, then deletes the backup.
     */
    private static void restoreBackupEvents(String backUpFile, String videoFile) {
        FileUtils.duplicateFileLocally(backUpFile, videoFile);
        FileUtils.deleteFile(backUpFile);
        Log.d(TAG, "Backup Restored!");
    }

    /**
     * Restores the main queue first and the compare queue second.
     */
    public static void restoreTelestrationEventsForVideo(Video video) {
        restoreEventsFor(video.getDirectory(), true);
        restoreEventsFor(video.getDirectory(), false);
    }

    private static void restoreEventsFor(String movieDir, boolean fromFront) {
        String videoFile = getTaskQueueFile(movieDir, fromFront);
        String backUpFile = getBackUpTaskQueueFile(movieDir, fromFront);
        restoreBackupEvents(backUpFile, videoFile);
    }

    private String getOutReviewVideoFilePath() {
        return mReviewVideo.getVideoFilePath();
    }

    /**
     * Recording goes to this side file, which is renamed onto the video path only after a render
     * without error.
     */
    private String getTempReviewVideoFilePath() {
        return mReviewVideo.getVideoFilePath() + ".review";
    }

    /**
     * Posts the result first and then restores the queue file, whether the task succeeded or
     * failed.
     */
    private void markTaskCompleted(Boolean result, String backUpFile, String videoFile) {
        if (result) {
            reviewGeneratorBus.post(ReviewEvent.reviewCompletedEvent(mReviewVideo.getDatabaseId()));
        } else {
            reviewGeneratorBus.post(ReviewEvent.reviewFailedEvent(mReviewVideo.getDatabaseId(), ReviewEvent.FailureType.FAILURE_REVIEW_GENERIC));
        }
        restoreBackupEvents(backUpFile, videoFile);
    }


    /**
     * Starts the background task. AsyncTask allows execute only once per instance, so each
     * generator renders once.
     */
    public void initializeReviewGenerator() {
        reviewCreationTask.execute();
    }

    /**
     * Runs on the task's background thread and blocks until rendering ends. The thumbnail is made
     * and the start event posted before the file is checked, so a start event can come before a
     * failure.
     */
    public void startAndRunReviewSetup() throws Exception {
        File inputFile = new File(mInputFile);
        VideoUtils.createThumbnail(mInputFile, mReviewVideo.getThumbnailFile().getAbsolutePath());
        reviewGeneratorBus.post(ReviewEvent.reviewStartEvent(mReviewVideo.getDatabaseId()));
        VideoStatRetriever videoStatRetriever = new VideoStatRetriever(inputFile.getAbsolutePath());
        int videoStatus = videoStatRetriever.retrieveVideoStats();

        // These checks reject an invalid file and a file whose frame rate or metadata can't be
        // read; either check throws, and the task then reports failure.
        if (videoStatus == VideoStatRetriever.INVALID_MOVIE_FILE_CODE) {
            Log.d(TAG, "Invalid File selected!");
            throw new Exception("Invalid File selected!");
        } else {
            Log.d(TAG, "Check File");
        }
        if (videoStatus == VideoStatRetriever.CANT_READ_FRAME_RATE_CODE || videoStatus == VideoStatRetriever.CANT_READ_VIDEO_METADATA_CODE) {
            Log.d(TAG, "Error Opening File");
            throw new Exception("Error Opening File");
        }
        // Must be read before setupRecorder runs and before any pause or seek, since both step or
        // offset by it.
        mFixedFrameDurationUsec = videoStatRetriever.getFixedFrameDurationUsec();
        // stages the directory of the review video
        String parentDir = mReviewVideo.getDirectory();
        Log.d(TAG, "Creating directory: " + parentDir);
        mReviewVideo.stageDirectory();
        mFrameRecorder = setupRecorder(videoStatRetriever, getTempReviewVideoFilePath());
        mVideoFrameExtractor = new VideoFrameExtractor(inputFile, videoStatRetriever);
        final Thread reviewThread = new Thread(new Runnable() {
            public void run() {
                runReviewProcess();
            }
        });

        // The work runs on its own thread, but this method waits for it. An error inside
        // runReviewProcess is thrown here, after the recorder and the extractor are released.
        reviewThread.start();
        try {
            reviewThread.join();
            if (renderError != null) {
                mFrameRecorder.release();
                mVideoFrameExtractor.cleanup();
                // Rethrown so that doInBackground returns false; the temporary file is not
                // renamed.
                throw renderError;
            }
            File reviewFile = new File(getOutReviewVideoFilePath());
            File tempFile = new File(getTempReviewVideoFilePath());
            // Puts the finished recording at the video file path.
            tempFile.renameTo(reviewFile);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * The extractor is cleaned up before the recorder is stopped and released. The rethrown
     * recorder exception reaches the outer catch, which keeps any error for
     * startAndRunReviewSetup.
     */
    private void runReviewProcess() {
        // Each step runs only if the one before it succeeded. Any exception, from extraction,
        // encoding or stopping the recorder, is stored in renderError instead of escaping the
        // thread.
        try {
            mVideoFrameExtractor.setupExtractor();
            drainVideo();
            mVideoFrameExtractor.cleanup();
            try {
                mFrameRecorder.stop();
                mFrameRecorder.release();
            } catch (FrameRecorder.Exception e) {
                Log.d(TAG, "DrainError!! " + e.getMessage());
                throw e;
            }
        } catch (Exception e) {
            Log.e(TAG, "DrainError", e);
            renderError = e;
        }
    }


    /**
     * Builds a recorder at the source width and height and starts it, so it accepts frames as soon
     * as it is returned. A failure to start throws out of startAndRunReviewSetup.
     */
    private FFmpegFrameRecorder setupRecorder(VideoStatRetriever videoStatRetriever, String videoFilePath) throws FrameRecorder.Exception {
        int width = videoStatRetriever.getVideoWidth();
        int height = videoStatRetriever.getVideoHeight();
        int angle = videoStatRetriever.getRotationAngle();
        if (Math.abs(angle) == 90 || Math.abs(angle) == 270) {
            Log.d(TAG, "Rotation needs swapping dimensions");
        }
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(videoFilePath, width, height);
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);

        // MPEG-4 takes a time base denominator of at most 65535, so the measured rate (e.g.
        // 30.0003 from 33333 us frames) is kept to hundredths.
        recorder.setFrameRate(Math.round(videoStatRetriever.getVideoFrameRate() * 100) / 100.0);

        recorder.setFormat("mp4");
        recorder.setVideoQuality(0);

        recorder.start();
        return recorder;
    }

    /**
     * Reads the next frame in order. A null result marks the end of input and clears
     * extractedFrameTimestamp; the first frame read also seeds reviewTimeStamp.
     */
    private VideoFrameExtractor.ExtractedFrame readVideoFrame() throws Exception {
        this.extractedFrame = mVideoFrameExtractor.doExtract(null);
        if (this.extractedFrame == null) {
            extractedFrameTimestamp = null;
            return null;
        }
        extractedFrameTimestamp = mVideoFrameExtractor.getLastFrameTimestamp();
        if (reviewTimeStamp == null) {
            reviewTimeStamp = extractedFrameTimestamp;
        }
        Log.d(TAG, "Input Time: " + extractedFrameTimestamp);
        return extractedFrame;
    }

    /**
     * Turns microseconds into bracketed seconds: 2,500,000 gives "[2.5]", and null gives "NA".
     */
    private String getReadableTimeStamp(Long timeStamp) {
        if (timeStamp == null) {
            return "NA";
        }
        return "[" + (timeStamp / 1000000.0f) + "]";
    }

    /**
     * With a null timestamp the frame goes at reviewTimeStamp and the clock moves one frame on; at
     * 33,333 us frames, 1,000,000 becomes 1,033,333. A given timestamp is used as is and becomes
     * the clock.
     */
    private void writeVideoFrame(FFmpegFrameRecorder videoRecorder, Frame frame, Long timeStamp) throws FrameRecorder.Exception {
        if (timeStamp == null) {
            timeStamp = reviewTimeStamp;
            reviewTimeStamp += mFixedFrameDurationUsec;
        } else {
            reviewTimeStamp = timeStamp;
        }
        // The recorder's time is only moved forward. A timestamp at or before its current time
        // leaves it where it is, so output time never runs backwards.
        if (timeStamp > videoRecorder.getTimestamp()) {
            videoRecorder.setTimestamp(timeStamp);
        }
        frame.keyFrame = true;
        videoRecorder.record(frame);
        Log.d(TAG, "Out Time: " + reviewTimeStamp);
    }

    /**
     * Returns without writing anything when there is no frame or no event.
     */
    private void drainVideo() throws Exception {
        // this reads the first frame also.
        VideoFrameExtractor.ExtractedFrame frame = readVideoFrame();
        if (frame == null) {
            Log.d(TAG, "No Video Frames to process");
            return;
        }
        // read the first event.
        getNextTelestrationEvent();
        if (telestrationEvent == null) {
            Log.d(TAG, "No Events to process");
            return;
        }
        // The first event is handled apart from the loop, by its playback type whatever its event
        // type, and that handling also fetches the second event.
        handleReviewStart();
        try {
            // Each pass handles the current event, takes the next one and posts progress. The loop
            // stops only once the queue is empty, because a STOP clears the current event but the
            // next fetch still takes any queued task. With three events, progress of 3 of 3 is
            // posted twice: after the third is taken and again after the empty queue is found.
            while (processEvent()) {
                getNextTelestrationEvent();
                reviewGeneratorBus.post(ReviewEvent.reviewProgressEvent(mReviewVideo.getDatabaseId(), totalEvents, eventIndex));
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to write the frame at " + getReadableTimeStamp(extractedFrameTimestamp) + ": " + e);
            throw e;
        }
    }


    /**
     * START falls to the default case and DRAWING only logs, but any non-null event returns true,
     * so the loop goes on.
     */
    private boolean processEvent() throws Exception {
        if (telestrationEvent == null) {
            Log.d(TAG, "No More Events to process");
            return false;
        }
        Log.d(TAG, "Event Start: " + telestrationEvent);
        switch (telestrationEvent.getEventType()) {
            case STOP:
                handleReviewStop();
                break;
            case PLAYBACK:
                managePlayBackEvents();
                break;
            case DRAWING:
                handleDrawingEvents();
                break;
            default:
                break;
        }
        Log.d(TAG, "Processed Event: " + telestrationEvent);
        return true;
    }

    /**
     * PAUSE and PLAY seek to the event's input frame, which the event then writes from its
     * start. SEEK seeks to the extra timestamp instead and then holds that frame.
     */
    private void managePlayBackEvents() throws Exception {
        // Length of the output span that this event fills.
        long timeDiff = telestrationEvent.getRelativeEndTimeStamp() - telestrationEvent.getRelativeStartTimeStamp();
        switch (telestrationEvent.getPlaybackEventType()) {
            case PAUSE:
                seekToTime(telestrationEvent.getInputFrameTimeStamp(), false);
                addPause(telestrationEvent.getRelativeStartTimeStamp(), telestrationEvent.getRelativeEndTimeStamp());
                break;
            case PLAY:
                seekToTime(telestrationEvent.getInputFrameTimeStamp(), false);
                // PLAY restarts the output clock at the event's relative start before writing.
                reviewTimeStamp = telestrationEvent.getRelativeStartTimeStamp();
                changePlaySpeed(telestrationEvent.getPlaySpeedDivisor(), telestrationEvent.getPlayBackExtraTimeStamp(), timeDiff);
                break;
            case SEEK:
                seekToTime(telestrationEvent.getPlayBackExtraTimeStamp(), false);
                addPause(telestrationEvent.getRelativeStartTimeStamp(), telestrationEvent.getRelativeEndTimeStamp());
            default:
                break;
        }
    }

    /**
     * Seeks to the event's input frame, then fills its span: a held frame for PAUSE, or timed
     * playback toward the extra timestamp for any other type.
     */
    private void handleReviewStart() throws Exception {
        Log.d(TAG, "handleReviewStart Event: " + telestrationEvent);
        seekToTime(telestrationEvent.getInputFrameTimeStamp(), false);
        long timeDiff = telestrationEvent.getRelativeEndTimeStamp() - telestrationEvent.getRelativeStartTimeStamp();
        if (telestrationEvent.getPlaybackEventType() == TelestrationEvent.PLAYBACK_EVENT_TYPE.PAUSE) {
            addPause(telestrationEvent.getRelativeStartTimeStamp(), telestrationEvent.getRelativeEndTimeStamp());
        } else {
            changePlaySpeed(telestrationEvent.getPlaySpeedDivisor(), telestrationEvent.getPlayBackExtraTimeStamp(), timeDiff);
        }
        // get the second event
        getNextTelestrationEvent();
    }


    /**
     * Clears the current event; the drain loop still fetches the next task afterwards.
     */
    private void handleReviewStop() {
        Log.d(TAG, "handleReviewStop Event: " + telestrationEvent);
        telestrationEvent = null;
    }


    private void handleDrawingEvents() {
        Log.d(TAG, "handleDrawingEvent Event: " + telestrationEvent);
    }


    /**
     * Peeks first, so an empty queue sets the event to null without counting it; eventIndex rises
     * only when a task is actually taken.
     */
    private void getNextTelestrationEvent() {
        Log.d(TAG, "Index: " + eventIndex);
        TelestratorTask task = telestrationEventQueue.peek();
        if (task == null) {
            telestrationEvent = null;
            Log.d(TAG, "All events consumed");
            return;
        }
        eventIndex++;
        telestrationEvent = task.getEvent();
        telestrationEventQueue.remove();
        Log.d(TAG, "New Index: " + eventIndex);
    }

    /**
     * Writes the current frame at each frame step from start up to, but not including, end. For
     * example, 0 to 100,000 at 33,333 us writes at 0, 33,333, 66,666 and 99,999, four frames, and
     * leaves reviewTimeStamp at 133,332. An end at or before start writes nothing.
     */
    private void addPause(long startTimeStamp, long endTimeStamp) {
        String TAG = ReviewGenerator.TAG + "addPause";
        long timeDiff = endTimeStamp - startTimeStamp;
        // frameCount only feeds the log line below.
        int frameCount = (int) Math.ceil(timeDiff / mFixedFrameDurationUsec);
        Log.d(TAG, "Adding pause of " + timeDiff + " = " + frameCount + " frames at " + reviewTimeStamp + " in review for " + extractedFrameTimestamp);
        try {
            for (reviewTimeStamp = startTimeStamp; reviewTimeStamp < endTimeStamp; reviewTimeStamp += mFixedFrameDurationUsec) {
                writeVideoFrame(mFrameRecorder, this.extractedFrame.getCapturedFrame(), reviewTimeStamp);
            }
        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each input frame playSpeedDivisor times, advancing the clock by timeSteps each time.
     * It stops when the input reaches the corrected target or runs out. For example, a frame at 0,
     * a corrected target of 999,990 and a duration of 33,333 give a frameCount of 30, and a span
     * of 1,998,000 at a playSpeedDivisor of 2 then gives a timeSteps of 33,300, so the writes
     * fill the span. Errors are logged and not propagated.
     */
    private void changePlaySpeed(int playSpeedDivisor, long seekTimeStamp, long timeDiff) {
        String TAG = ReviewGenerator.TAG + "changePlaySpeed";
        Log.d(TAG, "Adding pause for speed " + playSpeedDivisor + " at " + reviewTimeStamp + " in review for " + extractedFrameTimestamp);
        // Subtracts the same offset that seekToTime adds to seek positions.
        seekTimeStamp -= timeCorrection();
        final int frameCount = (int) Math.ceil((seekTimeStamp - this.extractedFrame.getFrameTimeStamp()) / (double) mFixedFrameDurationUsec);
        // Math.max keeps the divisor at least 1 when frameCount is zero or negative. With a
        // playSpeedDivisor of 0 the inner loop writes nothing, and input frames are only skipped
        // up to the target.
        final long timeSteps = timeDiff / Math.max(1, frameCount * playSpeedDivisor);
        try {
            while (this.extractedFrame.getFrameTimeStamp() < seekTimeStamp) {
                for (int i = 0; i < playSpeedDivisor; i++) {
                    writeVideoFrame(mFrameRecorder, this.extractedFrame.getCapturedFrame(), reviewTimeStamp);
                    reviewTimeStamp += timeSteps;
                }
                // Running out of input also ends the speed change.
                if (readVideoFrame() == null) {
                    break;
                }
            }
        } catch (FrameRecorder.Exception e) {
            Log.e(TAG, "Recoding Exception while changing speed");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Exception");
            e.printStackTrace();
        }

    }

    /**
     * Seeks to the shifted position and makes the frame found there current; finding no frame
     * throws and aborts the render. With write true, the frame is also written at the running
     * output clock.
     */
    private void seekToTime(long seekTimeStamp, boolean write) throws Exception {
        Log.d(TAG, "Seeking to " + seekTimeStamp + " at " + reviewTimeStamp + " in review for input time " + extractedFrameTimestamp);
        // For example, at 33,333 us frames a request for 1,000,000 seeks to 1,049,999.
        seekTimeStamp += timeCorrection();
        mVideoFrameExtractor.seekVideo(seekTimeStamp);
        this.extractedFrame = mVideoFrameExtractor.getExtractedFrame();
        if (this.extractedFrame == null) {
            throw new Exception("Frame Not Read");
        }
        extractedFrameTimestamp = this.extractedFrame.getFrameTimeStamp();
        Log.d(TAG, "Seeked to " + this.extractedFrame.getFrameTimeStamp());
        if (write) {
            writeVideoFrame(mFrameRecorder, this.extractedFrame.getCapturedFrame(), null);
        }
    }

    // offset of one and a half frame durations applied to seek positions
    private long timeCorrection() {
        // At 33,333 us frames this gives 49,999, since the cast drops the half.
        return (long) (1.5 * mFixedFrameDurationUsec);
    }

    /**
     * The result is false only when startAndRunReviewSetup throws, which it also does for an
     * error in the render thread.
     */
    class ReviewCreationTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                startAndRunReviewSetup();
            } catch (FrameRecorder.Exception e) {
                // Both catches report failure the same way and differ only in their log text.
                e.printStackTrace();
                Log.d(TAG, "Damn!!");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "Damn 2!!");
                return false;
            }
            return true;
        }
    }


    /**
     * Logs the size from a queue-size event beside the queue's current size; it receives events
     * only from a bus it is registered with.
     */
    @Subscribe
    public void handleQueueEvent(TelestrationEventQueue.TelestratorQueueSizeEvent event) {
        Log.d(Telestrator.TAG, "Size reported: " + event.getSize() + " == " + telestrationEventQueue.size());
    }

}
