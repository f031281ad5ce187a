/*
 * Decodes the first video track of a file onto a Surface, one pass at a time, using MediaExtractor
 * to read samples and MediaCodec to decode them. The constructor reads the frame duration from
 * VideoStatRetriever and then sets up both objects. doVideoFramePass optionally seeks, then runs
 * readWriteVideoData, which queues one sample, drains one output buffer and reports it through
 * FrameCallBack; the time each pass takes and the overflow preRender returns decide how many
 * samples later passes skip. For seeking, callers first get an adjusted target from
 * analyzeSeekIndexForReversal, which also flushes the decoder, and then pass it to seekAndRender.
 * releaseDecoderAndExtractor frees both native objects.
 */
package com.quataza.app.player;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Date;

public class VideoDataExtractor {
	
	protected static final String TAG = "VideoDataExtractor";
	private VideoStatRetriever mStatsRetriever;

	/**
	 * Reused by every dequeueOutputBuffer call; it holds the size and flags of the most recently
	 * dequeued output buffer.
	 */
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	private MediaExtractor extractor;
	private MediaCodec decoder;

	private FrameCallBack mFrameCallback;
	private PlayBackCommandRequester mPlayBackCommandRequester;

	private boolean mLoop = true;       // loop forever

	/**
	 * Stays Long.MIN_VALUE until the first output buffer is dequeued, then holds the extractor's
	 * clamped sample time at that moment, which is always 0 or more.
	 */
	Long lastPresentationTime = Long.MIN_VALUE;
	/**
	 * Counts dequeued output buffers and serves as the weight of the running mean in
	 * doVideoFramePass.
	 */
	int frameNumber = 0;
	private long mFixedFrameDurationUsec;

	/**
	 * Starts at Long.MIN_VALUE so the first requested seek target never equals it.
	 */
	private Long mLastSeekIndex = Long.MIN_VALUE;

	private Boolean isSeekingInForwardDir = true;
	private ByteBuffer inputBuf;

	private boolean newFrameRead;
	private boolean inputDone;
	private boolean outputDone;

	/**
	 * Running mean of pass duration in milliseconds, measured with Date and weighted by
	 * frameNumber.
	 */
	private float decodingMedianTime = 0;
	/**
	 * The value preRender returned last; a negative value makes the next queued sample skip ahead,
	 * and the initial 0 skips nothing.
	 */
	private Long overFlowFromLastFrame = Long.valueOf(0);

	public VideoDataExtractor(File mediaFile, Surface outputSurface, FrameCallBack mFrameCallback,
							  PlayBackCommandRequester mPlayBackCommandRequester,
							  VideoStatRetriever mStatsRetriever) throws Exception {

		this.mFrameCallback = mFrameCallback;

		this.mPlayBackCommandRequester = mPlayBackCommandRequester;

		this.mStatsRetriever = mStatsRetriever;
		// Read once, so every one-frame shift in this class uses the duration the retriever
		// reported at construction.
		this.mFixedFrameDurationUsec = this.mStatsRetriever.getFixedFrameDurationUsec();

		Log.d(TAG, "Fixed Diff: " + mFixedFrameDurationUsec + " Length: " + this.mStatsRetriever.getVideoLength());

		setupDecoderAndExtractor(mediaFile, outputSurface);
	}

	/** Selects the video track, if any.
	 *
	 * @return the track index, or -1 if no video track is found.
	 */
	private static int selectTrack(MediaExtractor extractor) {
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

	private void setupDecoderAndExtractor(File mediaFile, Surface outputSurface) throws Exception {

		// Create a MediaExtractor, which will be used to pull the video frames out of the file.
		extractor = new MediaExtractor();
		extractor.setDataSource(mediaFile.toString());
		int trackIndex = selectTrack(extractor);
		if (trackIndex < 0) {
			throw new RuntimeException("No video track found in " + mediaFile);
		}
		// Select and configure the decoder for the media file.
		extractor.selectTrack(trackIndex);
		MediaFormat format = extractor.getTrackFormat(trackIndex);
		Log.d(TAG, "Video size is " + format.getInteger(MediaFormat.KEY_WIDTH) + "x" +
				format.getInteger(MediaFormat.KEY_HEIGHT));

		String mime = format.getString(MediaFormat.KEY_MIME);
		decoder = MediaCodec.createDecoderByType(mime);
		try {
			decoder.configure(format, outputSurface, null, 0);
			decoder.start();
		} catch (Exception ex) {
			Log.e(TAG, ex.toString()+"\n"+ex.getMessage());
			ex.printStackTrace();
			// The constructor throws, so no caller can release what was made here.
			releaseDecoderAndExtractor();
			throw new Exception("Decoder Setup Failed!");
		}
	}

	public boolean didReadAFrame() {
		// sampleTime never returns a negative value, so this is false only until the first output
		// buffer has set lastPresentationTime.
		return !(lastPresentationTime.longValue() < 0);
	}


	public void doVideoFramePass(Long seekIndex, boolean doRender, boolean retryToCaptureAllPackets) {
		if(seekIndex != null) {
			// seekVideoToTime always returns true, so any non-null seekIndex resets both end flags
			// and disables the re-run for this pass.
			if(this.seekVideoToTime(seekIndex)) {
				inputDone = false;
				outputDone = false;
				Log.d(TAG, "ReSyncing to " + seekIndex + ", delta is " + (seekIndex - sampleTime()));
				retryToCaptureAllPackets = false;
			}
		}
		
		Long readTimeStart = new Date().getTime();
		this.readWriteVideoData(doRender, retryToCaptureAllPackets, seekIndex);
		Long readTimeEnd = new Date().getTime();

		long currReadTime = readTimeEnd-readTimeStart;
		if(decodingMedianTime == 0 ) {
			decodingMedianTime = currReadTime;
		} else {
			// Example: a mean of 10 ms with frameNumber 3 and a 30 ms pass gives (30 + 30) / 4 =
			// 15 ms; a mean that is still 0 is replaced by the current pass time instead.
			decodingMedianTime = ((decodingMedianTime * frameNumber ) + currReadTime) / (frameNumber+1);
		}
	}

	private String getReadableTimeStamp(Long timestamp) {
		if(timestamp == null) {
			return "NA";
		}
		// Converts microseconds to seconds for logs, so 1500000 prints as [1.5].
		return "["+(Float.valueOf(timestamp)/(1000*1000))+"]";
	}

	/** Returns the extractor's current sample time, or 0 when it is negative.
	 */
	public long sampleTime() {
		// getSampleTime returns a negative value when no sample is left; clamping it here means
		// callers see 0 at end of stream.
		long rawSampleTime = extractor.getSampleTime();
		if(rawSampleTime < 0) {
			return 0;
		}

		return rawSampleTime;
	}

	private void readWriteVideoData(boolean doRender, boolean retryToCaptureAllPackets,
									Long seekIndex) {
		// Both dequeue calls wait at most 2.5 ms, so a pass returns quickly even when the codec
		// has no buffer ready.
		final int TIMEOUT_USEC = 2500;
		int decoderStatus;


		outputDone = false;
		inputDone = false;
		boolean needsRerun = false;

		do {
			needsRerun = false;
			newFrameRead = false;

			// Feed more data to the decoder.
			if (!inputDone) {
				int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
				if (inputBufIndex >= 0) {
					inputBuf = decoder.getInputBuffers()[inputBufIndex];
					// Read the sample data into the ByteBuffer. This neither respects nor
					// updates inputBuf's position, limit, etc.
					int chunkSize = this.fillBufferWithData();
					long presentationTimeUs = this.sampleTime();

					// Because sampleTime clamps to 0, end of stream is detected here through the
					// negative chunk size from readSampleData.
					if (chunkSize < 0 || presentationTimeUs < 0) {
						// End of stream -- send empty frame with EOS flag set.
						decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
						inputDone = true;
						Log.d(TAG, "sent input EOS");
					} else {
						decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
								presentationTimeUs, 0 /*flags*/);

						// Advancing right after queueing means sampleTime now reports the next
						// sample, which getCurrentPlayIndex compensates for.
						this.moveCursor();
						
						int framesToSkip = 0;
						// A mean of 0 (passes under 1 ms) would divide by zero and skip without end.
						if(overFlowFromLastFrame != null && overFlowFromLastFrame < 0 && decodingMedianTime > 0) {
							// Example: an overflow of -50000 with a 20 ms mean gives round(50000 /
							// 20000.0) = round(2.5) = 3 samples skipped.
							framesToSkip = Math.round(Math.abs(overFlowFromLastFrame) / (decodingMedianTime * 1000));
						}

						// Skip the overflow Frames, when seeking or auto-seek is not in progress!
						if (seekIndex == null) {
							for (int i = 0; i < framesToSkip; i++) {
								this.moveCursor();
							}
						}

						if(retryToCaptureAllPackets == true) {
							Long currSampleTime = this.sampleTime();
							// If the extractor still sits at the time of the last presented frame,
							// the do-while runs another pass in the same call.
							if (lastPresentationTime.equals(currSampleTime)) {
								needsRerun = true;
							}
						}
					}
					inputBuf = null;
				} else {
					Log.d(TAG, "input buffer not available");
				}
			}

			if (!outputDone) {
				decoderStatus = decoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
				if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
					// no output available yet
					Log.d(TAG, "no output from decoder available");

				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					// not important for us, since we're using Surface
					Log.d(TAG, "decoder output buffers changed");

				} else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat newFormat = decoder.getOutputFormat();
					Log.d(TAG, "decoder output format changed: " + newFormat);

				} else if (decoderStatus < 0) {
					throw new RuntimeException(
							"unexpected result from decoder.dequeueOutputBuffer: " +
									decoderStatus);

				} else {
					Log.d(TAG, "surface decoder given buffer " + decoderStatus +
							" (size=" + mBufferInfo.size + ")");
					if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.d(TAG, "output EOS");
						outputDone = true;
					}

					boolean doRenderOfFrame = false;
					if(mBufferInfo.size != 0 && doRender) {
						doRenderOfFrame = true;
					}

					Long currSampleTime = this.sampleTime();
					Log.d(TAG,"---   ----   ---   ----   ---   ----   ---   ----   ------");
					Log.d(TAG,"DoPass Frame LastTime: "+
							getReadableTimeStamp(lastPresentationTime)+
							" currTime: "+getReadableTimeStamp(currSampleTime));
					Log.d(TAG,"sendToSurface: "+doRenderOfFrame+" decoderStatus: "+decoderStatus);
					Log.d(TAG,"---   ----   ---   ----   ---   ----   ---   ----   ------");

					// Records the extractor's position after the advance, not the presentation
					// time of the buffer just dequeued.
					lastPresentationTime = currSampleTime;

					// preRender runs only in normal playback; its return value sets the skip count
					// for the next queued sample.
					if(doRenderOfFrame && mFrameCallback != null && seekIndex == null) {
						this.overFlowFromLastFrame = mFrameCallback.preRender(currSampleTime);
					}

					// Every dequeued buffer must be handed back; passing true sends it to the
					// Surface, false drops it.
					decoder.releaseOutputBuffer(decoderStatus, doRenderOfFrame);

					if (doRenderOfFrame && !needsRerun && mFrameCallback != null) {
						long fixedFrameIndex = this.getCurrentPlayIndex();

						mFrameCallback.postRender(fixedFrameIndex);
					}

					Log.d(TAG,"New Frame Read: "+getCurrentPlayIndex()+
							" FrameNumber: "+(frameNumber++));

					newFrameRead = true;

					if (outputDone) {
						Log.d(TAG, "Reached EOS");
						// Rewinding and flushing here makes the next pass decode from the start of
						// the file whether or not looping is on.
						this.gotoStart();
						this.flushDecoderData();
						if (mLoop) {
							outputDone = false;
							inputDone = false;
							Log.d(TAG, "looping");
						} else {
							Log.d(TAG, "ending");
						}

						if(mPlayBackCommandRequester != null) {
							// A pending pause turns a loop restart into ENDED, so the requester
							// sees the video as finished.
							if(mLoop && !mPlayBackCommandRequester.isPauseRequested()) {
								mPlayBackCommandRequester.setVideoPlayBackState(PLAY_MODE.REPLAYED);
							} else {
								mPlayBackCommandRequester.setVideoPlayBackState(PLAY_MODE.ENDED);
							}
						}
					} else if(needsRerun) {
						Log.d(TAG, "Re-run to capture all packets");
					}
				}
			}
			
			// Re-run while the sample time still equals the last presented frame's time.
		} while (needsRerun && !outputDone);
	}

	/**
	 * SEEK_TO_CLOSEST_SYNC lands on a sync frame the decoder can start from, which may differ from
	 * seekIndex. Always returns true.
	 */
	private boolean seekVideoToTime(Long seekIndex) {
		Log.d(TAG, "---------------------------------------------------------------------");
		Log.d(TAG, "before sync frame: "+getReadableTimeStamp(lastPresentationTime)+
				" currIndex: "+getReadableTimeStamp(sampleTime()));

		Log.d(TAG, "seekIndex: "+getReadableTimeStamp(seekIndex));

		extractor.seekTo(seekIndex,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
		Log.d(TAG, "after seek currIndex: "+getReadableTimeStamp(sampleTime()));
		Log.d(TAG, "---------------------------------------------------------------------");

		return true;
	}

	private int fillBufferWithData() {
		return extractor.readSampleData(inputBuf, 0);
	}

	private void moveCursor() {
		extractor.advance();
	}

	private void gotoStart() {
		extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
	}

	public long getCurrentPlayIndex() {
		if(extractor == null) {
			return 0l;
		}

		Long stopIndex = mStatsRetriever.getVideoLength();
		// The extractor has already advanced past the queued sample, so one frame duration is
		// subtracted; example: 100100 with a 33366 duration gives 66734.
		long fixedFrameIndex = sampleTime() - mFixedFrameDurationUsec;

		Log.d(TAG,"<> sampleIndex Time : "+
				getReadableTimeStamp(fixedFrameIndex)+" sampleTime : "+
				getReadableTimeStamp(sampleTime()));

		if(fixedFrameIndex < 0 || fixedFrameIndex > stopIndex) {
			int deltaRep = 0;

			// With deltaRep 0 and maxVal 0 as passed here, deltaCorrection returns fixedFrameIndex
			// unchanged, so the clamp below sets the final value.
			fixedFrameIndex = deltaCorrection(fixedFrameIndex, deltaRep, 0);
		}

		// Clamps the result to the range 0 to the video length reported by the retriever.
		if(fixedFrameIndex >= 0) {
			if (fixedFrameIndex > stopIndex) {
				fixedFrameIndex = stopIndex;
			}
		} else {
			fixedFrameIndex = 0;
		}

		Log.d(TAG,"<> Fixed sampleIndex Time : "+getReadableTimeStamp(fixedFrameIndex));

		return fixedFrameIndex;
	}

	private long deltaCorrection(long delta, int deltaRep, long maxVal) {
		// deltaRep / 2 is integer division, so deltaRep values of 0 and 1 leave delta unchanged.
		long deltaCorrection= delta + ((deltaRep/2) * ( delta > 0 ? -1 : 1));
		int maxLimit = 0;
		Log.d(TAG,"<> deltaCorrection : "+getReadableTimeStamp(deltaCorrection));
		return (deltaCorrection < maxLimit ? (delta + maxVal) : (deltaCorrection > maxVal ? (delta - maxVal) : delta));
	}

	public void resetFrameRead() {
		newFrameRead = false;
	}

	public boolean isNewFrameRead() {
		return newFrameRead;
	}

	public SeekAnalysisResult analyzeSeekIndexForReversal(Long seekIndex) {
		Long lastSampleTime = sampleTime();
		boolean isReversed = false;
		if(seekIndex != null) {
			// Shifts the target back one frame, matching the shift getCurrentPlayIndex applies to
			// the reported position.
			seekIndex = seekIndex - mFixedFrameDurationUsec;

			Log.d(TAG," <>  Was Seeking Forward: "+isSeekingInForwardDir+
					" Seeking Indices New: "+getReadableTimeStamp(seekIndex));
			Log.d(TAG,"before extractor loc: "+getReadableTimeStamp(lastSampleTime));

			// Returns null without flushing when the target repeats the last one or equals the
			// current position, so the caller has nothing to render.
			if(seekIndex.equals(mLastSeekIndex) || seekIndex.equals((lastSampleTime))) {
				return null;
			}

			boolean seekingForward;
			if(lastSampleTime < seekIndex) {
				seekingForward = true;
			} else {
				seekingForward = false;
			}

			// A reversal is flagged only when the direction differs from the previous seek; the
			// first seek compares against the initial forward direction.
			if(seekingForward != isSeekingInForwardDir) {
				isReversed = true;
			}

			isSeekingInForwardDir = seekingForward;

			Log.d(TAG," <>  Is Seeking Forward: "+isSeekingInForwardDir+
					" Seeking Indices Last: "+getReadableTimeStamp(mLastSeekIndex)+" New: "+getReadableTimeStamp(seekIndex));
			Log.d(TAG,"before extractor loc: "+getReadableTimeStamp(lastSampleTime));

			mLastSeekIndex = seekIndex;

			if(isReversed) {
				if(isSeekingInForwardDir) {
					// A reversal nudges the target half a frame in the new direction, e.g. 16683
					// us for a 33366 us frame.
					seekIndex = seekIndex + (long) (mFixedFrameDurationUsec * 0.5);
				} else {
					seekIndex = seekIndex - (long) (mFixedFrameDurationUsec * 0.5);
				}
				Log.d(TAG," <>  Seeking Reversed!");
			}
			// Discards frames already queued for the old position before the caller seeks to the
			// new one.
			this.flushDecoderData();
			return new SeekAnalysisResult(seekIndex , isReversed);
		}
		return null;
	}

	public void seekAndRender(Boolean isReversed, Long seekIndex, boolean isSeekingInForwardDir) {
		Long lastSampleTime = sampleTime();
		if(isReversed) {
			Log.d(TAG," <>  Reversal Persistent Loop!");
			// readWriteVideoData clears newFrameRead at the start of each pass, so this keeps
			// running passes until one dequeues an output buffer or a stop is requested.
			while(!isNewFrameRead() && (mPlayBackCommandRequester == null || !mPlayBackCommandRequester.isStopRequested())) {
				this.doVideoFramePass(seekIndex, true, false);
			}
		} else {
			// Re-runs are allowed only when there is no seek target, since a seek disables them
			// anyway.
			this.doVideoFramePass(seekIndex, true, (seekIndex == null) ? true : false);
		}
		this.analyzeSeekSuccess(seekIndex, lastSampleTime, 0, isSeekingInForwardDir);
	}

	/** Keeps stepping the seek index by one frame while the sample time has not moved. */
	private void analyzeSeekSuccess(Long seekIndex, Long lastSampleTime, int retryCount, boolean isSeekingInForwardDir) {
		if(seekIndex != null) {
			// The seek counts as successful as soon as the sample time differs from the time
			// before it.
			if(!lastSampleTime.equals(sampleTime())) {
				return;
			}
			Long newSeekIndex;
			if(isSeekingInForwardDir) {
				newSeekIndex = seekIndex + mFixedFrameDurationUsec;
			} else {
				newSeekIndex = seekIndex - mFixedFrameDurationUsec;
			}
			Log.d(TAG, "<>  new seekIndex: "+getReadableTimeStamp(newSeekIndex));
			long lastSeekTime = sampleTime();
			this.doVideoFramePass(newSeekIndex, true, true);
			// retryCount runs from 0 to 11, so one call makes at most 12 extra passes before
			// giving up.
			if(retryCount > 10) {
				return;
			}
			this.analyzeSeekSuccess(newSeekIndex, lastSeekTime, (retryCount+1), isSeekingInForwardDir);
		}
	}

	public void initializeVideoFrame(long playTime) {

		while(!this.didReadAFrame()) {
			// Each pass seeks to playTime again until the first output buffer has set
			// lastPresentationTime.
			this.doVideoFramePass(playTime, true, false);
		}
		Log.d(TAG,"Initialized For play");
	}

	public void flushDecoderData() {
		decoder.flush();
	}

	public void setLoopMode(boolean loopMode) {
		this.mLoop = loopMode;
	}

	/**
	 * Decoder release sits in finally so it runs even when flush or stop throws; nulling both
	 * fields makes a second call skip them and makes getCurrentPlayIndex return 0.
	 */
	public void releaseDecoderAndExtractor() {
		if (decoder != null) {
			try {
				this.flushDecoderData();
				decoder.stop();
			} catch (final Exception ex) {
				Log.e(TAG, ex.toString()+"\n"+ex.getMessage());
				ex.printStackTrace();
			} finally {
				try {
					decoder.release();
					Log.d(TAG, "Released decoder");
				} catch (final Exception ex) {
					Log.e(TAG, ex.toString()+"\n"+ex.getMessage());
					ex.printStackTrace();
				}
				decoder = null;
			}
		}
		try {
			if(extractor != null) {
				extractor.release();
				extractor = null;
				Log.d(TAG, "Released Extractor");
			}
		}catch (final Exception ex) {
			Log.e(TAG, ex.toString()+"\n"+ex.getMessage());
			ex.printStackTrace();
		}
    }
}
