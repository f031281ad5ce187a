/*
 * Checks the videos sync against a live test server. Each test seeds that server by storing movie
 * and thumbnail objects with putObject and posting video entries through rest. It then triggers a
 * sync, either by pulling down the Videos grid or by calling VideosSyncManager directly. Because
 * the main looper is paused, results appear only while idleUntil runs it until the database or the
 * grid matches the server. Before each test, setUp clears the manager's shared instance. Any test
 * that changes server data sleeps past the current second before syncing again. The last test
 * calls VideoDeserializer alone, without the network.
 */
package com.quataza.app.library;

import static com.quataza.app.library.LibrarySupport.grid;
import static com.quataza.app.library.LibrarySupport.idleUntil;
import static com.quataza.app.library.LibrarySupport.pullDown;
import static com.quataza.app.testing.TestEnv.count;
import static com.quataza.app.testing.TestEnv.launch;
import static com.quataza.app.testing.TestEnv.putObject;
import static com.quataza.app.testing.TestEnv.resolver;
import static com.quataza.app.testing.TestEnv.rest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoTag;
import com.quataza.app.models.deserializer.VideoDeserializer;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.VideoSyncEvent;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** J31 the timeline sync from the Videos screen's pull-to-refresh; J32 one video fetched by guId. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TimelineSyncTest {

    /**
     * Uploaded as the .mp4 object of every seeded server video; none of these tests reads it back.
     */
    private static final byte[] MOVIE = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
    /** A small real JPEG, as the upload sends beside the movie. */
    private static final byte[] THUMBNAIL = TestEnv.jpeg();

    @Before
    public void setUp() {
        // a sync another test left running must not block this one
        VideosSyncManager.clearInstance();
    }

    /**
     * Videos recorded and uploaded under the account the token names, tagged with an athlete; the
     * first without a thumbnail.
     */
    private static List<String> serverVideos(String prefix, int count, String technique, String sport) {
        List<String> guIds = new ArrayList<>();
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // The nanoTime suffix keeps guIds distinct across tests and runs against the same
            // server: prefix "timeline" and i = 3 give "timeline_3_" followed by the current
            // nanos.
            String guId = prefix + "_" + i + "_" + System.nanoTime();
            putObject("sync-test", guId + ".mp4", MOVIE);
            // Index 0 skips the thumbnail, and only later entries are preceded by a comma, so the
            // entries join into a valid JSON array: count 2 gives "{…},{…}" with no leading comma.
            if (i > 0) {
                putObject("sync-test", guId + ".jpg", THUMBNAIL);
                entries.append(',');
            }
            entries.append("{\"guId\":\"").append(guId).append("\",\"bucket\":\"sync-test\",\"filename\":\"")
                    .append(guId).append(".mp4\",\"video_name\":\"").append(technique).append("\",\"sport\":\"")
                    .append(sport).append("\",\"player_guId\":\"email:pat@example.com\",\"player_name\":\"Pat Doe\","
                    + "\"player_email_id\":\"pat@example.com\"}");
            guIds.add(guId);
        }
        // All entries go in one POST. A status other than "ok" fails the test here, before any
        // sync runs. The list is returned in upload order, so get(0) is always the entry without a
        // thumbnail.
        JsonObject answer = rest("POST", "{\"videos\":[" + entries + "]}");
        assertEquals("ok", answer.get("status").getAsString());
        return guIds;
    }

    private static void waitPastThisSecond() {
        // the sync windows are sent with whole seconds
        try {
            // 1100 ms rather than 1000 gives a margin so the clock surely crosses into a new whole
            // second.
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it; the wait then ends early.
            Thread.currentThread().interrupt();
        }
    }

    // J31: a pull on the Videos grid runs the timeline sync: all pages of videos are stored with
    // their owner, athlete, technique and comments and shown; a video deleted on the server is
    // removed at the next sync.
    @Test
    public void pullToRefreshSyncsTheTimeline() {
        // Logging in first sets the token, so the 21 videos below are uploaded under this account.
        Person me = TestEnv.loginTestUser();
        // 21 videos, which the wait below expects to arrive as two pages.
        List<String> guIds = serverVideos("timeline", 21, "Serve", "Tennis");
        // The comment is attached to the first video and owned by the logged-in person; it is
        // checked after the sync through first.getComments().
        JsonObject commented = rest("POST", "{\"activities\":[{\"guId\":\"Comment_t_" + System.nanoTime()
                + "\",\"activityType\":\"Comment\",\"owner\":\"" + me.getGuId() + "\",\"parentObject\":\""
                + guIds.get(0) + "\",\"parentObjectType\":\"UBVideo\",\"comment\":\"Great serve\"}]}");
        assertEquals("ok", commented.get("status").getAsString());
        waitPastThisSecond();

        ActivityController<CentralActivity> controller = launch();
        CentralActivity activity = controller.get();
        // Nothing has synced yet, so the freshly launched grid starts empty.
        assertEquals(0, grid(activity).getAdapter().getCount());
        PullToRefreshLayout ptr = activity.findViewById(R.id.ptr_layout);
        // each pull's sync ends, then its removal of videos deleted on the server: the grid is told of both
        AtomicInteger ends = new AtomicInteger();
        // The anonymous subscriber counts only completion events. It is registered before the
        // first pull so that no completion is missed, and unregistered once the counts are
        // checked.
        Object ended = new Object() {
            @Subscribe
            public void videoSyncEvent(VideoSyncEvent event) {
                if (event.eventType == VideoSyncEvent.VideoSyncEventType.VIDEO_SYNC_COMPLETED_EVENT) {
                    ends.incrementAndGet();
                }
            }
        };
        VideosSyncManager.getVideoSyncBus().register(ended);

        pullDown(ptr);
        // The pull must put the layout into its refreshing state at once, before the looper runs.
        assertTrue(ptr.isRefreshing());
        idleUntil("both pages shown", () -> grid(activity).getAdapter().getCount() == 21 && !ptr.isRefreshing());

        // Each synced video must be mapped to this person's database id.
        assertEquals(21, count("SELECT COUNT(*) FROM videos v JOIN videos_person_map m ON m.video_id = v._id"
                + " WHERE m.video_account_id = ?", String.valueOf(me.getDatabaseId())));
        // Each synced video must name this account as its owner and the tagged person as its
        // athlete.
        assertEquals(21, count("SELECT COUNT(*) FROM videos v JOIN videos_person_map m ON m.video_id = v._id"
                + " JOIN people o ON o._id = m.video_owner_id JOIN people a ON a._id = m.video_athlete_id"
                + " WHERE o.account_id = ? AND a.g_id = 'email:pat@example.com'", me.getAccountId()));
        // The technique is stored as the tag name and the sport as its sub tag, on all 21 videos.
        assertEquals(21, count("SELECT COUNT(*) FROM videos v JOIN video_tags_map m ON m.video_id = v._id"
                + " JOIN video_tags t ON t._id = m.video_tag_id JOIN videos_person_map p ON p.video_id = v._id"
                + " WHERE t.tag_name = 'Serve' AND t.sub_tag_name = 'Tennis' AND p.video_account_id = ?",
                String.valueOf(me.getDatabaseId())));
        // The guId is resolved to a database id, then the full video is loaded, so its comments
        // can be read.
        Video first = VideoDAO.findVideoByDBId(resolver(), VideoDAO.findVideoByGId(resolver(), guIds.get(0)), false, true);
        assertEquals(1, first.getComments().size());
        assertEquals("Great serve", first.getComments().get(0).getComment());

        // Deleting the second video on the server should make the next pull remove it locally.
        rest("DELETE", "{\"videos\":[{\"guId\":\"" + guIds.get(1) + "\"}]}");
        waitPastThisSecond();
        pullDown(ptr);
        idleUntil("the deleted video removed and the refresh ended",
                () -> VideoDAO.findVideoByGId(resolver(), guIds.get(1)) == null && !ptr.isRefreshing());
        assertEquals(20, count("SELECT COUNT(*) FROM videos v JOIN videos_person_map m ON m.video_id = v._id"
                + " WHERE m.video_account_id = ?", String.valueOf(me.getDatabaseId())));
        // Two pulls, each posting one completion for its sync and one for its removal pass, give 2
        // × 2 = 4 events; only then has the grid dropped to 20 tiles.
        idleUntil("the grid told of the deletion's end", () -> ends.get() >= 4 && grid(activity).getAdapter().getCount() == 20);
        VideosSyncManager.getVideoSyncBus().unregister(ended);
        assertFalse(ptr.isRefreshing());
        // Runs the activity through the rest of its lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    // J31: a video answered without its comment lists (comments, deleted_comments) is stored all the same.
    @Test
    public void aVideoAnsweredWithoutItsCommentListsIsStored() throws Exception {
        TestEnv.loginTestUser();
        String guId = serverVideos("plain", 1, "Serve", "Tennis").get(0);
        // Fetches the server's real answer for the video, then strips both comment lists from it.
        JsonObject answer = rest("GET", "{\"videos\":[{\"guId\":\"" + guId + "\"}]}");
        answer.getAsJsonArray("videos").get(0).getAsJsonObject().remove("comments");
        answer.getAsJsonArray("videos").get(0).getAsJsonObject().remove("deleted_comments");
        // The private parser is called by reflection with an org.json copy of the edited answer.
        // This stores the video without a network sync.
        ReflectionHelpers.callInstanceMethod(VideosSyncManager.getSharedInstance(), "parseVideosFromResponse",
                ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject(answer.toString())));
        assertNotNull(VideoDAO.findVideoByGId(resolver(), guId));
    }

    // J32: a video someone else shared is fetched by its guId and stored for the logged-in person.
    @Test
    public void oneVideoFetchedByGuId() {
        // A second account signs in, and its token is set, so the video below is uploaded under
        // that account. Logging in the test user afterwards switches the token back.
        JSONObject olga = TestEnv.signIn("Olga Ito", "olga_" + System.nanoTime() + "@example.com");
        BaseRestClient.setAuthToken(olga.optString("auth_token"));
        String guId = serverVideos("shared", 1, "Vault", "Gymnastics").get(0);
        Person me = TestEnv.loginTestUser();

        // Starts as null, so the wait can tell "not answered yet" apart from an answer of false.
        AtomicReference<Boolean> answered = new AtomicReference<>();
        VideosSyncManager.getSharedInstance().syncVideoForGuId(me.getAccountId(), guId, answered::set);
        idleUntil("the video stored", () -> answered.get() != null && VideoDAO.findVideoByGId(resolver(), guId) != null);
        assertTrue(answered.get());

        // Looking the video up with the logged-in person's database id shows it was stored for
        // that person, not only for its owner.
        Video video = VideoDAO.findMyVideoByDBId(resolver(), VideoDAO.findVideoByGId(resolver(), guId), me.getDatabaseId());
        assertNotNull(video);
        assertEquals(olga.optString("accountId"), video.getVideoOwner().getAccountId());
        assertEquals("Vault", video.getVideoTag().getTag());
        assertEquals("Pat Doe", video.getTaggedPerson().getName());
        assertTrue(video.isOnCloud());
        // no thumbnail on the server: the library shows the video without one
        assertNull(video.getVideoCloudInfo().getThumbnailUrl());
        ActivityController<CentralActivity> library = launch();
        assertNotNull(LibrarySupport.tile(grid(library.get()), video));
        library.pause().stop().destroy();
    }

    // J31: a server video's tags, an array of names, are read as the names themselves.
    @Test
    public void serverTagsAreReadAsTheirNames() {
        // Tags arrive as a plain array of strings, and the test checks that their order is kept.
        JsonObject json = new JsonParser().parse("{\"guId\":\"tags_" + System.nanoTime()
                + "\",\"tags\":[\"Serve\",\"Tennis\"]}").getAsJsonObject();
        List<VideoTag> tags = VideoDeserializer.videoFromJSON(json).getVideoTags();

        assertEquals(2, tags.size());
        assertEquals("Serve", tags.get(0).getTag());
        assertEquals("Tennis", tags.get(1).getTag());
    }
}
