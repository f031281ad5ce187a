package com.quataza.app.player;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Estimates the frame rate from the gaps between consecutive sample timestamps of the first video
 * track.
 */
public class VideoFrameRateCalculator {
	protected static final String TAG = "VideoFrameRateCalculator";
	private MediaExtractor extractor = null;
	private File mVideoFile;
	private double mVideoFrameRate;
	
	private long mFixedFrameDurationUsec = 0;
	private long mRefinedFixedFrameDurationUsec = 0;
	
	private int numOfRefinedSamples = 0;
	/**
	 * Upper bound on counted non-zero gaps; reaching it ends retrieveVideoFrameRate's loop.
	 */
	private static final int refinementSample = 20;

	public VideoFrameRateCalculator(File videoFile) {
		this.mVideoFile = videoFile;
	}

	/**
	 * Advances before the first read. The first pair is ignored because lastSampleTime starts at
	 * Long.MIN_VALUE. Returns 0.0 if no duration was adopted.
	 */
	public double retrieveVideoFrameRate() throws Exception {
		this.setupExtractor();
		Long lastSampleTime = Long.MIN_VALUE;
		Long currSampleTime;
		while(numOfRefinedSamples < refinementSample) {
			// Without further samples (a video of a few frames) no duration can be adopted.
			if(!this.extractor.advance()) {
				break;
			}
			currSampleTime = this.sampleTime();

			this.refineFixedFrameDuration(lastSampleTime, currSampleTime);

			lastSampleTime = currSampleTime;
		}
		this.extractor.release();

		return mVideoFrameRate;
	}

	/**
	 * The frame duration the rate was derived from; 0 until retrieveVideoFrameRate adopted one.
	 */
	public long getFixedFrameDurationUsec() {
		return mFixedFrameDurationUsec;
	}

	private void setupExtractor() throws Exception {
		if (mVideoFile == null || ! mVideoFile.canRead()) {
			throw new FileNotFoundException("Unable to read " + mVideoFile);
		}

		// Create a MediaExtractor, which will be used to pull the video frames out of the file.
		extractor = new MediaExtractor();
		extractor.setDataSource(mVideoFile.toString());
		int trackIndex = selectTrack(extractor);
		if (trackIndex < 0) {
			throw new Exception("No video track found in " + mVideoFile);
		}
		// Select the video track of the media file.
		extractor.selectTrack(trackIndex);
		MediaFormat format = extractor.getTrackFormat(trackIndex);
		Log.d(TAG, "Video size is " + format.getInteger(MediaFormat.KEY_WIDTH) + "x" +
				format.getInteger(MediaFormat.KEY_HEIGHT));
	}

	/** Selects the video track, if any.
	 *
	 * @return the track index, or -1 if no video track is found.
	 */
	private int selectTrack(MediaExtractor extractor) {
		// Select the first video track we find, ignore the rest.
		int numTracks = extractor.getTrackCount();
		for (int i = 0; i < numTracks; i++) {
			MediaFormat format = extractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("video/")) {
				Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
				return i;
			}
		}
		return -1;
	}

	private long sampleTime() {
		long rawSampleTime = extractor.getSampleTime();
		// -1 means no sample is left. It is mapped to 0, which refineFixedFrameDuration ignores.
		if(rawSampleTime < 0) {
			return 0;
		}
		return rawSampleTime;
	}

	private void refineFixedFrameDuration(long lastSampleTime, long currSampleTime) {
		// Pairs with a non-positive timestamp, and zero gaps, are not counted.
		if(numOfRefinedSamples < refinementSample && lastSampleTime > 0 && currSampleTime > 0) {
			long diff = Math.abs(currSampleTime - lastSampleTime);

			if (diff==0) {
				return;
			}

			numOfRefinedSamples++;

			Log.d(TAG, "Reported Frame diff: " + mFixedFrameDurationUsec + " Fixed Frame diff: " + mRefinedFixedFrameDurationUsec + " New Diff: " + diff);
			// Within 100 us of the adopted duration: accept it and stop sampling.
			if (Math.abs(mFixedFrameDurationUsec - diff) < 100) {
				Log.d(TAG, "Already Refined: " + mFixedFrameDurationUsec);
				mRefinedFixedFrameDurationUsec = mFixedFrameDurationUsec;
				numOfRefinedSamples = refinementSample;
			} else if (Math.abs(mRefinedFixedFrameDurationUsec - diff) < 100) {
				this.adoptRefinedFrameRate();
			} else {
				Log.d(TAG, "Refining: " + mRefinedFixedFrameDurationUsec+" to: "+diff);
				mRefinedFixedFrameDurationUsec = diff;
			}
		}

		// After 20 gaps, the last candidate replaces the adopted duration if they differ by more
		// than 100 us.
		if(numOfRefinedSamples == refinementSample && Math.abs(mFixedFrameDurationUsec - mRefinedFixedFrameDurationUsec) > 100) {
			this.adoptRefinedFrameRate();
		}

		Log.d(TAG,"End of iteration Frame diff: "+mFixedFrameDurationUsec+" Fixed Frame diff: "+mRefinedFixedFrameDurationUsec);
	}

	private double adoptRefinedFrameRate() {
		mFixedFrameDurationUsec = mRefinedFixedFrameDurationUsec;
		Log.d(TAG, "Refining Complete and confirmed: " + mFixedFrameDurationUsec);
		// Floating-point division: 33366 us gives 29.97.
		mVideoFrameRate = 1000000d / mFixedFrameDurationUsec;
		Log.d(TAG, "Frame rate: "+mVideoFrameRate);
		// Marks sampling as done.
		numOfRefinedSamples = refinementSample;

		return mVideoFrameRate;
	}
}
