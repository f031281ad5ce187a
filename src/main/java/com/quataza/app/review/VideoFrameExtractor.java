package com.quataza.app.review;

import android.util.Log;

import com.quataza.app.player.VideoStatRetriever;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

import java.io.File;

/**
 * Decodes the frames of a video for ReviewGenerator with javacv's FFmpegFrameGrabber. Times are in
 * microseconds of the video. A frame handed out stays valid until the next extraction, because the
 * grabber decodes into the same buffers.
 */
public class VideoFrameExtractor {

    protected static final String TAG = VideoFrameExtractor.class.getSimpleName();

    private final File mVideoFile;
    private final long mFixedFrameDurationUsec;
    private FFmpegFrameGrabber mFrameGrabber;

    private ExtractedFrame mExtractedFrame;
    private Long mLastFrameTimestamp;

    public VideoFrameExtractor(File videoFile, VideoStatRetriever videoStatRetriever) {
        mVideoFile = videoFile;
        mFixedFrameDurationUsec = videoStatRetriever.getFixedFrameDurationUsec();
    }

    public void setupExtractor() throws FrameGrabber.Exception {
        mFrameGrabber = new FFmpegFrameGrabber(mVideoFile);
        mFrameGrabber.start();
    }

    public void cleanup() throws FrameGrabber.Exception {
        if (mFrameGrabber != null) {
            mFrameGrabber.stop();
            mFrameGrabber.release();
            mFrameGrabber = null;
        }
    }

    /**
     * Decodes the next video frame, or, for a non-null seekIndex, the frame that seekVideo picks for
     * that time. Returns null, and holds no frame, when the video has no frame left.
     */
    public ExtractedFrame doExtract(Long seekIndex) throws FrameGrabber.Exception {
        if (seekIndex != null) {
            // The frame wanted is the last one that has finished showing by seekIndex, which is the
            // frame on screen one frame duration earlier; after a seek the grabber hands out the
            // frame on screen at the time it was given.
            long seekTime = Math.max(0, seekIndex - mFixedFrameDurationUsec);
            Log.d(TAG, "Seeking to " + seekTime + " for " + seekIndex);
            mFrameGrabber.setVideoTimestamp(seekTime);
        }
        Frame frame = mFrameGrabber.grabImage();
        if (frame == null) {
            mExtractedFrame = null;
            return null;
        }
        mLastFrameTimestamp = frame.timestamp;
        mExtractedFrame = new ExtractedFrame(frame, frame.timestamp);
        return mExtractedFrame;
    }

    /**
     * Moves to the last frame that has finished showing by the given time (the frame on screen one
     * frame duration earlier); getExtractedFrame then holds it.
     */
    public void seekVideo(long timeStamp) throws FrameGrabber.Exception {
        doExtract(timeStamp);
    }

    public ExtractedFrame getExtractedFrame() {
        return mExtractedFrame;
    }

    public Long getLastFrameTimestamp() {
        return mLastFrameTimestamp;
    }

    /**
     * One decoded picture and its time in the source video.
     */
    public static class ExtractedFrame {
        private final Frame capturedFrame;
        private final long frameTimeStamp;

        ExtractedFrame(Frame capturedFrame, long frameTimeStamp) {
            this.capturedFrame = capturedFrame;
            this.frameTimeStamp = frameTimeStamp;
        }

        public Frame getCapturedFrame() {
            return capturedFrame;
        }

        public long getFrameTimeStamp() {
            return frameTimeStamp;
        }
    }
}
