/*
 * Stands in for MediaExtractor under Robolectric, exposing one video track whose sample times,
 * sizes and sync flags are probed from the real file with ffmpeg. setDataSource must come first:
 * it probes the file, and the resulting Track is cached per path in a static map shared by every
 * extractor instance. selectTrack then makes samples readable, and advance and seekTo move a
 * single position index through them in decode order. Each read and seek is appended to static
 * per-path logs, which tests read through copies. Static helpers register a stored or copied file
 * with the metadata retriever and media player shadows, and build all-intra test movies with the
 * ffmpeg program.
 */
package com.quataza.app.testing;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * MediaExtractor over the real file's video track (the device's part): Robolectric's reads no
 * container. It serves the track's sample times, sizes and sync flags as ffmpeg reads them from the
 * mp4, and records, per file, the samples read ({time us, nanoTime}) and the seek targets. Also the
 * rest of the device's media framework for such a file, and the all-intra test movies.
 */
@Implements(MediaExtractor.class)
public class ShadowFileMediaExtractor {
    /**
     * Probed tracks by file path, filled lazily by track() so ffmpeg runs once per path.
     */
    private static final Map<String, Track> TRACKS = new HashMap<>();
    /**
     * Per path, one {sample time in microseconds, System.nanoTime at the read} pair for each
     * readSampleData call that returned data, in call order.
     */
    private static final Map<String, List<long[]>> READS = new HashMap<>();
    /**
     * Per path, every seekTo target in call order, including seeks that found no matching sync
     * sample.
     */
    private static final Map<String, List<Long>> SEEKS = new HashMap<>();

    private String path;
    private Track track;
    /**
     * Index into track.samples; equals samples.size() once the extractor is past the last sample.
     */
    private int position;
    /**
     * Set by selectTrack and cleared by unselectTrack and release; no sample is served while it is
     * false.
     */
    private boolean selected;

    /**
     * Synchronized on the class, like record, reads and seeks, so two threads never touch the maps
     * at once.
     */
    public static synchronized Track track(String path) {
        if (!TRACKS.containsKey(path)) {
            TRACKS.put(path, Track.probe(path));
        }
        return TRACKS.get(path);
    }

    public static synchronized List<long[]> reads(String path) {
        // Returns a copy, so a test can iterate while decoder threads keep appending; an unknown
        // path gives an empty list.
        return READS.containsKey(path) ? new ArrayList<>(READS.get(path)) : new ArrayList<long[]>();
    }

    public static synchronized List<Long> seeks(String path) {
        return SEEKS.containsKey(path) ? new ArrayList<>(SEEKS.get(path)) : new ArrayList<Long>();
    }

    private static synchronized <T> void record(Map<String, List<T>> map, String path, T entry) {
        if (!map.containsKey(path)) {
            map.put(path, new ArrayList<T>());
        }
        map.get(path).add(entry);
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // A missing file fails here with FileNotFoundException, before any ffmpeg run.
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        this.path = path;
        this.track = track(path);
    }

    @Implementation
    protected int getTrackCount() {
        // Zero until a data source is set, then one: only the video track is exposed.
        return track == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        // The index is not checked; every index gets the single video track's format.
        return track.format();
    }

    @Implementation
    protected void selectTrack(int index) {
        // Any index selects the single track.
        selected = true;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected = false;
    }

    private boolean hasSample() {
        // False before selection and after the last sample, which makes the sample getters below
        // answer -1, the end-of-stream value.
        return selected && position < track.samples.size();
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return hasSample() ? 0 : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return hasSample() ? track.samples.get(position)[0] : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        // Only the sync bit is ever reported; any other flags the sample has are dropped.
        return hasSample() && track.samples.get(position)[2] == 1 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!hasSample()) {
            return -1;
        }
        // the pass-through codec needs no real data: zero bytes of the sample's size (at most
        // what the codec's buffer holds)
        long[] sample = track.samples.get(position);
        // The write goes to a duplicate, so the caller's buffer keeps its own position and limit.
        ByteBuffer target = buffer.duplicate();
        target.position(offset);
        // The size is clamped to the room left after offset: a 100000-byte sample read into a
        // buffer with 65536 bytes remaining writes and returns 65536.
        int size = (int) Math.min(sample[1], target.remaining());
        target.put(new byte[size]);
        // Recorded after the write. Reading does not move the position, so reading twice without
        // advance logs the same sample twice.
        record(READS, path, new long[]{sample[0], System.nanoTime()});
        return size;
    }

    @Implementation
    protected boolean advance() {
        // Stops at samples.size(), so calls past the end keep returning false without moving
        // further. With 3 samples, position 2 becomes 3 and returns false, and later calls stay at
        // 3.
        if (position < track.samples.size()) {
            position++;
        }
        return position < track.samples.size();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Logged first, so even a seek that finds no matching sync sample is recorded.
        record(SEEKS, path, timeUs);
        int best = -1;
        for (int i = 0; i < track.samples.size(); i++) {
            long[] sample = track.samples.get(i);
            // Only sync samples qualify. SEEK_TO_PREVIOUS_SYNC also requires a time at or before
            // the target, SEEK_TO_NEXT_SYNC one at or after, and any other mode accepts either
            // side.
            boolean fits = sample[2] == 1
                    && (mode != MediaExtractor.SEEK_TO_PREVIOUS_SYNC || sample[0] <= timeUs)
                    && (mode != MediaExtractor.SEEK_TO_NEXT_SYNC || sample[0] >= timeUs);
            // The nearest qualifying sample wins, and a tie keeps the earlier one. With sync
            // samples at 0, 1000000 and 2000000 us and a target of 1400000, PREVIOUS gives
            // 1000000, NEXT gives 2000000, and other modes give 1000000 (400000 away versus
            // 600000).
            if (fits && (best < 0 || Math.abs(sample[0] - timeUs) < Math.abs(track.samples.get(best)[0] - timeUs))) {
                best = i;
            }
        }
        // When no sample qualifies, for example NEXT past the last sync sample, the extractor
        // restarts at the first sample.
        position = best < 0 ? 0 : best;
    }

    @Implementation
    protected void release() {
        // Only the selection is dropped; path, track and position stay as they were.
        selected = false;
    }

    // ---------------------------------------------------------------------------------------------

    /** A video stored for the logged-in person the way a recording is, known to the device's media framework. */
    public static Video storeVideo(File source) {
        // The video takes its storage paths from the app's recording setup, and its directory is
        // staged before the copy writes into it.
        Video video = Video.createVideoForRecording();
        video.stageDirectory();
        try {
            // An existing file at the target is replaced; an I/O failure becomes an unchecked
            // exception, so callers need no throws clause.
            Files.copy(source.toPath(), new File(video.getVideoFilePath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Stored through the same content resolver the app uses, then registered with the media
        // shadows so the app can read the file's metadata and play it.
        VideoDAO.persistToDatabase(TestEnv.resolver(), video);
        deviceKnowsFile(video.getVideoFilePath());
        return video;
    }

    /** What the device's media framework reports for the file: metadata, a playable audio source. */
    public static void deviceKnowsFile(String path) {
        // Runs the ffmpeg probe if this path has not been probed yet.
        Track track = track(path);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + track.width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + track.height);
        // Durations are whole milliseconds, truncated from the probed microseconds: 2040000 us
        // becomes 2040.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + track.durationUs / 1000);
        // Rotation is always reported as 0.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo((int) (track.durationUs / 1000), 0));
    }

    /** A test pattern mp4 re-encoded all-intra, as TranscodingTask does with imports ("-g 1"); made once. */
    public static File intraVideo(int frames, int fps, int w, int h) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "quataza-intra-videos");
        // The file name holds every parameter, so each combination is made once and later runs
        // reuse it from the temp directory.
        File out = new File(dir, "intra-" + frames + "-" + fps + "-" + w + "x" + h + ".mp4");
        if (out.isFile()) {
            return out;
        }
        // The nanoTime prefix keeps the temporary names of simultaneous makers apart.
        String run = System.nanoTime() + "-";
        File plain = TestEnv.makeVideo(new File(dir, run + "plain-" + out.getName()), frames, fps, w, h);
        File partial = new File(dir, run + "partial-" + out.getName());
        // "-g 1" sets the keyframe interval to one frame, so every sample of the result is a sync
        // sample.
        run(TestEnv.ffmpeg(), "-y", "-loglevel", "error", "-i", plain.getAbsolutePath(), "-g", "1", "-c:v", "libx264",
                "-f", "mp4", partial.getAbsolutePath());
        // The finished file appears under its final name only through the rename. If the rename
        // fails but the file exists, another run made it first and that copy is used.
        if (!partial.renameTo(out) && !out.isFile()) {
            throw new IllegalStateException("not made: " + out);
        }
        plain.delete();
        return out;
    }

    private static List<String> run(String... command) {
        try {
            // Only standard output is read, line by line, and it is read before waiting, so a long
            // output does not fill the pipe while this thread waits.
            Process process = new ProcessBuilder(command).start();
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            // A run that exceeds 60 seconds or exits non-zero throws, with the full command line
            // in the message.
            if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
                throw new IllegalStateException("failed: " + String.join(" ", command));
            }
            return lines;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The video track of an mp4 as its container describes it (read with ffmpeg's framecrc muxer). */
    public static final class Track {
        /**
         * "video/avc" for H.264, otherwise "video/" followed by ffmpeg's codec name.
         */
        public String mime;
        public int width;
        public int height;
        /**
         * The end of the latest-ending sample, not the time of the last sample.
         */
        public long durationUs;
        final List<long[]> samples = new ArrayList<>(); // {time us, size, sync 0/1}, in decode order

        /**
         * framecrc lists the first video stream's packets, copied without decoding. Header lines
         * starting with # give the time base, codec and dimensions. Every other line gives stream,
         * dts, pts, duration, size and checksum, optionally followed by a flags field.
         */
        static Track probe(String path) {
            Track track = new Track();
            long tbNum = 1;
            // Stays at 1/1 until the #tb line sets the real time base.
            long tbDen = 1;
            long end = 0;
            for (String line : run(TestEnv.ffmpeg(), "-loglevel", "error", "-i", path, "-map", "0:v:0", "-c", "copy",
                    "-f", "framecrc", "-")) {
                if (line.startsWith("#tb 0:")) {
                    // For example, "#tb 0: 1/12800" gives a numerator of 1 and a denominator of
                    // 12800.
                    String[] tb = line.substring(6).trim().split("/");
                    tbNum = Long.parseLong(tb[0]);
                    tbDen = Long.parseLong(tb[1]);
                } else if (line.startsWith("#codec_id 0:")) {
                    String codec = line.substring(12).trim();
                    track.mime = "h264".equals(codec) ? "video/avc" : "video/" + codec;
                } else if (line.startsWith("#dimensions 0:")) {
                    String[] size = line.substring(14).trim().split("x");
                    track.width = Integer.parseInt(size[0]);
                    track.height = Integer.parseInt(size[1]);
                } else if (!line.startsWith("#")) {
                    String[] fields = line.split(",");
                    long pts = Long.parseLong(fields[2].trim());
                    long duration = Long.parseLong(fields[3].trim());
                    // Converts pts from time-base units to microseconds, rounded: with a 1/12800
                    // base, pts 512 becomes 40000 us.
                    long time = Math.round(pts * 1e6 * tbNum / tbDen);
                    // A packet counts as sync unless its line carries exactly F=0x0.
                    track.samples.add(new long[]{time, Long.parseLong(fields[4].trim()), line.contains("F=0x0") ? 0 : 1});
                    // The end is the maximum over all samples because decode order need not be
                    // presentation order.
                    end = Math.max(end, Math.round((pts + duration) * 1e6 * tbNum / tbDen));
                }
            }
            track.durationUs = end;
            return track;
        }

        /**
         * Sample times in decode order, for comparing against the logged reads and seeks.
         */
        public List<Long> times() {
            List<Long> times = new ArrayList<>();
            for (long[] sample : samples) {
                times.add(sample[0]);
            }
            return times;
        }

        /** The track's format; the device's decoder takes samples as large as its max-input-size. */
        MediaFormat format() {
            MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            // Samples larger than this are cut to the buffer's size when read, because
            // readSampleData clamps to the room left.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
            return format;
        }
    }
}
