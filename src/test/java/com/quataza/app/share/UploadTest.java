package com.quataza.app.share;

import static com.quataza.app.share.ShareSupport.get;
import static com.quataza.app.share.ShareSupport.idleUntil;
import static com.quataza.app.share.ShareSupport.recordedVideo;
import static com.quataza.app.share.ShareSupport.runStartedServices;
import static com.quataza.app.share.ShareSupport.uploadRequest;
import static com.quataza.app.testing.TestEnv.context;
import static com.quataza.app.testing.TestEnv.reload;
import static com.quataza.app.testing.TestEnv.serverVideo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elritec.quataza.upload.UploadEngine;
import com.elritec.quataza.upload.models.TransferModel;
import com.elritec.quataza.upload.models.UploadEvent;
import com.elritec.quataza.upload.requests.VideoShareRequest;
import com.google.gson.JsonObject;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.models.Video;
import com.quataza.app.network.VideoShareManager;
import com.quataza.app.testing.TestEnv;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/** J27 upload a video through UploadEngine; J28 cancel, pause and resume it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Before
    public void logIn() {
        TestEnv.startServer();
        TestEnv.loginTestUser();
    }

    @Test
    public void uploadStoresBothFilesAndRegistersTheVideo() throws Exception {
        Video video = recordedVideo();

        UploadEngine.getSharedUploadEngine().uploadVideo(context(), uploadRequest(video));
        assertEquals(1, runStartedServices());

        idleUntil("the upload registered", () -> reload(video).isOnCloud()
                && reload(video).getVideoStatus() == Video.VideoStatus.NONE);

        Video stored = reload(video);
        assertArrayEquals(Files.readAllBytes(new File(video.getVideoFilePath()).toPath()),
                get(stored.getVideoCloudInfo().getVideoUrl()));
        assertArrayEquals(Files.readAllBytes(video.getThumbnailFile().toPath()),
                get(stored.getVideoCloudInfo().getThumbnailUrl()));
        JsonObject onServer = serverVideo(video.getVideoId());
        assertNotNull("the create call reached the server", onServer);
        assertEquals(stored.getVideoCloudInfo().getVideoUrl(),
                onServer.getAsJsonObject("videoCloudInfo").get("videoUrl").getAsString());
        assertTrue(stored.getVideoCloudInfo().getVideoUrl().endsWith("/androidincoming/" + video.getVideoId() + ".mp4"));
    }

    @Test
    public void aCancelledUploadStopsAndLeavesTheVideoLocal() throws Exception {
        Video video = recordedVideo();
        bulkUp(new File(video.getVideoFilePath()), 48);
        VideoShareRequest request = uploadRequest(video);
        VideoShareManager.getSharedManger().cacheShareReq(request, video.getDatabaseId());
        File cachedShare = new File(video.getDirectory(), "video.share");
        assertTrue(cachedShare.exists());
        Events events = new Events();
        UploadEngine engine = UploadEngine.getSharedUploadEngine();
        engine.getUploadCallbackBus().register(events);
        try {
            engine.uploadVideo(context(), request);
            runStartedServices();
            bytesOnTheirWay(video);
            assertEquals(Video.VideoStatus.UPLOADING, reload(video).getVideoStatus());

            engine.cancel(video.getDatabaseId());
            assertEquals(1, runStartedServices());
            idleUntil("the cancel reported", () -> events.types().contains(UploadEvent.EventType.UPLOAD_CANCELLED));
        } finally {
            engine.getUploadCallbackBus().unregister(events);
        }
        assertCancelled(video, events, cachedShare);
    }

    @Test
    public void anUploadCancelledBeforeItsTransferIsMadeEndsCancelled() throws Exception {
        Video video = recordedVideo();
        VideoShareRequest request = uploadRequest(video);
        VideoShareManager.getSharedManger().cacheShareReq(request, video.getDatabaseId());
        Events events = new Events();
        UploadEngine engine = UploadEngine.getSharedUploadEngine();
        engine.getUploadCallbackBus().register(events);
        try {
            engine.uploadVideo(context(), request);
            // Still queued: NetworkService has not handled the upload's intent
            engine.cancel(video.getDatabaseId());
            assertEquals(1, runStartedServices());
            idleUntil("the cancel reported", () -> events.types().contains(UploadEvent.EventType.UPLOAD_CANCELLED));
        } finally {
            engine.getUploadCallbackBus().unregister(events);
        }
        assertCancelled(video, events, new File(video.getDirectory(), "video.share"));
    }

    private static void assertCancelled(Video video, Events events, File cachedShare) {
        assertFalse(events.types().contains(UploadEvent.EventType.UPLOAD_COMPLETED));
        assertEquals(Video.VideoStatus.NONE, reload(video).getVideoStatus());
        assertFalse(reload(video).isOnCloud());
        assertNull(QuatazaApplication.getBackgroundVideoEventHandler().getActiveUploadMap().get(video.getDatabaseId()));
        assertFalse("the cached share request is dropped", cachedShare.exists());
        assertNull("the server never registered it", serverVideo(video.getVideoId()));
    }

    @Test
    public void pauseStopsTheTransferAndResumeStartsItOverToTheEnd() throws Exception {
        Video video = recordedVideo();
        bulkUp(new File(video.getVideoFilePath()), 48);
        Events events = new Events();
        UploadEngine engine = UploadEngine.getSharedUploadEngine();
        engine.getUploadCallbackBus().register(events);
        try {
            engine.uploadVideo(context(), uploadRequest(video));
            runStartedServices();
            TransferModel transfer = bytesOnTheirWay(video);

            engine.pause(context(), transfer);
            assertEquals(1, runStartedServices());
            idleUntil("the transfer stopped", () -> transfer.getStatus() == TransferModel.Status.PAUSED
                    && transfer.getTransfer().isDone());

            engine.resume(context(), transfer);
            assertEquals(1, runStartedServices());
            idleUntil("the upload registered", () -> reload(video).isOnCloud()
                    && reload(video).getVideoStatus() == Video.VideoStatus.NONE && transfer.getTransfer().isDone());
        } finally {
            engine.getUploadCallbackBus().unregister(events);
        }
        // Registered once, as the last thing the upload reports, and the pause was no failure
        assertEquals(events.types().size() - 1, events.types().indexOf(UploadEvent.EventType.UPLOAD_COMPLETED));
        assertFalse(events.types().contains(UploadEvent.EventType.UPLOAD_FAILED));
        assertArrayEquals(Files.readAllBytes(new File(video.getVideoFilePath()).toPath()),
                get(reload(video).getVideoCloudInfo().getVideoUrl()));
        assertNotNull(serverVideo(video.getVideoId()));
    }

    /**
     * Waits until the upload's transfer is sending (as the transfer itself counts its bytes: the
     * progress shown on the tile comes later, when much of the file may be sent) and answers it.
     */
    private static TransferModel bytesOnTheirWay(Video video) {
        UploadEngine.ActiveUpload upload = (UploadEngine.ActiveUpload) UploadEngine.getListenerForId(video.getDatabaseId());
        idleUntil("bytes on their way", () -> {
            TransferModel transfer = TransferModel.getTransferModel(upload.getTransferModelId());
            return transfer != null && transfer.getTransfer() != null
                    && transfer.getTransfer().getProgress().getBytesTransferred() > 0;
        });
        return TransferModel.getTransferModel(upload.getTransferModelId());
    }

    /** Makes the file big enough for an upload that is still running when the user acts. */
    private static void bulkUp(File file, int megabytes) throws Exception {
        byte[] block = new byte[1024 * 1024];
        new Random(7).nextBytes(block);
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            for (int i = 0; i < megabytes; i++) {
                out.write(block);
            }
        }
    }

    /** Records what the upload engine reports. */
    public static class Events {
        private final List<UploadEvent.EventType> types = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onUploadEvent(UploadEvent event) {
            types.add(event.getEventType());
        }

        List<UploadEvent.EventType> types() {
            return types;
        }
    }
}
