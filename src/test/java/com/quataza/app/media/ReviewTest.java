package com.quataza.app.media;

import static com.quataza.app.testing.ShadowFileMediaExtractor.intraVideo;
import static com.quataza.app.testing.ShadowFileMediaExtractor.storeVideo;
import static com.quataza.app.testing.TestEnv.context;
import static com.quataza.app.testing.TestEnv.idle;
import static com.quataza.app.testing.TestEnv.sleep;
import static com.quataza.app.testing.TestEnv.statusOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.activities.PlayMovieNativeActivity;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.player.PlayMovieTask;
import com.quataza.app.production.R;
import com.quataza.app.review.ReviewGenerator;
import com.quataza.app.review.ReviewVideoData;
import com.quataza.app.review.TelestrationEvent;
import com.quataza.app.review.TelestrationEventQueue;
import com.quataza.app.review.Telestrator;
import com.quataza.app.review.TelestratorTask;
import com.quataza.app.testing.ShadowFileMediaExtractor;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.FileUtils;
import com.quataza.app.view.VideoView;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reviews (J24, J25) on a small real mp4. The player plays it through Robolectric's pass-through
 * codec, with ShadowFileMediaExtractor serving the file's real video track (the device's part);
 * the review video is rendered for real with javacv and read back frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileMediaExtractor.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReviewTest {

    private static final int FPS = 30;
    private static final long FRAME_US = 1000000 / FPS;

    private ActivityController<PlayMovieNativeActivity> player;
    private Video mainVideo;

    @Before
    public void setUp() {
        TestEnv.loginTestUser();
        mainVideo = storeVideo(intraVideo(60, FPS, 128, 96));
    }

    @After
    public void tearDown() {
        if (player != null) {
            player.pause().stop().destroy();
        }
        idle();
    }

    // J24: Review, play, pause, End Review: the review video is stored and rendered, showing the
    // frames the player showed at the times it showed them; the video list sees it as reviewing,
    // then done, and a notification says so.
    @Test
    public void recordedReviewIsRenderedAsShown() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("pref_key_enable_reviews", true).commit();
        openPlayer();
        PlayMovieNativeActivity activity = player.get();

        click(activity, R.id.reviewButton);
        File reviewDir = onlyNewFolder();
        idleFor(400);
        click(activity, R.id.play_pause_button);
        idleFor(700);
        click(activity, R.id.play_pause_button);
        idleFor(400);
        List<Video.VideoStatus> statuses = statusesAsStored(reviewDir.getName());
        click(activity, R.id.reviewButton);

        Long reviewId = VideoDAO.findVideoByGId(context().getContentResolver(), reviewDir.getName());
        assertNotNull("review row", reviewId);
        Video review = VideoDAO.findVideoByDBId(context().getContentResolver(), reviewId, false, false);
        assertTrue(review.isReview());
        assertEquals(Video.VideoType.ReviewVideo, review.getVideoType());
        JsonObject data = JsonParser.parseReader(new FileReader(new File(reviewDir, "review.dat"))).getAsJsonObject();
        assertEquals(review.getVideoId(), data.get("reviewVideoId").getAsString());
        assertEquals(mainVideo.getVideoFilePath(), data.get("mainVideoFile").getAsString());

        waitFor("the rendering", () -> statusOf(review) == Video.VideoStatus.NONE || statusOf(review) == Video.VideoStatus.REVIEW_FAILED);
        assertEquals(List.of(Video.VideoStatus.CREATING_REVIEW, Video.VideoStatus.NONE), statuses);
        assertShowsTheReviewedFrames(review);
        assertEquals(context().getString(R.string.notif_title_review_success), title(reviewNotification(review)));
    }

    // J24: at each speed, and with a quick play-then-pause (one frame), the review video lasts as
    // long as the review took (its length read off the mp4 as ffprobe reads it).
    @Test
    public void reviewLastsAsLongAsItTookAtEverySpeed() throws Exception {
        Video review = newReview();
        Telestrator telestrator = new Telestrator(review.getDirectory(), true);
        telestrator.initializeTelestrator(0L, false, 0);
        long at = 0;
        // {speed divisor, frames}: six frames at 1, 1/2, 1/4 and 1/8 speed, then a quick
        // play-then-pause of one frame, each after a pause
        for (int[] play : new int[][]{{1, 6}, {2, 6}, {4, 6}, {8, 6}, {1, 1}}) {
            Thread.sleep(200);
            telestrator.videoPlayed(at, play[0]);
            Thread.sleep(play[0] * play[1] * FRAME_US / 1000);
            at += play[1] * FRAME_US;
            telestrator.videoPaused(at);
        }
        Thread.sleep(200);
        VideoDAO.persistToDatabase(context().getContentResolver(), review);
        telestrator.endOfTelestration(at);

        new ReviewGenerator(review, mainVideo.getVideoFilePath(), true).initializeReviewGenerator();
        assertEquals(Video.VideoStatus.NONE, renderingEnd(review));
        // from its start event to its stop event
        List<TelestrationEvent> events = recordedEvents(review);
        long took = events.get(events.size() - 1).getRelativeStartTimeStamp() - events.get(0).getRelativeStartTimeStamp();
        assertEquals(took, ShadowFileMediaExtractor.track(review.getVideoFilePath()).durationUs, 2 * FRAME_US);
    }

    // J24: a review renders while the next one is being recorded (its timer keeps off the serial
    // executor that rendering runs on).
    @Test
    public void reviewRendersWhileTheNextIsRecorded() throws Exception {
        Video review = newReview();
        Telestrator telestrator = new Telestrator(review.getDirectory(), true);
        telestrator.initializeTelestrator(0L, false, 0);
        Thread.sleep(300);
        VideoDAO.persistToDatabase(context().getContentResolver(), review);
        telestrator.endOfTelestration(0L);

        Telestrator next = new Telestrator(newReview().getDirectory(), true);
        next.initializeTelestrator(0L, false, 0);
        try {
            new ReviewGenerator(review, mainVideo.getVideoFilePath(), true).initializeReviewGenerator();
            assertEquals(Video.VideoStatus.NONE, renderingEnd(review));
        } finally {
            next.cancelTelestration();
        }
    }

    // J25: a review whose rendering failed is rendered again from its failure notification.
    @Test
    public void failedReviewIsRetriedFromItsNotification() throws Exception {
        Video review = newReview();
        Telestrator telestrator = new Telestrator(review.getDirectory(), true);
        telestrator.initializeTelestrator(0L, false, 0);
        Thread.sleep(300);
        telestrator.videoPlayed(0L, 1);
        Thread.sleep(500);
        telestrator.videoPaused(15 * FRAME_US);
        Thread.sleep(300);
        VideoDAO.persistToDatabase(context().getContentResolver(), review);
        telestrator.endOfTelestration(15 * FRAME_US);
        new ReviewVideoData(review.getVideoId(), mainVideo.getVideoFilePath(), null).serializeData();

        // the main video is cut short (its frames can't be read) while the review renders
        File main = new File(mainVideo.getVideoFilePath());
        File away = new File(main.getPath() + ".away");
        assertTrue(main.renameTo(away));
        Files.write(main.toPath(), Arrays.copyOf(Files.readAllBytes(away.toPath()), (int) away.length() / 2));
        new ReviewGenerator(review, mainVideo.getVideoFilePath(), true).initializeReviewGenerator();
        assertEquals(Video.VideoStatus.REVIEW_FAILED, renderingEnd(review));
        Notification failure = reviewNotification(review);
        assertEquals(context().getString(R.string.notif_title_review_failure), title(failure));
        Files.move(away.toPath(), main.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // a tap on the notification
        Intent[] stack = shadowOf(failure.contentIntent).getSavedIntents();
        Intent tap = stack[stack.length - 1];
        ActivityController<CentralActivity> central = Robolectric.buildActivity(CentralActivity.class, tap).setup();
        try {
            waitFor("the new rendering", () -> statusOf(review) == Video.VideoStatus.NONE);
            waitFor("the movie", () -> new File(review.getVideoFilePath()).isFile());
            assertShowsTheReviewedFrames(review);
            assertEquals(context().getString(R.string.notif_title_review_success), title(reviewNotification(review)));
        } finally {
            central.pause().stop().destroy();
        }
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The rendered review against its recorded events: each held pause shows the frame the player
     * showed, the play between shows the frames in between in order, and the movie lasts as long
     * as the review did.
     */
    private void assertShowsTheReviewedFrames(Video review) throws Exception {
        List<TelestrationEvent> events = recordedEvents(review);
        TelestrationEvent start = events.get(0);
        TelestrationEvent pause = events.get(events.size() - 2);
        TelestrationEvent stop = events.get(events.size() - 1);
        assertEquals(TelestrationEvent.EVENT_TYPE.START, start.getEventType());
        assertEquals(TelestrationEvent.PLAYBACK_EVENT_TYPE.PAUSE, pause.getPlaybackEventType());
        assertEquals(TelestrationEvent.EVENT_TYPE.STOP, stop.getEventType());

        List<int[]> source = decode(mainVideo.getVideoFilePath(), null);
        List<Long> times = new ArrayList<>();
        List<int[]> rendered = decode(review.getVideoFilePath(), times);
        assertTrue("frames: " + rendered.size(), rendered.size() > 10);

        int startFrame = (int) (start.getInputFrameTimeStamp() / FRAME_US);
        int pausedFrame = Math.round(pause.getInputFrameTimeStamp() / (float) FRAME_US);
        List<Integer> shown = new ArrayList<>();
        for (int[] frame : rendered) {
            shown.add(closest(source, frame));
        }
        // the first pause: the frame shown when the review began, until play
        for (int i = 0; times.get(i) < start.getRelativeEndTimeStamp() - FRAME_US; i++) {
            assertEquals("frame at " + times.get(i) + " of " + shown, startFrame, (int) shown.get(i));
        }
        // the play: the frames in between, in order
        for (int i = 1; i < shown.size(); i++) {
            assertTrue("frames in order: " + shown, shown.get(i) >= shown.get(i - 1));
        }
        // (from the frame the play was recorded at: on a busy machine the player may be a frame or
        // two on when the telestrator reads its position)
        int playFrame = Math.round(events.get(1).getInputFrameTimeStamp() / (float) FRAME_US);
        assertTrue("frames played: " + shown, shown.contains(playFrame + 1) && shown.contains(pausedFrame - 2));
        // the last pause: the paused frame, for as long as the pause lasted
        int last = shown.size() - 1;
        int first = last;
        while (first > 0 && shown.get(first - 1) == pausedFrame) {
            first--;
        }
        assertEquals(pausedFrame, (int) shown.get(last));
        long held = times.get(last) - times.get(first) + FRAME_US;
        assertEquals((double) pause.getRelativeEndTimeStamp() - pause.getRelativeStartTimeStamp(), held, 3 * FRAME_US);
        // the movie ends when the review did: where the last pause ended, stamped as the stop was
        // queued (on a busy machine a little after the stop's own stamp). Each frame played takes a
        // slot of its own, so frames a busy player skipped to keep pace lengthen the movie.
        TelestrationEvent play = events.get(1);
        long behind = Math.max(0, (play.getPlayBackExtraTimeStamp() - play.getInputFrameTimeStamp()) / FRAME_US
                - (play.getRelativeEndTimeStamp() - play.getRelativeStartTimeStamp()) / FRAME_US);
        long lastTime = times.get(last) + FRAME_US;
        assertEquals(pause.getRelativeEndTimeStamp(), lastTime, (2 + behind) * FRAME_US);
    }

    /** A review to be recorded on the main video, as the player's Review button starts one. */
    private static Video newReview() {
        Video review = Video.createVideoForRecording();
        review.setReview(true);
        review.setVideoType(Video.VideoType.ReviewVideo);
        review.setVideoStatus(Video.VideoStatus.PENDING_REVIEW);
        review.stageDirectory();
        return review;
    }

    /** The review's status once its rendering ended, done or failed. */
    private static Video.VideoStatus renderingEnd(Video review) {
        waitFor("the rendering", () -> statusOf(review) == Video.VideoStatus.NONE || statusOf(review) == Video.VideoStatus.REVIEW_FAILED);
        return statusOf(review);
    }

    /** The events the review recorded, as its (restored) Tape queue holds them. */
    private static List<TelestrationEvent> recordedEvents(Video review) throws IOException {
        File copy = new File(review.getDirectory(), "events_read_by_test");
        Files.copy(new File(ReviewGenerator.getTaskQueueFile(review.getDirectory(), true)).toPath(), copy.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        TelestrationEventQueue queue = TelestrationEventQueue.create(new Gson(), null, copy.getPath());
        List<TelestrationEvent> events = new ArrayList<>();
        for (TelestratorTask task = queue.peek(); task != null; task = queue.peek()) {
            events.add(task.getEvent());
            queue.remove();
        }
        FileUtils.deleteFile(copy.getPath());
        return events;
    }

    /** The frames of a movie as BGR bytes (and their times, when a list is given). */
    private static List<int[]> decode(String path, List<Long> times) throws Exception {
        List<int[]> frames = new ArrayList<>();
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            if (times != null) {
                assertEquals(avcodec.AV_CODEC_ID_MPEG4, grabber.getVideoCodec());
            }
            Frame frame;
            while ((frame = grabber.grabImage()) != null) {
                ByteBuffer image = (ByteBuffer) frame.image[0];
                int[] pixels = new int[image.limit()];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = image.get(i) & 0xff;
                }
                frames.add(pixels);
                if (times != null) {
                    times.add(frame.timestamp);
                }
            }
            grabber.stop();
        }
        return frames;
    }

    /** Index of the source frame that looks most like the given one. */
    private static int closest(List<int[]> source, int[] frame) {
        int best = -1;
        long bestDiff = Long.MAX_VALUE;
        for (int i = 0; i < source.size(); i++) {
            int[] candidate = source.get(i);
            long diff = 0;
            for (int p = 0; p < Math.min(candidate.length, frame.length); p++) {
                diff += Math.abs(candidate[p] - frame[p]);
            }
            if (diff < bestDiff) {
                bestDiff = diff;
                best = i;
            }
        }
        return best;
    }

    /**
     * Notes each new status of the video with this GUID, read as each change is stored (the
     * provider tells its observers at once, on the storing thread).
     */
    private static List<Video.VideoStatus> statusesAsStored(String guId) {
        List<Video.VideoStatus> seen = new CopyOnWriteArrayList<>();
        context().getContentResolver().registerContentObserver(VideoDAO.getContentURI(), true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                Long id = VideoDAO.findVideoByGId(context().getContentResolver(), guId);
                Video video = id == null ? null : VideoDAO.findVideoByDBId(context().getContentResolver(), id, false, false);
                if (video != null && video.getVideoStatus() != Video.VideoStatus.PENDING_REVIEW
                        && !seen.contains(video.getVideoStatus())) {
                    seen.add(video.getVideoStatus());
                }
            }
        });
        return seen;
    }

    /** The review's notification (success and failure share its tag and id). */
    private static Notification reviewNotification(Video review) {
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("video_review_tag", review.getDatabaseId().intValue());
        assertNotNull("the review's notification", notification);
        return notification;
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** PlayMovieNativeActivity on the main video, paused on its first frame. */
    private void openPlayer() {
        Intent intent = new Intent(context(), PlayMovieNativeActivity.class)
                .putExtra("com.quataza.extras.videoId", mainVideo.getDatabaseId());
        player = Robolectric.buildActivity(PlayMovieNativeActivity.class, intent).setup();
        // the texture view's surface appears, as the window would create it when drawn
        VideoView videoView = player.get().findViewById(R.id.video_view);
        TestEnv.provideSurface(videoView.videoPlayerTextureView);
        waitFor("the player paused on the first frame", () -> {
            PlayMovieTask task = ReflectionHelpers.getField(player.get(), "mPlayTask");
            return task != null && task.getMoviePlayer() != null && task.isVideoPaused();
        });
        idleFor(50);
    }

    /** The folder the review staged: the one beside the main video's. */
    private File onlyNewFolder() {
        File[] folders = new File(mainVideo.getDirectory()).getParentFile()
                .listFiles(f -> f.isDirectory() && !f.getPath().equals(mainVideo.getDirectory()));
        assertNotNull(folders);
        assertEquals(1, folders.length);
        return folders[0];
    }

    private static void click(PlayMovieNativeActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Lets the player thread run while the main looper delivers what it posts. */
    private static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static void waitFor(String what, Callable<Boolean> condition) {
        TestEnv.idleUntil(what, 60000, () -> idleFor(0), condition);
    }
}
