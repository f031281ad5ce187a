package com.quataza.app.player;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.File;

/**
 * Reads what the player needs to know about a video before playing it: size, rotation and length
 * from the file's metadata, and the frame rate (with the fixed frame duration) measured from the
 * gaps between the video track's sample times by VideoFrameRateCalculator.
 * retrieveVideoStats returns one of the *_CODE values; the getters are valid after it returned
 * VIDEO_STATS_RETRIEVED_CODE.
 */
public class VideoStatRetriever {
    protected static final String TAG = "VideoStatRetriever";

    public static final int VIDEO_STATS_RETRIEVED_CODE = 0;
    public static final int INVALID_MOVIE_FILE_CODE = 1;
    public static final int CANT_READ_FRAME_RATE_CODE = 2;
    public static final int CANT_READ_VIDEO_METADATA_CODE = 3;
    public static final int DATA_SOURCE_FAILURE_CODE = 4;

    /**
     * Number of steps of the player's seek bars (PlayerTimerSlider reads progress as a percentage);
     * one step is getStepValueInMicroseconds long.
     */
    public static final int NUM_SEEK_STEPS = 100;

    private String mVideoPath;

    private double mVideoFrameRate;
    private long mFixedFrameDurationUsec;
    // length of the video in microseconds
    private long mVideoLength;
    private int mVideoWidth;
    private int mVideoHeight;
    private int mRotationAngle;

    public VideoStatRetriever(String videoPath) {
        this.mVideoPath = videoPath;
    }

    public int retrieveVideoStats() {
        if (mVideoPath == null) {
            return INVALID_MOVIE_FILE_CODE;
        }
        File videoFile = new File(mVideoPath);
        if (!videoFile.isFile() || !videoFile.canRead()) {
            Log.d(TAG, "Unable to read " + mVideoPath);
            return INVALID_MOVIE_FILE_CODE;
        }

        int metadataStatus = retrieveMetadata();
        if (metadataStatus != VIDEO_STATS_RETRIEVED_CODE) {
            return metadataStatus;
        }

        try {
            VideoFrameRateCalculator frameRateCalculator = new VideoFrameRateCalculator(videoFile);
            mVideoFrameRate = frameRateCalculator.retrieveVideoFrameRate();
            mFixedFrameDurationUsec = frameRateCalculator.getFixedFrameDurationUsec();
        } catch (Exception e) {
            Log.e(TAG, "Frame rate of " + mVideoPath + " could not be read", e);
            return CANT_READ_FRAME_RATE_CODE;
        }
        if (mVideoFrameRate <= 0 || mFixedFrameDurationUsec <= 0) {
            return CANT_READ_FRAME_RATE_CODE;
        }

        Log.d(TAG, "Video " + mVideoWidth + "x" + mVideoHeight + " rotated " + mRotationAngle +
                ", length " + mVideoLength + " us, " + mVideoFrameRate + " fps (" +
                mFixedFrameDurationUsec + " us per frame)");
        return VIDEO_STATS_RETRIEVED_CODE;
    }

    private int retrieveMetadata() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            try {
                retriever.setDataSource(mVideoPath);
            } catch (RuntimeException e) {
                Log.e(TAG, "Data source " + mVideoPath + " failed", e);
                return DATA_SOURCE_FAILURE_CODE;
            }

            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (width == null || height == null || duration == null) {
                return CANT_READ_VIDEO_METADATA_CODE;
            }

            try {
                mVideoWidth = Integer.parseInt(width.trim());
                mVideoHeight = Integer.parseInt(height.trim());
                // the metadata gives milliseconds
                mVideoLength = Long.parseLong(duration.trim()) * 1000L;
                mRotationAngle = rotation == null ? 0 : Integer.parseInt(rotation.trim());
            } catch (NumberFormatException e) {
                return CANT_READ_VIDEO_METADATA_CODE;
            }
            if (mVideoWidth <= 0 || mVideoHeight <= 0 || mVideoLength <= 0) {
                return CANT_READ_VIDEO_METADATA_CODE;
            }
            return VIDEO_STATS_RETRIEVED_CODE;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "Releasing the retriever failed", e);
            }
        }
    }

    public double getVideoFrameRate() {
        return mVideoFrameRate;
    }

    public long getFixedFrameDurationUsec() {
        return mFixedFrameDurationUsec;
    }

    /**
     * Length of the video in microseconds.
     */
    public long getVideoLength() {
        return mVideoLength;
    }

    /**
     * Microseconds of video per seek bar step.
     */
    public long getStepValueInMicroseconds() {
        return mVideoLength / NUM_SEEK_STEPS;
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getRotationAngle() {
        return mRotationAngle;
    }
}
