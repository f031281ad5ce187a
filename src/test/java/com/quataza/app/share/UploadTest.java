/*
 * Checks UploadEngine together with NetworkService: a full upload of a recorded video and its
 * thumbnail, cancelling while bytes are being sent, cancelling before the service handled the
 * upload, a registration the server refuses, and pause then resume. To act mid-transfer whatever
 * the machine's speed, HeldLink sits between the service's object store client and the test
 * server; it passes the first 256 KiB of each request and holds the rest, and bulkUp makes the
 * video far larger than that. startServiceThrough points the service's TransferManager at the link
 * before handing it its start intent, and bytesOnTheirWay waits until the transfer counts sent
 * bytes. dropHeldUntil then closes held connections until the app's stop takes effect. An Events
 * subscriber on the engine's bus records event types in order for the final checks.
 */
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
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.elritec.quataza.upload.UploadEngine;
import com.elritec.quataza.upload.models.TransferModel;
import com.elritec.quataza.upload.models.UploadEvent;
import com.elritec.quataza.upload.network.NetworkService;
import com.elritec.quataza.upload.requests.VideoShareRequest;
import com.google.gson.JsonObject;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.models.Video;
import com.quataza.app.network.VideoShareManager;
import com.quataza.app.testing.TestEnv;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** J27 upload a video through UploadEngine; J28 cancel, pause and resume it. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * recordedVideo and uploadRequest both use the person logged in here.
     */
    @Before
    public void logIn() {
        TestEnv.startServer();
        TestEnv.loginTestUser();
    }

    @Test
    public void uploadStoresBothFilesAndRegistersTheVideo() throws Exception {
        Video video = recordedVideo();

        // uploadVideo only starts NetworkService; runStartedServices runs it, and exactly one
        // start must be pending.
        UploadEngine.getSharedUploadEngine().uploadVideo(context(), uploadRequest(video));
        assertEquals(1, runStartedServices());

        // Waits for both the cloud info and the status reset to NONE, which together show that the
        // upload was registered.
        idleUntil("the upload registered", () -> reload(video).isOnCloud()
                && reload(video).getVideoStatus() == Video.VideoStatus.NONE);

        Video stored = reload(video);
        // Both stored objects are fetched over HTTP and compared with the local files.
        assertArrayEquals(Files.readAllBytes(new File(video.getVideoFilePath()).toPath()),
                get(stored.getVideoCloudInfo().getVideoUrl()));
        assertArrayEquals(Files.readAllBytes(video.getThumbnailFile().toPath()),
                get(stored.getVideoCloudInfo().getThumbnailUrl()));
        // getListenerForId returns null once the engine has released the upload.
        assertNull("the engine let the upload go", UploadEngine.getListenerForId(video.getDatabaseId()));
        JsonObject onServer = serverVideo(video.getVideoId());
        assertNotNull("the create call reached the server", onServer);
        assertEquals(stored.getVideoCloudInfo().getVideoUrl(),
                onServer.getAsJsonObject("videoCloudInfo").get("videoUrl").getAsString());
        // The object key is the video's guId plus ".mp4" in the androidincoming bucket, the same
        // layout cloudVideo writes.
        assertTrue(stored.getVideoCloudInfo().getVideoUrl().endsWith("/androidincoming/" + video.getVideoId() + ".mp4"));
    }

    @Test
    public void aCancelledUploadStopsAndLeavesTheVideoLocal() throws Exception {
        cancelWhileSending(recordedVideo());
    }

    @Test
    public void aCancelledUploadOfAVideoWithoutAThumbnailStops() throws Exception {
        Video video = recordedVideo();
        // Without the thumbnail, the cancel path runs for an upload of the video file only.
        assertTrue(video.getThumbnailFile().delete());
        cancelWhileSending(video);
    }

    /**
     * Shared by both mid-transfer cancel tests: starts the upload through a held link, confirms
     * bytes are moving, then cancels and checks the end state.
     */
    private static void cancelWhileSending(Video video) throws Exception {
        // Appends 48 MiB, far beyond the 256 KiB the link passes, so the upload can't finish while
        // held.
        bulkUp(new File(video.getVideoFilePath()), 48);
        VideoShareRequest request = uploadRequest(video);
        // Caches the request the way the share screen does, so the test can check it is dropped on
        // cancel.
        VideoShareManager.getSharedManager().cacheShareReq(request, video.getDatabaseId());
        File cachedShare = new File(video.getDirectory(), "video.share");
        assertTrue(cachedShare.exists());
        Events events = new Events();
        UploadEngine engine = UploadEngine.getSharedUploadEngine();
        engine.getUploadCallbackBus().register(events);
        // Closing the link in try-with-resources releases held sockets and stops the acceptor even
        // when an assertion fails.
        try (HeldLink link = new HeldLink()) {
            engine.uploadVideo(context(), request);
            // The first object store request goes through the link and is held after its first
            // bytes.
            startServiceThrough(link);
            bytesOnTheirWay(video);
            // While the transfer is held, the row shows UPLOADING.
            assertEquals(Video.VideoStatus.UPLOADING, reload(video).getVideoStatus());

            // cancel starts NetworkService again; handleStartedService runs that start through the
            // link and waits until the worker thread has handled it.
            engine.cancel(video.getDatabaseId());
            handleStartedService(link);
            // Dropping held sockets lets the stopped transfer give up, so the engine can post
            // UPLOAD_CANCELLED.
            link.dropHeldUntil("the cancel reported", () -> events.types().contains(UploadEvent.EventType.UPLOAD_CANCELLED));
        } finally {
            engine.getUploadCallbackBus().unregister(events);
        }
        assertCancelled(video, events, cachedShare);
    }

    /**
     * Reaches the same end state as a mid-transfer cancel, checked by the same assertCancelled.
     */
    @Test
    public void anUploadCancelledBeforeItsTransferIsMadeEndsCancelled() throws Exception {
        Video video = recordedVideo();
        VideoShareRequest request = uploadRequest(video);
        VideoShareManager.getSharedManager().cacheShareReq(request, video.getDatabaseId());
        Events events = new Events();
        UploadEngine engine = UploadEngine.getSharedUploadEngine();
        engine.getUploadCallbackBus().register(events);
        try {
            engine.uploadVideo(context(), request);
            // Still queued: NetworkService has not handled the upload's intent
            engine.cancel(video.getDatabaseId());
            // The one pending start is an upload intent whose transfer was cancelled before it was
            // made.
            assertEquals(1, runStartedServices());
            idleUntil("the cancel reported", () -> events.types().contains(UploadEvent.EventType.UPLOAD_CANCELLED));
        } finally {
            engine.getUploadCallbackBus().unregister(events);
        }
        assertCancelled(video, events, new File(video.getDirectory(), "video.share"));
    }

    /**
     * The end state expected after any cancel: no completion event, status back to NONE, not on
     * the cloud, no entry in the active upload map or among the engine's listeners, the cached
     * request removed, and nothing registered on the server.
     */
    private static void assertCancelled(Video video, Events events, File cachedShare) {
        assertFalse(events.types().contains(UploadEvent.EventType.UPLOAD_COMPLETED));
        assertEquals(Video.VideoStatus.NONE, reload(video).getVideoStatus());
        assertFalse(reload(video).isOnCloud());
        assertNull(QuatazaApplication.getBackgroundVideoEventHandler().getActiveUploadMap().get(video.getDatabaseId()));
        assertNull("the engine let the upload go", UploadEngine.getListenerForId(video.getDatabaseId()));
        assertFalse("the cached share request is dropped", cachedShare.exists());
        assertNull("the server never registered it", serverVideo(video.getVideoId()));
    }

    @Test
    public void anUploadTheServerRefusesLeavesTheVideoLocal() throws Exception {
        Video video = recordedVideo();
        // another account already registered a video under this guId
        JSONObject other = TestEnv.signIn("Ann Coach", "ann" + System.nanoTime() + "@example.com");
        // Bytes are put under the same object key and registered by the other account, so the
        // registration this upload makes is refused.
        TestEnv.putObject("androidincoming", video.getVideoId() + ".mp4", new byte[]{0, 0, 0, 24});
        TestEnv.rest("POST", other.optString("auth_token"), "{\"account_id\":\"" + other.optString("accountId")
                + "\",\"videos\":[{\"guId\":\"" + video.getVideoId() + "\",\"bucket\":\"androidincoming\",\"filename\":\""
                + video.getVideoId() + ".mp4\"}]}");

        UploadEngine.getSharedUploadEngine().uploadVideo(context(), uploadRequest(video));
        // The status is already UPLOADING when uploadVideo returns, before the service runs.
        assertEquals(Video.VideoStatus.UPLOADING, reload(video).getVideoStatus());
        assertEquals(1, runStartedServices());
        // The end is detected as the video leaving the active upload map; after that, the video
        // must still be local only.
        idleUntil("the upload ended", () -> QuatazaApplication.getBackgroundVideoEventHandler()
                .getActiveUploadMap().get(video.getDatabaseId()) == null);
        assertEquals(Video.VideoStatus.NONE, reload(video).getVideoStatus());
        assertFalse(reload(video).isOnCloud());
    }

    @Test
    public void pauseStopsTheTransferAndResumeStartsItOverToTheEnd() throws Exception {
        Video video = recordedVideo();
        // The file is made far larger than the link passes, so pause lands while bytes are still
        // being sent.
        bulkUp(new File(video.getVideoFilePath()), 48);
        Events events = new Events();
        UploadEngine engine = UploadEngine.getSharedUploadEngine();
        engine.getUploadCallbackBus().register(events);
        try (HeldLink link = new HeldLink()) {
            engine.uploadVideo(context(), uploadRequest(video));
            startServiceThrough(link);
            TransferModel transfer = bytesOnTheirWay(video);

            // pause also starts NetworkService, and that start runs through the link so the stop
            // reaches the held transfer.
            engine.pause(context(), transfer);
            handleStartedService(link);
            // Waits for both the model's PAUSED status and the underlying transfer being done
            // before resuming.
            link.dropHeldUntil("the transfer stopped", () -> transfer.getStatus() == TransferModel.Status.PAUSED
                    && transfer.getTransfer().isDone());
            // Opening the link drops whatever is still held and passes later connections whole, so
            // the resumed upload can finish.
            link.open();

            // The start that resume makes is run by runStartedServices, which does not set the
            // link's endpoint.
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
        // The whole file, including the appended 48 MiB, must reach the store intact after the
        // restart.
        assertArrayEquals(Files.readAllBytes(new File(video.getVideoFilePath()).toPath()),
                get(reload(video).getVideoCloudInfo().getVideoUrl()));
        assertNotNull(serverVideo(video.getVideoId()));
    }

    /**
     * Waits until the upload's transfer is sending (as the transfer itself counts its bytes: the
     * progress shown on the tile comes later, when much of the file may be sent) and answers it.
     */
    private static TransferModel bytesOnTheirWay(Video video) {
        // A running upload's listener is an ActiveUpload, which holds the id of its TransferModel.
        UploadEngine.ActiveUpload upload = (UploadEngine.ActiveUpload) UploadEngine.getListenerForId(video.getDatabaseId());
        idleUntil("bytes on their way", () -> {
            TransferModel transfer = TransferModel.getTransferModel(upload.getTransferModelId());
            // The model and its transfer may not exist yet, so both are null-checked before
            // progress is read.
            return transfer != null && transfer.getTransfer() != null
                    && transfer.getTransfer().getProgress().getBytesTransferred() > 0;
        });
        return TransferModel.getTransferModel(upload.getTransferModelId());
    }

    /** Makes the file bigger than what the link passes and the sockets hold. */
    private static void bulkUp(File file, int megabytes) throws Exception {
        // One 1 MiB block from a fixed seed, appended megabytes times, so the content is the same
        // on every run.
        byte[] block = new byte[1024 * 1024];
        new Random(7).nextBytes(block);
        // Opened in append mode, so the real video stays at the start of the file.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            for (int i = 0; i < megabytes; i++) {
                out.write(block);
            }
        }
    }

    /**
     * Runs the one service the app started, with its object store calls going through the link, and
     * answers it (an upload's start works on the service's worker thread until the upload ends).
     */
    private static ServiceController<NetworkService> startServiceThrough(HeldLink link) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<NetworkService> service = Robolectric.buildService(NetworkService.class, intent).create();
        // mTransferManager is private in NetworkService; its S3 client is redirected to the link
        // before startCommand, so the very first request goes through it.
        TransferManager transfers = ReflectionHelpers.getField(service.get(), "mTransferManager");
        transfers.getAmazonS3Client().setEndpoint(link.endpoint());
        service.startCommand(0, 1);
        // No second start may be pending, since exactly one was expected.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        return service;
    }

    /** Runs the one service the app started and waits until its worker thread has handled the intent. */
    private static void handleStartedService(HeldLink link) {
        // mServiceLooper belongs to the service's worker thread; idling it returns once that
        // thread has handled the intent.
        shadowOf(ReflectionHelpers.<Looper>getField(startServiceThrough(link).get(), "mServiceLooper")).idle();
    }

    /**
     * Stands between the upload and the object store: it passes the first bytes of each request,
     * then holds the rest until opened, so the upload is still sending when the test acts on it,
     * however fast the machine, and can't end before.
     */
    private static final class HeldLink implements Closeable {
        /**
         * How much of each held request reaches the server before the rest is withheld: 256 × 1024
         * = 262144 bytes.
         */
        private static final long PASSED = 256 * 1024;
        /**
         * Port 0 takes any free port; the listener is bound to loopback only, with a backlog of
         * 50.
         */
        private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Both ends of each held connection are kept, so dropHeld can close them from the test
         * thread.
         */
        private final List<Socket> held = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the acceptor thread reads it for each connection while the test thread
         * sets it.
         */
        private volatile boolean open;

        HeldLink() throws IOException {
            // Each accepted connection opens its own upstream socket to the test server's root
            // host and port.
            URI server = URI.create(TestEnv.serverRoot());
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = listener.accept();
                        Socket upstream = new Socket(server.getHost(), server.getPort());
                        // Holding is decided when a connection is accepted, so opening the link
                        // later doesn't release one already held; dropHeld closes those instead.
                        boolean hold = !open;
                        if (hold) {
                            held.add(client);
                            held.add(upstream);
                        }
                        // Responses always pass whole; only the request direction is capped.
                        pump(upstream, client, Long.MAX_VALUE);
                        // For a held connection, the request pump stops after 262144 bytes and
                        // stops reading, so the sender fills the socket buffers and blocks.
                        pump(client, upstream, hold ? PASSED : Long.MAX_VALUE);
                    }
                } catch (IOException closed) {
                    // the link is closed
                }
            }, "held-link");
            // Daemon, so a link left running doesn't keep the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();
        }

        String endpoint() {
            return "http://127.0.0.1:" + listener.getLocalPort();
        }

        /**
         * Drops the held connections, and any the upload makes again, until the condition holds:
         * the upload, stopped by the app, gives up.
         */
        void dropHeldUntil(String what, Callable<Boolean> condition) {
            // Each round drops held sockets, idles the main looper and sleeps 20 ms before
            // checking the condition again, for up to 60 s.
            TestEnv.idleUntil(what, 60000, () -> {
                dropHeld();
                TestEnv.idle();
                TestEnv.sleep(20);
            }, condition);
        }

        /** Drops the held connections and passes later ones whole. */
        void open() {
            // Set before dropping, so a reconnect accepted in the meantime is passed whole.
            open = true;
            dropHeld();
        }

        private void dropHeld() {
            // The copy-on-write list lets sockets be removed during iteration, which runs over a
            // snapshot.
            for (Socket socket : held) {
                closeQuietly(socket);
                held.remove(socket);
            }
        }

        @Override
        public void close() {
            // Opening first releases held sockets; closing the listener then makes accept throw,
            // which ends the acceptor.
            open();
            closeQuietly(listener);
        }

        /** Copies up to {@code limit} bytes from one socket to the other, then stops reading. */
        private static void pump(Socket from, Socket to, long limit) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[16 * 1024];
                long copied = 0;
                try {
                    int read;
                    // Each read asks for at most what remains under limit, so no more than limit
                    // bytes are ever copied.
                    while (copied < limit && (read = from.getInputStream().read(buffer, 0, (int) Math.min(buffer.length, limit - copied))) >= 0) {
                        to.getOutputStream().write(buffer, 0, read);
                        copied += read;
                    }
                    // End of stream before the limit closes the other side to pass the end on; at
                    // the limit the pump stops silently and leaves both sockets open, so the peer
                    // blocks.
                    if (copied < limit) {
                        closeQuietly(to);
                    }
                } catch (IOException e) {
                    // A failure on either side closes both sockets.
                    closeQuietly(from);
                    closeQuietly(to);
                }
            }, "held-link-pump");
            thread.setDaemon(true);
            thread.start();
        }

        private static void closeQuietly(Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    /** Records what the upload engine reports. */
    public static class Events {
        /**
         * Copy-on-write, so events can be added while the test reads the list.
         */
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
