/*
 * Reads one selected track from each source with a MediaExtractor and writes its samples unchanged
 * into a new MPEG-4 MediaMuxer. The order of calls matters: selectTrack picks each track before
 * any read, both tracks are added before the muxer starts, copySamples runs only after start, and
 * the muxer is stopped and released before the rename. The video track's samples are all copied
 * first, then the audio track's.
 */
package com.quataza.app.recorder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.quataza.app.models.Video;
import com.quataza.app.utils.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Joins a video file with the audio recorded beside it (the ".audio" sidecar of
 * VideoUtils.getAudioWriteFilePath) into one mp4, without re-encoding. The merged movie replaces
 * the video file and the sidecar is removed, so the video then carries its own audio.
 */
public class StreamMuxer {

    protected static final String TAG = StreamMuxer.class.getSimpleName();

    /**
     * One MiB sample buffer, used when a track's format gives no KEY_MAX_INPUT_SIZE.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

    public void mergeMuxer(Video video) throws IOException {
        String videoFilePath = video.getVideoFilePath();
        String audioFilePath = VideoUtils.getAudioWriteFilePath(videoFilePath);
        // The merge goes to a sibling ".merge" file so the video file is left untouched until the
        // finished movie is renamed over it.
        File mergedFile = new File(videoFilePath + ".merge");

        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            videoExtractor.setDataSource(videoFilePath);
            audioExtractor.setDataSource(audioFilePath);

            int videoTrack = selectTrack(videoExtractor, "video/");
            int audioTrack = selectTrack(audioExtractor, "audio/");

            muxer = new MediaMuxer(mergedFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaFormat videoFormat = videoExtractor.getTrackFormat(videoTrack);
            // Carries the recorded rotation over, so the merged movie plays with the same
            // orientation.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            }
            // MediaMuxer takes tracks only before start, so both are added here first.
            int muxerVideoTrack = muxer.addTrack(videoFormat);
            int muxerAudioTrack = muxer.addTrack(audioExtractor.getTrackFormat(audioTrack));
            muxer.start();

            copySamples(videoExtractor, videoFormat, muxer, muxerVideoTrack);
            copySamples(audioExtractor, audioExtractor.getTrackFormat(audioTrack), muxer, muxerAudioTrack);

            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            videoExtractor.release();
            audioExtractor.release();
        }

        File videoFile = new File(videoFilePath);
        // renameTo reports failure by returning false, so it is turned into an exception here, and
        // the sidecar is then kept.
        if (!mergedFile.renameTo(videoFile)) {
            throw new IOException("Unable to replace " + videoFilePath + " with the merged movie");
        }
        new File(audioFilePath).delete();
        Log.d(TAG, "Merged " + audioFilePath + " into " + videoFilePath);
    }

    /**
     * Selects the first track whose mime type starts with the given prefix.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) throws IOException {
        // Only the first matching track is selected, so the extractor then reads samples from that
        // track alone.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        throw new IOException("No " + mimePrefix + " track found");
    }

    private static void copySamples(MediaExtractor extractor, MediaFormat format, MediaMuxer muxer, int muxerTrack) {
        int bufferSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_BUFFER_SIZE;
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        while (true) {
            // A negative size means the selected track has no samples left.
            int size = extractor.readSampleData(buffer, 0);
            if (size < 0) {
                break;
            }
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = extractor.getSampleTime();
            // Only the sync flag is mapped, to the muxer's key frame flag; other extractor flags
            // are dropped.
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                    ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(muxerTrack, buffer, info);
            extractor.advance();
        }
    }
}
