package com.quataza.app.share;

import static com.quataza.app.testing.TestEnv.putObject;
import static com.quataza.app.testing.TestEnv.resolver;
import static com.quataza.app.testing.TestEnv.rest;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.elritec.quataza.upload.models.VideoCreatePayLoad;
import com.elritec.quataza.upload.requests.VideoShareRequest;
import com.google.gson.JsonObject;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoCloudInfo;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.HttpHelper;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.LoginUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

/** Shared steps of the share, transfer, export and delete tests. */
final class ShareSupport {

    private ShareSupport() {
    }

    /** Runs the main looper until the condition holds (other threads post their results to it). */
    static void idleUntil(String what, Callable<Boolean> condition) {
        TestEnv.idleUntil(what, 60000, condition);
    }

    /**
     * The services the app started, each run as the system runs one: created and handed its start
     * intent (an IntentService works it on its own thread).
     */
    static int runStartedServices() {
        int started = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(type, intent).create().startCommand(0, ++started);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return started;
    }

    /** A recorded video of the logged-in person: its row, original.mp4 (a real small mp4) and thumb.jpg. */
    static Video recordedVideo() {
        Video video = Video.createVideoForRecording();
        video.stageDirectory();
        TestEnv.makeVideo(new File(video.getVideoFilePath()), 10, 10, 64, 48);
        TestEnv.thumbnail(video);
        VideoDAO.persistToDatabase(resolver(), video);
        return video;
    }

    /**
     * A video of the logged-in person that is on the cloud only: its bytes in the object store,
     * registered on the server as an upload registers it, and its row with the cloud URLs.
     */
    static Video cloudVideo(byte[] bytes) {
        Video video = Video.createVideoForRecording();
        String guId = video.getVideoId();
        putObject("androidincoming", guId + ".mp4", bytes);
        JsonObject created = rest("POST", BaseRestClient.getAuthToken(), "{\"account_id\":\"" + LoginUtils.getLoggedInAccountId()
                + "\",\"videos\":[{\"guId\":\"" + guId + "\",\"filename\":\"" + guId + ".mp4\",\"bucket\":\"androidincoming\"}]}");
        JsonObject extras = created.getAsJsonArray("videos").get(0).getAsJsonObject().getAsJsonObject("response_extras");
        VideoCloudInfo cloud = new VideoCloudInfo();
        cloud.videoUrl = extras.get("videoUrl").getAsString();
        cloud.previewVideoUrl = extras.get("previewVideoUrl").getAsString();
        cloud.shareUrl = extras.get("shareUrl").getAsString();
        video.setVideoCloudInfo(cloud);
        VideoDAO.persistToDatabase(resolver(), video);
        return video;
    }

    /** The upload part of a share request, filled as the share screen fills it. */
    static VideoShareRequest uploadRequest(Video video) {
        VideoShareRequest request = new VideoShareRequest();
        request.accountId = LoginUtils.getLoggedInAccountId();
        VideoCreatePayLoad upload = request.newVideoUpload();
        upload.playerGuid = HttpHelper.getNonNullParam(video.getTaggedPerson().getGuId());
        upload.playerName = HttpHelper.getNonNullParam(video.getTaggedPerson().getName());
        upload.playerEmailId = HttpHelper.getNonNullParam(video.getTaggedPerson().getEmailId());
        upload.videoId = video.getDatabaseId();
        upload.videoGuId = video.getVideoId();
        upload.videoName = video.getVideoTag().getTag();
        upload.sport = video.getVideoTag().getSubTag();
        upload.videoRecordingDateString = VideosSyncManager.convertToAbsoluteDateParam(video.getRecordingDate());
        upload.isPublic = true;
        upload.videoDirectoryPath = video.getDirectory();
        return request;
    }

    static byte[] get(String url) {
        try {
            HttpResponse<byte[]> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(url, 200, response.statusCode());
            return response.body();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
