/*
 * Checks DownloadManager's queue. Six downloads of the same cloud clip are queued, only four run
 * at once, and cancelling acts differently on a waiting download and a running one. An Events
 * subscriber on the manager's Otto bus collects every DownloadEvent, so the test can see which
 * videos were dequeued, cancelled, started or completed. It is unregistered in a finally block
 * because the manager is shared. Once the downloads finish, the test checks each video's stored
 * bytes, leftover temp files and status, then polls the server for the recorded download activity.
 */
package com.quataza.app.share;

import static com.quataza.app.share.ShareSupport.cloudVideo;
import static com.quataza.app.share.ShareSupport.idleUntil;
import static com.quataza.app.testing.TestEnv.context;
import static com.quataza.app.testing.TestEnv.freeSpaceMb;
import static com.quataza.app.testing.TestEnv.reload;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quataza.app.activities.QuatazaActivity;
import com.quataza.app.downloads.DownloadEvent;
import com.quataza.app.downloads.DownloadManager;
import com.quataza.app.models.Video;
import com.quataza.app.testing.TestEnv;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J29 download cloud videos: at most four at once, cancel, the stored bytes, status and activity. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The foreground flag and the reported free space are static, so they are set before each
     * test.
     */
    @Before
    public void logIn() {
        TestEnv.startServer();
        TestEnv.loginTestUser();
        QuatazaActivity.isAppBackGrounded = false;
        freeSpaceMb(4000);
    }

    @Test
    public void downloadsRunFourAtOnceAndCanBeCancelled() throws Exception {
        // All six cloud videos carry the bytes of one generated clip, so every completed download
        // can be compared with clip.
        byte[] clip = Files.readAllBytes(TestEnv.makeVideo(new File(context().getCacheDir(), "cloud.mp4"), 10, 10, 64, 48).toPath());
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            videos.add(cloudVideo(clip));
        }
        Events events = new Events();
        DownloadManager downloads = DownloadManager.getSharedDownloadManager();
        downloads.getDownloadCallbackBus().register(events);
        try {
            for (Video video : videos) {
                downloads.downloadVideo(video.getVideoCloudInfo().getVideoUrl(), video.getVideoFilePath(), video.getDatabaseId());
            }
            // The sixth video is already DOWNLOADING once queued, even though it waits behind the
            // four running ones.
            assertEquals(Video.VideoStatus.DOWNLOADING, reload(videos.get(5)).getVideoStatus());
            // Four run; the fifth and sixth wait. A waiting one leaves the queue when cancelled,
            // a running one is stopped and its slot goes to the next in line.
            downloads.cancel(videos.get(5).getDatabaseId());
            // No idling happens before this check, so the DOWNLOAD_DE_QUEUED event for a waiting
            // download must already be there when cancel returns.
            assertTrue(events.seen(DownloadEvent.EventType.DOWNLOAD_DE_QUEUED, videos.get(5)));
            // Index 3 is among the first four queued, so it is running; cancelling it frees its
            // slot for index 4.
            downloads.cancel(videos.get(3).getDatabaseId());

            // Four completions are expected, for indices 0, 1, 2 and 4: index 3 was cancelled
            // while running and index 5 never started.
            idleUntil("the downloads done", () -> events.seen(DownloadEvent.EventType.DOWNLOAD_CANCELLED, videos.get(3))
                    && events.count(DownloadEvent.EventType.DOWNLOAD_COMPLETED) == 4);
        } finally {
            downloads.getDownloadCallbackBus().unregister(events);
        }

        // Each completed download must hold exactly the clip's bytes, leave no file with the
        // "temp" suffix and have its status reset to NONE.
        for (int i : new int[]{0, 1, 2, 4}) {
            Video video = reload(videos.get(i));
            assertArrayEquals(clip, Files.readAllBytes(new File(video.getVideoFilePath()).toPath()));
            assertFalse(new File(video.getVideoFilePath() + "temp").exists());
            assertEquals(Video.VideoStatus.NONE, video.getVideoStatus());
        }
        assertFalse(events.seen(DownloadEvent.EventType.DOWNLOAD_STARTED, videos.get(5)));
        assertFalse(new File(videos.get(5).getVideoFilePath()).exists());
        assertEquals(Video.VideoStatus.NONE, reload(videos.get(5)).getVideoStatus());
        assertEquals(Video.VideoStatus.NONE, reload(videos.get(3)).getVideoStatus());
        // Polled rather than asserted at once, since the activity reaches the server after the
        // download itself; the first video is enough to see it reported.
        idleUntil("the download activity on the server",
                () -> TestEnv.serverActivities(videos.get(0).getVideoId()).contains("VideoDownload"));
    }

    /** Records what the download manager reports. */
    public static class Events {
        /**
         * Copy-on-write, so events can be added on whatever thread the bus delivers them while the
         * test iterates in seen and count.
         */
        private final List<DownloadEvent> events = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onDownloadEvent(DownloadEvent event) {
            events.add(event);
        }

        /**
         * Matches the video by its database id, the same id each download was queued with.
         */
        boolean seen(DownloadEvent.EventType type, Video video) {
            for (DownloadEvent event : events) {
                if (event.getEventType() == type && event.getVideoDbId() == video.getDatabaseId()) {
                    return true;
                }
            }
            return false;
        }

        int count(DownloadEvent.EventType type) {
            int count = 0;
            for (DownloadEvent event : events) {
                if (event.getEventType() == type) {
                    count++;
                }
            }
            return count;
        }
    }
}
