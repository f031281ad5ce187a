/*
 * Checks that deleting a cloud video takes three separate steps: removing its files from disk,
 * deleting its database row for the logged-in person, then asking the server through
 * VideosDeletionManager to drop it from the account. The server call answers through a
 * ResponseHandler callback, so the test stores the result in an AtomicReference and runs the main
 * looper until it is set. Only then does it check the row, the folder and the server copy.
 */
package com.quataza.app.share;

import static com.quataza.app.share.ShareSupport.cloudVideo;
import static com.quataza.app.share.ShareSupport.idleUntil;
import static com.quataza.app.testing.TestEnv.reload;
import static com.quataza.app.testing.TestEnv.resolver;
import static com.quataza.app.testing.TestEnv.serverVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.network.ResponseHandler;
import com.quataza.app.network.VideosDeletionManager;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.LoginUtils;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** J41 delete a video: its row and files go, and the server forgets it. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    /**
     * Starts the test server and logs in before each test; cloudVideo needs the logged-in account
     * to register the video on the server.
     */
    @Before
    public void logIn() {
        TestEnv.startServer();
        TestEnv.loginTestUser();
    }

    @Test
    public void deletingRemovesRowFilesAndTheServerCopy() throws Exception {
        // cloudVideo only puts these bytes in the object store and registers them, so makeVideo
        // writes a real local file to give the delete something on disk to remove.
        Video video = cloudVideo(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        TestEnv.makeVideo(new File(video.getVideoFilePath()), 5, 10, 64, 48);
        File folder = new File(video.getDirectory());
        // The server must know the video first, so the null check at the end shows that the delete
        // call removed it.
        assertNotNull(serverVideo(video.getVideoId()));

        video.deleteVideoFiles();
        assertTrue(VideoDAO.deleteVideoById(resolver(), video.getDatabaseId(), LoginUtils.getLoggedInPersonDBId()));
        // Stays null until the callback runs, which lets the wait tell "no answer yet" apart from
        // a false answer.
        AtomicReference<Boolean> deleted = new AtomicReference<>();
        new VideosDeletionManager().deleteVideoFromAccount(video.getVideoId(), new ResponseHandler() {
            @Override
            public void callEnded(boolean success, JSONObject data, int statusCode) {
                deleted.set(success);
            }
        });
        idleUntil("the server's answer", () -> deleted.get() != null);

        assertTrue(deleted.get());
        assertNull(reload(video));
        assertEquals(0, VideoDAO.getAllVideos(resolver()).size());
        // The whole video directory must be gone, not only the video file.
        assertFalse(folder.exists());
        assertNull("the server no longer shows it", serverVideo(video.getVideoId()));
    }
}
