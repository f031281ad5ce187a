/*
 * Checks VideoExporter on a mixed selection: one locally recorded video and one that exists only
 * in the cloud. The export shows a dialog while it works and hides it when done, so the test waits
 * for the latest dialog to close. It then checks four results: the local file was copied byte for
 * byte into Movies/Quataza under its recording date; one toast reports success and another reports
 * the video that couldn't be exported; exactly one MediaStore row describes the copy; and the last
 * broadcast asks the media scanner to scan that row's URI.
 */
package com.quataza.app.share;

import static com.quataza.app.share.ShareSupport.cloudVideo;
import static com.quataza.app.share.ShareSupport.idleUntil;
import static com.quataza.app.share.ShareSupport.recordedVideo;
import static com.quataza.app.testing.TestEnv.resolver;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.quataza.app.models.Video;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.VideoExporter;
import com.quataza.app.utils.VideoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** J30 export videos to the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Before
    public void logIn() {
        TestEnv.startServer();
        TestEnv.loginTestUser();
    }

    @Test
    public void exportCopiesToMoviesAndRegistersInTheGallery() throws Exception {
        Video local = recordedVideo();
        Video cloudOnly = cloudVideo(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // A plain Activity taken through its full setup serves as the screen passed to
        // startExport.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // Both videos go in by database id; the cloud-only one has no local file and is expected
        // to produce a message rather than a gallery entry.
        new VideoExporter().startExport(screen, new HashSet<>(Arrays.asList(local.getDatabaseId(), cloudOnly.getDatabaseId())));
        // The dialog is still showing when startExport returns, so the export work continues after
        // the call.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil("the export done", () -> !ShadowDialog.getLatestDialog().isShowing());

        // Expected name: the recording date's toString plus ".mp4", inside
        // VideoUtils.VIDEOS_SHARED_DIRECTORY.
        File exported = new File(VideoUtils.VIDEOS_SHARED_DIRECTORY, local.getRecordingDate().toString() + ".mp4");
        assertTrue(exported.getPath(), exported.getParent().endsWith("Movies" + File.separator + "Quataza"));
        assertArrayEquals(Files.readAllBytes(new File(local.getVideoFilePath()).toPath()), Files.readAllBytes(exported.toPath()));
        assertTrue(ShadowToast.showedToast("Video Exported to Gallery!"));
        assertTrue(ShadowToast.showedToast("Couldn't Share Video, might need to be downloaded before export"));

        long rowId;
        try (Cursor row = resolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A single row shows that the cloud-only video added nothing to the gallery.
            assertEquals("one gallery row, for the file that was exported", 1, row.getCount());
            row.moveToFirst();
            rowId = row.getLong(row.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            assertEquals(local.getRecordingDate().toString(), value(row, MediaStore.Video.Media.TITLE));
            assertEquals("Quataza", value(row, MediaStore.Video.Media.BOOKMARK));
            assertEquals("Sport", value(row, MediaStore.Video.Media.CATEGORY));
            assertEquals("video/mp4", value(row, MediaStore.Video.Media.MIME_TYPE));
            // Checked with startsWith, so anything after the folder name in the stored path is
            // accepted.
            assertTrue(value(row, MediaStore.Video.Media.RELATIVE_PATH).startsWith("Movies/Quataza"));
            assertTrue(value(row, MediaStore.Video.Media.DISPLAY_NAME).startsWith(local.getRecordingDate().toString()));
        }

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the latest broadcast is checked; its data must be the gallery row's URI built from
        // the id read above.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rowId), scan.getData());
    }

    /**
     * Reads a column as text by name; getColumnIndexOrThrow fails the test if the column is
     * missing.
     */
    private static String value(Cursor row, String column) {
        return row.getString(row.getColumnIndexOrThrow(column));
    }
}
