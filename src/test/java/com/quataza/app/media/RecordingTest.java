package com.quataza.app.media;

import static com.quataza.app.testing.TestEnv.count;
import static com.quataza.app.testing.TestEnv.freeSpaceMb;
import static com.quataza.app.testing.TestEnv.idle;
import static com.quataza.app.testing.TestEnv.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quataza.app.activities.CameraActivity;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.fragments.CameraCaptureFragment;
import com.quataza.app.models.Person;
import com.quataza.app.production.R;
import com.quataza.app.recorder.TextureMovieEncoder;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.VideoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recording with the camera (J10-J12). Robolectric's camera, GL and codec are shadows: the GL
 * thread never gets a window surface, so the test plays the window's part and calls the
 * renderer's surface and frame callbacks on the GL thread; the encoder runs for real on them but
 * encodes nothing. The tests check what the app did with the camera, the frames' path and the
 * files and rows, not pixels.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RecordingTest {

    private static final int BACK = 0;
    private static final int FRONT = 1;

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private CameraCaptureFragment fragment;
    private Person me;

    @Before
    public void setUp() {
        me = TestEnv.loginTestUser();
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        freeSpaceMb(2000);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
            idle();
        }
    }

    // J10: the record button starts a recording into a new video folder, a second tap ends it; the
    // video is stored with its technique tag and athlete, and its thumbnail made.
    @Test
    public void recordButtonRecordsAndStoresTheVideo() {
        openCamera();
        String technique = text(R.id.tag_technique);
        assertEquals(me.getName(), text(R.id.tag_athlete));

        click(R.id.toggleRecording_buttonF);
        assertTrue(activity.findViewById(R.id.toggleRecording_buttonF).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordingTimerTextView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.trashWhileRecordingButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.toggleCameraButton).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());

        // the next camera frame starts the encoder on the video's own file
        drawFrame();
        File movie = recordingFile();
        idleUntil("the encoder writing the movie", () -> movie.isFile() && encoder().isRecording());
        assertEquals("original.mp4", movie.getName());
        deviceShowsFrame(movie);
        drawFrame();
        drawFrame();

        click(R.id.toggleRecording_buttonF);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.savingVideoProgress).getVisibility());
        drawFrame();
        String videoId = movie.getParentFile().getName();
        idleUntil("the video stored", () -> count("SELECT COUNT(*) FROM videos WHERE video_id = ?", videoId) == 1);
        assertFalse(encoder().isRecording());

        assertTrue(videoId.startsWith(QuatazaApplication.getLoggedInUserAccountId() + "_"));
        assertEquals(1, count("SELECT COUNT(*) FROM videos v JOIN video_tags_map m ON m.video_id = v._id"
                + " JOIN video_tags t ON t._id = m.video_tag_id WHERE v.video_id = ? AND t.tag_name = ?", videoId, technique));
        assertEquals(1, count("SELECT COUNT(*) FROM videos v JOIN videos_person_map p ON p.video_id = v._id"
                + " WHERE v.video_id = ? AND p.video_owner_id = ? AND p.video_athlete_id = ?",
                videoId, String.valueOf(me.getDatabaseId()), String.valueOf(me.getDatabaseId())));

        idleUntil("the thumbnail", () -> new File(movie.getParentFile(), "thumb.jpg").isFile());
        idleUntil("the badge", () -> "1".equals(text(R.id.recordingBadgeView)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thumbNailAfterRecording).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordingTimerTextView).getVisibility());

        // the session counts the recording once, however often the screen stops afterwards
        controller.pause().stop().restart().resume();
        idle();
        controller.pause().stop().restart().resume();
        idle();
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("QuatazaSessionPreferences", 0)
                .getInt("videos_added", 0));
    }

    // J10: leaving the screen during a recording ends it and stores the video.
    @Test
    public void leavingTheScreenStoresTheRecording() {
        openCamera();
        click(R.id.toggleRecording_buttonF);
        drawFrame();
        File movie = recordingFile();
        idleUntil("the encoder writing the movie", () -> movie.isFile() && encoder().isRecording());

        controller.pause().stop().destroy();
        controller = null;
        idle();

        assertFalse(encoder().isRecording());
        assertEquals(1, count("SELECT COUNT(*) FROM videos WHERE video_id = ?", movie.getParentFile().getName()));
    }

    // J10: with less than 200 MB free a tap on record starts nothing and says why.
    @Test
    public void lowDiskSpaceBlocksTheStart() {
        freeSpaceMb(150);
        openCamera();

        click(R.id.toggleRecording_buttonF);
        drawFrame();

        assertFalse(activity.findViewById(R.id.toggleRecording_buttonF).isSelected());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordingTimerTextView).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Only 150 MBs left"));
        assertFalse(encoder().isRecording());
        File videos = new File(VideoUtils.getMovieDirectory());
        assertTrue(!videos.exists() || videos.list().length == 0);
    }

    // J11: the switch button reopens the other camera and back; on blacklisted models it is hidden.
    @Test
    public void switchButtonChangesCameraUnlessBlacklisted() {
        openCamera();
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());

        click(R.id.toggleCameraButton);
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());

        click(R.id.toggleCameraButton);
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        controller.pause().stop().destroy();

        ShadowBuild.setModel("GT-I9500");
        openCamera();
        assertEquals(View.GONE, activity.findViewById(R.id.toggleCameraButton).getVisibility());
    }

    // J11: with only a back camera the switch button keeps it open.
    @Test
    public void switchButtonWithOnlyABackCameraKeepsIt() {
        ShadowCamera.clearCameraInfo();
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        openCamera();

        click(R.id.toggleCameraButton);
        assertFalse(activity.isFinishing());
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    // J11: a tap on the preview focuses there with the ring shown until the camera reports focus;
    // a pinch zooms the camera with the zoom bar showing the level.
    @Test
    public void tapFocusesAndPinchZooms() {
        openCamera();
        View preview = activity.findViewById(R.id.cameraPreviewSurfaceF);
        View ring = activity.findViewById(R.id.focusView);

        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 120, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 120, 0));
        // (no idling here: the ring pulses until the camera reports focus)
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(View.VISIBLE, ring.getVisibility());
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        assertEquals(View.INVISIBLE, ring.getVisibility());
        idle();

        pinch(preview, 100, 250);
        int zoom = camera().getParameters().getZoom();
        assertTrue("zoom " + zoom, zoom > 0 && zoom <= 30);
        ProgressBar zoomBar = activity.findViewById(R.id.zoomProgressBar);
        assertTrue(zoomBar.getProgress() > 0);
        assertEquals(View.INVISIBLE, zoomBar.getVisibility());

        pinch(preview, 600, 200);
        assertEquals(0, camera().getParameters().getZoom());
    }

    // J11: in landscape the record button sits on the right, or on the left with the left-hand
    // setting.
    @Test
    @Config(qualifiers = "land")
    public void leftHandSettingMovesTheRecordButton() {
        openCamera();
        assertEquals(Gravity.END | Gravity.CENTER_VERTICAL, recordButtonGravity());
        controller.pause().stop().destroy();

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_left_hand_usage", true).commit();
        openCamera();
        assertEquals(Gravity.START | Gravity.CENTER_VERTICAL, recordButtonGravity());
    }

    // J12: the trash button during a recording asks first; Yes ends it, deletes its folder and
    // stores nothing.
    @Test
    public void discardDeletesTheRecording() {
        openCamera();
        click(R.id.toggleRecording_buttonF);
        drawFrame();
        File movie = recordingFile();
        idleUntil("the encoder writing the movie", () -> movie.isFile());

        click(R.id.trashWhileRecordingButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        drawFrame();

        idleUntil("the recording ended", () -> !encoder().isRecording() && !movie.getParentFile().exists());
        idle();
        assertEquals(0, count("SELECT COUNT(*) FROM videos WHERE video_id = ?", movie.getParentFile().getName()));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordingTimerTextView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.recordingBadgeView).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------

    /** CameraActivity started, and its preview surface made as the window would make it. */
    private void openCamera() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        activity = controller.get();
        idle();
        fragment = (CameraCaptureFragment) activity.getSupportFragmentManager().findFragmentById(R.id.placeHolder);
        onGlThread(() -> {
            renderer().onSurfaceCreated(null, null);
            renderer().onSurfaceChanged(null, 720, 1280);
        });
        idle();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    private GLSurfaceView.Renderer renderer() {
        return ReflectionHelpers.getField(fragment, "mRenderer");
    }

    private TextureMovieEncoder encoder() {
        return ReflectionHelpers.getField(fragment, "sVideoEncoder");
    }

    private Camera camera() {
        return ReflectionHelpers.getField(fragment, "mCamera");
    }

    /** A camera frame arrives: the renderer draws it on the GL thread. */
    private void drawFrame() {
        onGlThread(() -> renderer().onDrawFrame(null));
        idle();
    }

    private void onGlThread(Runnable runnable) {
        GLSurfaceView view = activity.findViewById(R.id.cameraPreviewSurfaceF);
        CountDownLatch done = new CountDownLatch(1);
        view.queueEvent(() -> {
            try {
                runnable.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue("GL thread", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The movie file of the recording in progress (the one video folder that exists). */
    private static File recordingFile() {
        File[] folders = new File(VideoUtils.getMovieDirectory()).listFiles();
        assertNotNull(folders);
        assertEquals(1, folders.length);
        return new File(folders[0], "original.mp4");
    }

    /** What the device's media framework would read from the finished movie: a frame. */
    private static void deviceShowsFrame(File movie) {
        String path = movie.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(path, 500000, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        camera.setParameters(parameters);
        camera.release();
    }

    private int recordButtonGravity() {
        FrameLayout layout = activity.findViewById(R.id.moveRecordingButtonLayout);
        return ((FrameLayout.LayoutParams) layout.getLayoutParams()).gravity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Two fingers on a horizontal line, moving apart or together. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        TestEnv.pinch(view, 400, 300, fromSpan, toSpan);
    }
}
