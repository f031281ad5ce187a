/*
 * Drives video import under Robolectric, both from CentralActivity's picker and through
 * VideoReceiverActivity for SEND, SEND_MULTIPLE and VIEW intents, against the local server with
 * the test user logged in. Source files are served through content URIs that documentUri registers
 * on the shadow resolver, so the app reads them as it would from a documents provider. setUp
 * records the ids of rows already stored; newVideos, importedVideos and onlyVideo look only at
 * rows added after that, and importedVideos keeps just those whose status is back to NONE. Results
 * are checked with ffmpeg's per-frame picture types and with the latest toast, and every wait
 * allows 120 seconds.
 */
package com.quataza.app.importing;

import static com.quataza.app.testing.TestEnv.context;
import static com.quataza.app.testing.TestEnv.launch;
import static com.quataza.app.testing.TestEnv.reload;
import static com.quataza.app.testing.TestEnv.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import com.quataza.app.activities.CameraActivity;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.activities.VideoReceiverActivity;
import com.quataza.app.activities.WebLoginActivity;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** J13 import a video from the picker; J14 receive videos shared by another app. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    private String hostArch;
    /** Rows stored before the test: the database may outlive one test. */
    private final List<Long> earlier = new ArrayList<>();

    @Before
    public void setUp() {
        // FileImporter checks os.arch as an Android device reports it (x86_64, aarch64, arm...);
        // this JVM says amd64 where an x86 device says x86_64.
        hostArch = System.getProperty("os.arch");
        // Only amd64 is remapped; any other value is passed through unchanged.
        System.setProperty("os.arch", hostArch.equals("amd64") ? "x86_64" : hostArch);
        TestEnv.startServer();
        TestEnv.loginTestUser();
        // Records the rows stored before this test, so later checks count only the rows this test
        // adds.
        for (Video video : VideoDAO.getAllVideos(resolver())) {
            earlier.add(video.getDatabaseId());
        }
    }

    @After
    public void restoreArch() {
        System.setProperty("os.arch", hostArch);
    }

    @Test
    public void importFromThePickerTranscodesToIntraFramesWithAThumbnail() throws Exception {
        CentralActivity activity = launch().get();
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        // The drawer is clicked by position, so this depends on the drawer's item order.
        shadowOf(drawer).performItemClick(1); // "Import Video"
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());

        // 30 frames at 15 fps, 160×120; decodesFrame below is given the same 30 and 15, and its
        // fixed size is 160×120.
        File clip = TestEnv.makeVideo(new File(context().getCacheDir(), "clip.mp4"), 30, 15, 160, 120);
        // Precondition: the source must contain P frames, or an all-intra result would prove
        // nothing about the transcode.
        assertTrue("the source has inter frames", frameTypes(clip).contains("P"));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(documentUri("video:7", clip)));

        Video video = onlyVideo();
        // Right after the picker result, the row already exists with status IMPORTING while the
        // .import_temp copy is in progress.
        assertEquals(Video.VideoStatus.IMPORTING, video.getVideoStatus());
        // Registers metadata and a frame for the .import_temp path, the path the thumbnail is
        // expected to be read from.
        decodesFrame(video.getVideoFilePath() + ".import_temp", 30, 15);

        idleUntil("the import finished", () -> reload(video).getVideoStatus() == Video.VideoStatus.NONE);
        List<String> types = frameTypes(new File(video.getVideoFilePath()));
        // Still 30 frames, the same as the source, so the transcode keeps every frame.
        assertEquals(30, types.size());
        for (String type : types) {
            assertEquals("every frame of original.mp4 is an intra frame", "I", type);
        }
        idleUntil("the thumbnail", () -> video.getThumbnailFile().length() > 0);
        assertFalse(new File(video.getVideoFilePath() + ".import_temp").exists());
        assertEquals(context().getString(R.string.notif_title_import_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImportThatIsNoVideoFailsAndLeavesNothing() throws Exception {
        CentralActivity activity = launch().get();
        // Opens the picker through selectDrawerItem rather than by clicking a drawer position.
        activity.selectDrawerItem(CentralActivity.MenuOption.IMPORT);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        // 50 lines of plain text under an .mp4 name, so the extension alone does not make the file
        // a video.
        File notes = new File(context().getCacheDir(), "notes.mp4");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            for (int i = 0; i < 50; i++) {
                out.write("these are notes, not a video\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(documentUri("video:8", notes)));
        Video video = onlyVideo();
        // The row and its folder exist before the failure is detected, so the test can check that
        // the failure removes both.
        File folder = new File(video.getDirectory());
        assertTrue(folder.exists());

        // reload returns null once the failed import has deleted the row.
        idleUntil("the import failed", () -> reload(video) == null);
        assertFalse("its files are gone", folder.exists());
        assertEquals("File Import failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedOrOpenedVideosAreImported() throws Exception {
        File first = TestEnv.makeVideo(new File(context().getCacheDir(), "a.mp4"), 8, 10, 64, 48);
        // Placed in the public Movies directory, since the VIEW step below imports it from its
        // file path.
        File second = TestEnv.makeVideo(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "b.mp4"), 8, 10, 64, 48);

        receive(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, documentUri("video:1", first)));
        idleUntil("the shared video imported", () -> importedVideos().size() == 1);

        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(documentUri("video:2", first));
        streams.add(documentUri("video:3", second));
        // The first file is sent again under a new document id and the count reaches 3, so a
        // repeated file is imported as another video.
        receive(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        idleUntil("both shared videos imported", () -> importedVideos().size() == 3);

        // Opened as a file (VIEW): imported from its path, with no copy made first.
        receive(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(second), "video/mp4"));
        idleUntil("the opened video imported", () -> importedVideos().size() == 4);
        for (Video video : importedVideos()) {
            assertTrue(new File(video.getVideoFilePath()).length() > 0);
        }
    }

    @Test
    public void aFileInTheAppsPrivateStorageIsNotImported() throws Exception {
        // Lives in the app's own files directory; the check runs straight after the receive, with
        // no wait.
        File own = TestEnv.makeVideo(new File(context().getFilesDir(), "own.mp4"), 8, 10, 64, 48);

        receive(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(own), "video/mp4"));
        assertEquals(0, newVideos().size());
    }

    @Test
    public void aLoggedOutUserIsSentToTheLoginFirst() throws Exception {
        // Logs out before sharing, so the receiver must go to WebLoginActivity, finish, and store
        // no row.
        LoginUtils.clearCurrentLoggedInPerson();
        File clip = TestEnv.makeVideo(new File(context().getCacheDir(), "c.mp4"), 5, 10, 64, 48);

        VideoReceiverActivity activity = receive(new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, documentUri("video:4", clip)));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(0, newVideos().size());
    }

    // J14: the receiving screen's video list keeps its action bar: Record opens the recorder.
    @Test
    public void theReceivingScreensListActionsWork() {
        VideoReceiverActivity activity = Robolectric.buildActivity(VideoReceiverActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        // Builds the options menu as the platform would, then finds the item whose title is
        // Record; record stays null if none matches.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem record = null;
        for (int i = 0; i < menu.size(); i++) {
            if ("Record".contentEquals(menu.getItem(i).getTitle())) {
                record = menu.getItem(i);
            }
        }
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, record));
        // Checks that selecting Record started CameraActivity.
        TestEnv.nextStarted(activity, CameraActivity.class);
    }

    // ---- steps ----

    /** What the sending app hands over, as the platform delivers it (the streams also as ClipData). */
    private static VideoReceiverActivity receive(Intent intent) {
        // Copies EXTRA_STREAM into ClipData, which the platform also does when it starts the
        // activity, so the app sees both forms.
        intent.migrateExtraStreamToClipData(context());
        return Robolectric.buildActivity(VideoReceiverActivity.class, intent).setup().get();
    }

    /** A document that the picker (the device's documents provider) serves for the file. */
    private static Uri documentUri(String documentId, File file) {
        // Uri.encode turns the colon in ids such as video:7 into %3A, the form document URIs take.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + Uri.encode(documentId));
        // The supplier opens a new stream on each call, so the app can read the document more than
        // once; the checked exception is wrapped because the supplier cannot throw it.
        shadowOf(resolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** The device decoder's part for the thumbnail: the video's size, length and middle frame. */
    private static void decodesFrame(String path, int frames, int fps) {
        // For 30 frames at 15 fps: 30 × 1000 / 15 = 2000 ms. The frame time is given in
        // microseconds, so 2000 × 1000 / 2 = 1,000,000 µs, the middle of the clip.
        long durationMs = frames * 1000L / fps;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
    }

    private List<Video> newVideos() {
        List<Video> videos = new ArrayList<>();
        for (Video video : VideoDAO.getAllVideos(resolver())) {
            // Compares against the ids recorded in setUp; contains is a linear scan of that list.
            if (!earlier.contains(video.getDatabaseId())) {
                videos.add(video);
            }
        }
        return videos;
    }

    private List<Video> importedVideos() {
        List<Video> videos = new ArrayList<>();
        for (Video video : newVideos()) {
            // NONE marks a finished import; rows still IMPORTING are left out.
            if (video.getVideoStatus() == Video.VideoStatus.NONE) {
                videos.add(video);
            }
        }
        return videos;
    }

    private Video onlyVideo() {
        List<Video> videos = newVideos();
        // Exactly one new row must exist; it is reloaded so its fields reflect the database.
        assertEquals(1, videos.size());
        return reload(videos.get(0));
    }

    /** The picture type (I, P, B) of each video frame, as ffmpeg's showinfo filter reports it. */
    private static List<String> frameTypes(File video) throws IOException, InterruptedException {
        // -f null - discards the decoded output, and showinfo writes one line per frame to stderr,
        // which is merged into the stream read below.
        Process process = new ProcessBuilder(TestEnv.ffmpeg(), "-hide_banner", "-i", video.getAbsolutePath(),
                "-vf", "showinfo", "-f", "null", "-").redirectErrorStream(true).start();
        List<String> types = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int at = line.indexOf(" type:");
                if (line.contains("Parsed_showinfo") && at > 0) {
                    // For a line containing " type:I", at + 6 is the first character after that
                    // marker, so the substring is the one-letter picture type.
                    types.add(line.substring(at + 6, at + 7));
                }
            }
        }
        // The exit code is read only after all output has been consumed, so the process cannot
        // block on a full pipe.
        assertEquals(0, process.waitFor());
        return types;
    }

    private static void idleUntil(String what, Callable<Boolean> condition) {
        // 120000 ms is 120 seconds, enough for transcoding and the server round trips.
        TestEnv.idleUntil(what, 120000, condition);
    }
}
