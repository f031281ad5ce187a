package com.quataza.app.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quataza.app.activities.CompareSelectorActivity;
import com.quataza.app.activities.PlayMovieNativeActivity;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoTag;
import com.quataza.app.production.R;
import com.quataza.app.testing.ShadowFileMediaExtractor;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.view.VideoDrawingView;
import com.quataza.app.view.VideoView;
import com.quataza.app.view.scrubber.ScrubberView;
import com.quataza.app.widgets.player.DrawingWidget;
import com.quataza.app.widgets.player.PlayerScrubPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.quataza.app.testing.ShadowFileMediaExtractor.intraVideo;
import static com.quataza.app.testing.ShadowFileMediaExtractor.storeVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player (J15-J17, J21-J23) on small real mp4 files, all-intra like the app's imports
 * (TranscodingTask encodes with "-g 1"). Robolectric's MediaExtractor reads no container, so
 * ShadowFileMediaExtractor plays the device's part: it serves the real file's video track (sample
 * times, sizes and sync flags, as ffmpeg reads them from the mp4) and records what the app asks of it.
 * MediaCodec is Robolectric's pass-through codec, so the tests check frame times and pacing, not
 * pixels; the drawing overlay is real (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileMediaExtractor.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayerTest {

    private static final int FPS = 30;
    private static final int FRAMES = 30;
    private static final long FRAME_US = 33333;

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private PlayMovieNativeActivity activity;
    private Video mainVideo;

    @Before
    public void setUp() {
        // the device's decoder takes samples as large as the track's max-input-size
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in)));
        TestEnv.loginTestUser();
        mainVideo = storeVideo(intraVideo(FRAMES, FPS, 64, 48));
    }

    @After
    public void tearDown() {
        // stopping the activities ends their playback threads
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.pause().stop().destroy();
        }
        idleFor(100);
    }

    // J15: the stored video opens, its track is read, its frames are requested in order and it
    // loops; the play is counted on the server (J39).
    @Test
    public void playsStoredVideoFrameByFrame() {
        putOnServer(mainVideo);
        openPlayer(mainVideo);
        String path = mainVideo.getVideoFilePath();
        ShadowFileMediaExtractor.Track track = ShadowFileMediaExtractor.track(path);
        assertEquals("video/avc", track.mime);
        VideoStatRetriever stats = ReflectionHelpers.getField(activity, "videoStats");
        assertEquals(FPS, stats.getVideoFrameRate(), 0.01);
        assertEquals(track.durationUs, stats.getVideoLength());

        clickPlay();
        // one reading of the played frames for both sides, else a frame read between two readings ends the wait early
        waitFor("a full pass and the loop back to the start", () -> {
            List<Long> played = playedTimes(path);
            return firstPass(played).size() < played.size();
        });
        // in order, from the first frame; the player may skip frames it is late for, but not here
        List<Long> pass = firstPass(playedTimes(path));
        assertEquals(0L, (long) pass.get(0));
        assertTrue(track.times().containsAll(pass));
        assertTrue("frames " + pass, pass.size() >= FRAMES * 3 / 4);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertTrue(seekBar.isEnabled());

        waitFor("the play counted on the server", () -> serverPlays(mainVideo) == 1);
    }

    // J16: 1/2, 1/4 and 1/8 speed stretch the frame pacing by 2, 4 and 8; the choice is kept for
    // the next playback.
    @Test
    public void slowMotionChangesPacing() {
        openPlayer(mainVideo);
        String path = mainVideo.getVideoFilePath();
        clickPlay();
        double normal = medianFrameInterval(path, 8);
        assertTrue("normal pacing " + normal, normal > 0.8 * FRAME_US / 1000 && normal < 2.5 * FRAME_US / 1000);

        int[] buttons = {R.id.half_speed_button, R.id.quarter_speed_button, R.id.eight_speed_button};
        int[] factors = {2, 4, 8};
        for (int i = 0; i < buttons.length; i++) {
            click(R.id.slow_mo_button);
            click(buttons[i]);
            assertEquals(factors[i], playBackManager().getPlayBackRate());
            assertEquals(factors[i], activity.getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE)
                    .getInt("player_speed", 0));
            double interval = medianFrameInterval(path, 4);
            double expected = factors[i] * FRAME_US / 1000.0;
            assertTrue(factors[i] + "x pacing " + interval, interval > 0.85 * expected && interval < 1.5 * expected + 40);
        }

        // reopened, the player takes the kept speed as it starts; whether that also starts the play
        // depends on whether its thread was already paused on the first frame
        controllers.remove(0).pause().stop().destroy();
        startPlayer(mainVideo);
        assertEquals(8, playBackManager().getPlayBackRate());
    }

    // J17: a drag on the scrub wheel steps frame by frame both ways; a touch on the seek bar
    // seeks to the time it names.
    @Test
    public void scrubAndSeekMoveToTheNamedFrame() {
        openPlayer(mainVideo);
        String path = mainVideo.getVideoFilePath();
        ScrubberView wheel = activity.findViewById(R.id.scrubber_view);
        assertEquals(View.VISIBLE, wheel.getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;

        // 30 dp right: 30 scrub units, three frames forward
        scrub(wheel, 30 * density, 3);
        assertTrue(playBackManager().isVideoPaused());
        // 20 dp left: two frames back
        scrub(wheel, -20 * density, 1);

        // a tap at the middle of the seek bar names the middle of the video
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertTrue(seekBar.getWidth() > 0);
        float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 2f;
        long t = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        long named = 50 * (ShadowFileMediaExtractor.track(path).durationUs / 100);
        waitFor("the seek", () -> Math.abs(playIndex() - named) <= FRAME_US + 1);
        boolean sought = false;
        for (long target : ShadowFileMediaExtractor.seeks(path)) {
            sought |= Math.abs(target - (named - FRAME_US)) <= 1;
        }
        assertTrue(sought);
        assertTrue(playBackManager().isVideoPaused());
    }

    // J16 on a video of under half a frame a second: a speed chosen while it plays paces the next
    // frames from that frame's duration, and the play goes on.
    @Test
    public void speedChangeOnAVerySlowVideoPlaysOn() {
        Video slow = storeVideo(slowVideo());
        openPlayer(slow);
        String path = slow.getVideoFilePath();
        int start = ShadowFileMediaExtractor.reads(path).size();
        click(R.id.slow_mo_button);
        click(R.id.normal_speed_button);
        // the first frame anchors the clock, the second is paced (2.1 s), then the third is read
        waitFor("the frame after the paced one", () -> ShadowFileMediaExtractor.reads(path).size() >= start + 3);
        assertFalse(playBackManager().hasVideoEnded());
    }

    // J21: a pinch zooms the video 1-10x, a one-finger drag pans it, pinching in fits it again.
    @Test
    public void pinchZoomsAndDragPans() {
        openPlayer(mainVideo);
        VideoView videoView = activity.findViewById(R.id.video_view);
        View texture = videoView.videoPlayerTextureView;
        int fitWidth = texture.getLayoutParams().width;
        int fitHeight = texture.getLayoutParams().height;
        assertTrue(fitWidth > 0 && fitHeight == fitWidth * 48 / 64);

        // the pinch starts counting once the fingers moved past the slop (at 240): 600 / 240
        pinch(videoView, 200, 600);
        assertEquals(2.5 * fitWidth, texture.getLayoutParams().width, fitWidth / 50.0);

        // 2.5 x 2.5 x 2.5 stops at 10
        pinch(videoView, 200, 600);
        pinch(videoView, 200, 600);
        assertEquals(10 * fitHeight, texture.getLayoutParams().height, 10);

        int left = leftMargin(texture);
        long t = SystemClock.uptimeMillis();
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 100, 0));
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, 100, 0));
        assertEquals(left - 40, leftMargin(texture));

        for (int i = 0; i < 3; i++) {
            pinch(videoView, 600, 180);
        }
        assertEquals(fitWidth, texture.getLayoutParams().width);
        assertEquals(fitHeight, texture.getLayoutParams().height);
    }

    // J22: each tool draws where the finger went, in the chosen colour; a tap reselects a drawing
    // (tool and colour back in the widget); the eraser deletes one; Clear All empties the overlay.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsShapesWhereTouched() {
        openPlayer(mainVideo);
        VideoDrawingView paint = activity.findViewById(R.id.paint_view);
        DrawingWidget widget = ReflectionHelpers.getField(activity, "drawingWidget");
        assertTrue(paint.getWidth() > 250 && paint.getHeight() > 180);

        chooseTool(R.id.line_tool);
        chooseTool(R.id.green_color);
        drag(paint, 20, 20, 80, 60);
        chooseTool(R.id.rectangle_tool);
        chooseTool(R.id.yellow_color);
        drag(paint, 120, 20, 180, 60);
        chooseTool(R.id.cirle_tool);
        chooseTool(R.id.red_color);
        drag(paint, 200, 20, 240, 60);
        chooseTool(R.id.free_draw_tool);
        drag(paint, 20, 120, 80, 120);
        chooseTool(R.id.arrow_tool);
        drag(paint, 120, 100, 180, 140);
        chooseTool(R.id.angle_tool);
        drag(paint, 200, 120, 230, 150);

        Bitmap screen = render(paint);
        assertEquals(Color.GREEN, opaque(screen.getPixel(50, 40)));
        assertEquals(Color.YELLOW, opaque(screen.getPixel(150, 20)));
        assertEquals(Color.RED, opaque(screen.getPixel(240, 40)));
        assertEquals(Color.RED, opaque(screen.getPixel(50, 120)));
        assertEquals(Color.RED, opaque(screen.getPixel(150, 120)));
        assertEquals(Color.TRANSPARENT, screen.getPixel(100, 90));

        tap(paint, 50, 40);
        assertEquals(DrawingWidget.DRAWING_TOOL.LINE, ReflectionHelpers.getField(widget, "toolSelection"));
        assertEquals(Color.GREEN, paint.getColor());

        // the rectangle's delete cross sits on its start point
        chooseTool(R.id.eraser_tool);
        tap(paint, 120, 20);
        screen = render(paint);
        assertEquals(Color.TRANSPARENT, screen.getPixel(150, 20));
        assertEquals(Color.GREEN, opaque(screen.getPixel(50, 40)));

        click(R.id.clear_all_button);
        screen = render(paint);
        assertEquals(Color.TRANSPARENT, screen.getPixel(50, 40));
        assertEquals(Color.TRANSPARENT, screen.getPixel(240, 40));
        assertEquals(DrawingWidget.DRAWING_TOOL.NONE, ReflectionHelpers.getField(widget, "toolSelection"));
    }

    // J22, editing: a drag from a selected line's end handle moves that end; an eraser tap where
    // two drawings' delete crosses overlap deletes one; on the video zoomed 2.5x a tap on a drawing
    // selects it.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawsEditsOneDrawingAtATime() {
        openPlayer(mainVideo);
        VideoDrawingView paint = activity.findViewById(R.id.paint_view);
        DrawingWidget widget = ReflectionHelpers.getField(activity, "drawingWidget");

        chooseTool(R.id.line_tool);
        chooseTool(R.id.green_color);
        drag(paint, 20, 20, 80, 60);
        tap(paint, 50, 40);
        // the first move that counts is already 40 away from the handle
        drag(paint, 80, 60, 240, 60);
        Bitmap screen = render(paint);
        assertEquals(Color.TRANSPARENT, screen.getPixel(50, 40));
        assertEquals(Color.GREEN, opaque(screen.getPixel(130, 40)));

        // two rectangles from one start point, so their crosses lie on each other
        chooseTool(R.id.rectangle_tool);
        chooseTool(R.id.yellow_color);
        drag(paint, 120, 100, 180, 140);
        drag(paint, 120, 100, 220, 170);
        chooseTool(R.id.eraser_tool);
        tap(paint, 120, 100);
        screen = render(paint);
        assertEquals(Color.TRANSPARENT, screen.getPixel(180, 120));
        assertEquals(Color.YELLOW, opaque(screen.getPixel(220, 135)));

        chooseTool(R.id.drawing_close);
        pinch(activity.findViewById(R.id.video_view), 200, 600);
        chooseTool(R.id.rectangle_tool);
        // the line's point (130, 40), shown 2.5x as large
        tap(paint, 325, 100);
        assertEquals(DrawingWidget.DRAWING_TOOL.LINE, ReflectionHelpers.getField(widget, "toolSelection"));
    }

    // J23: the second video chosen in the selector plays in the second view.
    @Test
    public void comparesTwoVideosSideBySide() {
        Video other = storeVideo(intraVideo(20, 15, 48, 64));
        VideoTag serve = new VideoTag();
        serve.setTag("Serve");
        other.setVideoTag(serve);
        other.setTaggedPerson(LoginUtils.getLoggedInPerson());
        VideoDAO.updateVideo(TestEnv.resolver(), other);
        openPlayer(mainVideo);
        click(R.id.compareButton);

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<CompareSelectorActivity> selector = Robolectric.buildActivity(CompareSelectorActivity.class, pick).setup();
        controllers.add(selector);
        ListView list = TestEnv.find(selector.get().getWindow().getDecorView(), ListView.class);
        assertEquals(2, list.getCount());
        int position = indexOfVideo(selector.get(), other);
        // the row names the video's technique and athlete; the other video's placeholder athlete is no name
        assertTrue("row " + list.getItemAtPosition(position), String.valueOf(list.getItemAtPosition(position))
                .startsWith("Serve  " + LoginUtils.getLoggedInPerson().getName() + "  "));
        assertFalse(String.valueOf(list.getItemAtPosition(1 - position)).contains("Unknown"));
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        assertTrue(selector.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector.get()).getResultCode());
        Intent result = shadowOf(selector.get()).getResultIntent();
        assertEquals((long) other.getDatabaseId(),
                result.getLongExtra("com.quataza.app.activities.CompareSelectorActivity.selected_video", -1));

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        provideSurface(R.id.video_view);
        provideSurface(R.id.compare_video_view);
        waitFor("both players ready", () -> playTask("mPlayTaskCompare") != null
                && playTask("mPlayTaskCompare").isVideoPaused() && playTask("mPlayTask").isVideoPaused());
        // one tap on Play plays both, even when the second player is a moment late to start (its
        // thread held on its scrub queue): the first one's report of playing pauses neither
        String comparePath = other.getVideoFilePath();
        PlayBackManager compareManager = ReflectionHelpers.getField(playTask("mPlayTaskCompare"), "mPlayBackManager");
        synchronized (ReflectionHelpers.<Object>getField(compareManager, "scrubCommandQueue")) {
            clickPlay();
            waitFor("the first video starts", () -> !playBackManager().isVideoPaused() || playBackManager().isPauseRequested());
            idleFor(50);
        }
        waitFor("the compared video plays", () -> playedTimes(comparePath).size() >= 10
                || paused("mPlayTask") || paused("mPlayTaskCompare"));
        assertTrue("both play", !paused("mPlayTask") && !paused("mPlayTaskCompare"));
        assertTrue(activity.findViewById(R.id.play_pause_button).isSelected());
        List<Long> pass = firstPass(playedTimes(comparePath));
        assertEquals(0L, (long) pass.get(0));
        assertTrue(ShadowFileMediaExtractor.track(comparePath).times().containsAll(pass));
        // the second view's seek bar follows the second video (it loops, so the bar passes 0 again)
        PlayerScrubPanel comparePanel = activity.findViewById(R.id.compare_player_scrub_view);
        waitFor("the second seek bar moves", () -> comparePanel.seekBar.getProgress() > 0);
        waitFor("the first video plays on", () -> playedTimes(mainVideo.getVideoFilePath()).size() >= 5);
        // Pause pauses both
        clickPlay();
        waitFor("both paused", () -> paused("mPlayTask") && paused("mPlayTaskCompare"));
    }

    // J23: a second video that the device can't open ends the compare with a message, as the
    // first one would.
    @Test
    public void aCompareVideoThatCannotBeOpenedClosesThePlayer() {
        Video other = storeVideo(intraVideo(20, 15, 48, 64));
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(other.getVideoFilePath()),
                new IllegalArgumentException("unreadable"));
        openPlayer(mainVideo);
        click(R.id.compareButton);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(CompareSelectorActivity.EXTRA_SELECTED_VIDEO, other.getDatabaseId()));
        assertEquals("Error Playing Compared File", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    // J15: a pause without a stop (a dialog-like screen on top) keeps the one player, which
    // plays on when asked.
    @Test
    public void aPauseWithoutStopKeepsTheOnePlayer() {
        openPlayer(mainVideo);
        PlayMovieTask task = playTask("mPlayTask");
        controllers.get(0).pause().resume();
        idleFor(20);
        assertSame(task, playTask("mPlayTask"));
        clickPlay();
        waitFor("it plays", () -> !playBackManager().isVideoPaused());
    }

    // A missing file, or one too short to show a frame rate, closes the player with a message.
    @Test
    public void unplayableFilesCloseThePlayer() {
        new File(mainVideo.getVideoFilePath()).delete();
        ActivityController<PlayMovieNativeActivity> controller =
                Robolectric.buildActivity(PlayMovieNativeActivity.class, playIntent(mainVideo)).setup();
        controllers.add(controller);
        assertTrue(controller.get().isFinishing());
        assertEquals("Invalid Movie File selected!", ShadowToast.getTextOfLatestToast());

        Video oneFrame = storeVideo(intraVideo(1, FPS, 64, 48));
        controller = Robolectric.buildActivity(PlayMovieNativeActivity.class, playIntent(oneFrame)).setup();
        controllers.add(controller);
        assertTrue(controller.get().isFinishing());
        assertEquals("Error Playing Selected File", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------------------------------------

    private void openPlayer(Video video) {
        startPlayer(video);
        waitFor("the player paused on the first frame",
                () -> playTask("mPlayTask") != null && playTask("mPlayTask").isVideoPaused());
        idleFor(50);
    }

    /** Opens the player and gives it its surface, which makes and starts its task. */
    private void startPlayer(Video video) {
        ActivityController<PlayMovieNativeActivity> controller =
                Robolectric.buildActivity(PlayMovieNativeActivity.class, playIntent(video)).setup();
        controllers.add(0, controller);
        activity = controller.get();
        provideSurface(R.id.video_view);
        assertNotNull(playTask("mPlayTask"));
    }

    private static Intent playIntent(Video video) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayMovieNativeActivity.class)
                .putExtra("com.quataza.extras.videoId", video.getDatabaseId());
    }

    /** The texture view's surface appears, as the window makes it when it first draws. */
    private void provideSurface(int videoViewId) {
        VideoView videoView = activity.findViewById(videoViewId);
        TestEnv.provideSurface(videoView.videoPlayerTextureView);
        idleFor(0);
    }

    private PlayMovieTask playTask(String field) {
        return ReflectionHelpers.getField(activity, field);
    }

    private boolean paused(String task) {
        PlayBackManager manager = ReflectionHelpers.getField(playTask(task), "mPlayBackManager");
        return manager.isVideoPaused() && manager.isPauseRequested();
    }

    private PlayBackManager playBackManager() {
        return ReflectionHelpers.getField(playTask("mPlayTask"), "mPlayBackManager");
    }

    private long playIndex() {
        MoviePlayer player = playTask("mPlayTask").getMoviePlayer();
        return player == null ? -1 : player.getCurrentPlayIndex();
    }

    /** Drags the wheel by dx and holds until the player shows frame {@code frame}, then lifts. */
    private void scrub(ScrubberView wheel, float dx, int frame) {
        long expected = ShadowFileMediaExtractor.track(mainVideo.getVideoFilePath()).times().get(frame);
        long t = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 10, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150 + dx, 10, 0));
        waitFor("frame " + frame, () -> Math.abs(playIndex() - expected) <= 1);
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 150 + dx, 10, 0));
        idleFor(50);
        assertEquals(expected, playIndex(), 1);
    }

    private void clickPlay() {
        click(R.id.play_pause_button);
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        assertNotNull("view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idleFor(20);
    }

    /** Opens the drawing widget's drawer and picks a tool or colour. */
    private void chooseTool(int id) {
        click(R.id.drawing_toggle);
        click(id);
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * step / 4, y0 + (y1 - y0) * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y1, 0));
        idleFor(0);
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idleFor(400);
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int opaque(int pixel) {
        return pixel == Color.TRANSPARENT ? pixel : pixel | 0xff000000;
    }

    /** Two fingers on a horizontal line through the view's middle, moving from one distance apart to another. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        TestEnv.pinch(view, view.getWidth() / 2f, view.getHeight() / 2f, fromSpan, toSpan);
    }

    private static int leftMargin(View view) {
        return ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin;
    }

    private static int indexOfVideo(CompareSelectorActivity selector, Video video) {
        List<Video> videos = ReflectionHelpers.getField(selector, "mVideos");
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getDatabaseId() == video.getDatabaseId()) {
                return i;
            }
        }
        return -1;
    }

    /** Sample times handed to the decoder, with immediate repeats (re-reads of one sample) dropped. */
    private static List<Long> playedTimes(String path) {
        List<Long> played = new ArrayList<>();
        for (long[] read : ShadowFileMediaExtractor.reads(path)) {
            if (played.isEmpty() || played.get(played.size() - 1) != read[0]) {
                played.add(read[0]);
            }
        }
        return played;
    }

    /** The sample times played from the first frame up to the loop back to it. */
    private static List<Long> firstPass(List<Long> played) {
        int end = played.indexOf(0L) + 1;
        while (end < played.size() && played.get(end) > played.get(end - 1)) {
            end++;
        }
        return played.subList(played.indexOf(0L), end);
    }

    /** Median gap in ms between the next {@code count} samples read during playback. */
    private static double medianFrameInterval(String path, int count) {
        int start = ShadowFileMediaExtractor.reads(path).size();
        waitFor(count + 2 + " more frames", () -> ShadowFileMediaExtractor.reads(path).size() >= start + count + 2);
        List<long[]> reads = ShadowFileMediaExtractor.reads(path);
        List<Double> gaps = new ArrayList<>();
        for (int i = start + 2; i < start + count + 2; i++) {
            gaps.add((reads.get(i)[1] - reads.get(i - 1)[1]) / 1e6);
        }
        Collections.sort(gaps);
        return gaps.get(gaps.size() / 2);
    }

    private static void waitFor(String what, Callable<Boolean> condition) {
        TestEnv.idleUntil(what, 30000, () -> idleFor(10), condition);
    }

    /** Lets the player thread run while the main looper delivers what it posted. */
    private static void idleFor(long millis) {
        TestEnv.idle();
        if (millis > 0) {
            TestEnv.sleep(millis);
            TestEnv.idle();
        }
    }

    // ---------------------------------------------------------------------------------------------

    /** An all-intra video of five frames 2.1 s apart (under half a frame a second). */
    private static File slowVideo() {
        File out = new File(System.getProperty("java.io.tmpdir"), "quataza-slow-" + System.nanoTime() + ".mp4");
        try {
            Process ffmpeg = new ProcessBuilder(TestEnv.ffmpeg(), "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                    "testsrc=size=64x48:rate=10/21", "-frames:v", "5", "-g", "1", "-c:v", "libx264", "-pix_fmt",
                    "yuv420p", out.getAbsolutePath()).inheritIO().start();
            assertTrue(ffmpeg.waitFor(60, TimeUnit.SECONDS) && ffmpeg.exitValue() == 0);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The video as an upload leaves it on the server: the file in the object store, the record made. */
    private static void putOnServer(Video video) {
        try {
            TestEnv.putOnServer("player-test", video.getVideoId(), Files.readAllBytes(new File(video.getVideoFilePath()).toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The video's play count as the server reports it. */
    private static int serverPlays(Video video) {
        return TestEnv.serverVideo(video.getVideoId()).get("viewCount").getAsInt();
    }
}
