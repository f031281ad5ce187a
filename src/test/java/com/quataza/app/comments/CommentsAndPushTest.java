/*
 * Exercises the comment screen, notification taps, push messages, push registration and the
 * download and play flows under Robolectric, against a local server that TestEnv starts, and
 * checks both the screens and what the server stores. setUp clears static state that earlier
 * tests' activities leave behind, then starts the server and logs in a test user whose Person the
 * tests read. Most tests first call cloudVideo, which uploads a generated clip and its thumbnail
 * to the local object store, creates the video by REST, and waits until the app's sync has stored
 * it locally. Push tests hand RemoteMessages built by push straight to FcmListenerService and find
 * the posted notification by its tag. tapIntent takes the intent that notification's PendingIntent
 * would deliver, and launching CentralActivity with it does what a tap does.
 */
package com.quataza.app.comments;

import static com.quataza.app.testing.TestEnv.idle;
import static com.quataza.app.testing.TestEnv.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.activities.CommentActivity;
import com.quataza.app.activities.PlayMovieNativeActivity;
import com.quataza.app.activities.QuatazaActivity;
import com.quataza.app.daos.CommentDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.downloads.DownloadManager;
import com.quataza.app.intenthandlers.VideoPlayIntentHandler;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.network.notifications.FcmListenerService;
import com.quataza.app.network.notifications.SNSMessageServiceManager;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.NotificationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

/** J36 comments, J35 notification taps, J37 push, J38 push registration, J39 play/download activities. */
@RunWith(RobolectricTestRunner.class)
public class CommentsAndPushTest {

    /**
     * Application context, used for the content resolver, system services and cache directory.
     */
    private Context context;
    /**
     * The logged-in test user: its name is what a new comment row shows, and its account id owns
     * every video cloudVideo makes.
     */
    private Person me;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Static state that one test's activities and notification taps leave for the next
        TestEnv.freshProcessFlags();
        // Resets, through reflection, the static last-played id that an earlier test's player may
        // have left, using Long.MIN_VALUE as the empty value.
        ReflectionHelpers.setStaticField(VideoPlayIntentHandler.class, "lastVideoPlayedId", Long.MIN_VALUE);
        // Drops the shared sync manager so that getSharedInstance in cloudVideo builds a new one
        // for this test instead of reusing an earlier test's.
        VideosSyncManager.clearInstance();
        // The device's free space (downloads need 200 MB)
        TestEnv.freeSpaceMb(1024);
        TestEnv.startServer();
        me = TestEnv.loginTestUser();
    }

    /**
     * Adds a comment through the screen's text field and button, checks the new row and the
     * server's copy, then deletes it from the row and checks both the local store and the server.
     */
    @Test
    public void commentsAreListedAddedAndDeletedOnAVideo() throws Exception {
        String guId = cloudVideo();
        long dbId = VideoDAO.findVideoByGId(context.getContentResolver(), guId);
        View screen = commentScreen(dbId);
        final ListView list = TestEnv.find(screen, ListView.class);
        // A freshly synced video has no comments, so the later counts of 1 and 0 come only from
        // this test's add and delete.
        assertEquals(0, list.getAdapter().getCount());

        TestEnv.find(screen, EditText.class).setText("Nice serve");
        TestEnv.find(screen, Button.class).performClick();
        // Posting runs asynchronously, so the test idles until the adapter holds the row instead
        // of asserting right after the click.
        idleUntil("the comment listed", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Nice serve", ((TextView) row.findViewById(R.id.comment_body)).getText().toString());
        assertEquals(me.getName(), ((TextView) row.findViewById(R.id.comment_owner_name)).getText().toString());
        JSONArray onServer = serverVideo(guId).getJSONArray("comments");
        assertEquals(1, onServer.length());
        assertEquals("Nice serve", onServer.getJSONObject(0).getString("comment"));
        // The comment's server guId, kept so the delete check can match exactly this id in
        // deleted_comments.
        String commentGuId = onServer.getJSONObject(0).getString("guId");

        View delete = row.findViewById(R.id.comment_delete);
        // The test expects the delete control to show on a comment the logged-in user wrote.
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idleUntil("the comment removed", () -> list.getAdapter().getCount() == 0);
        assertTrue(CommentDAO.getCommentsForVideo(dbId).isEmpty());
        JSONObject after = serverVideo(guId);
        assertEquals(0, after.getJSONArray("comments").length());
        // The delete is checked on the server in two ways: the comments array is empty, and the
        // first entry of deleted_comments is the guId read before the delete.
        assertEquals(commentGuId, after.getJSONArray("deleted_comments").getString(0));
    }

    /**
     * Cyrillic text must reach the server unchanged, so any lossy encoding of the request body
     * would fail this test.
     */
    @Test
    public void aCommentInAnotherScriptReachesTheServerAsWritten() throws Exception {
        String guId = cloudVideo();
        View screen = commentScreen(VideoDAO.findVideoByGId(context.getContentResolver(), guId));
        TestEnv.find(screen, EditText.class).setText("Отличная подача");
        TestEnv.find(screen, Button.class).performClick();
        // Waits on the server's copy rather than on the list, since the server's text is what gets
        // compared.
        idleUntil("the comment on the server", () -> serverVideo(guId).getJSONArray("comments").length() == 1);
        assertEquals("Отличная подача", serverVideo(guId).getJSONArray("comments").getJSONObject(0).getString("comment"));
    }

    /** The comments screen of the stored video, opened as a video's Comments button opens it. */
    private View commentScreen(long dbId) {
        // Despite the extra's name, the value put is the video's database id as a long. setup()
        // runs the activity through create, start and resume, and the decor view covers the whole
        // window that TestEnv.find searches.
        return Robolectric.buildActivity(CommentActivity.class, new Intent(context, CommentActivity.class)
                .putExtra("commentsVideoGuId", dbId)).setup().get().getWindow().getDecorView();
    }

    @Test
    public void tappingADownloadNotificationOpensThePlayer() throws Exception {
        String guId = cloudVideo();
        long dbId = VideoDAO.findVideoByGId(context.getContentResolver(), guId);
        Video video = VideoDAO.findVideoByDBId(context.getContentResolver(), dbId, false, false);
        // Creates the video's directory and writes a four-byte file at its video path, so a file
        // exists there when the player is opened.
        video.stageDirectory();
        Files.write(new File(video.getVideoFilePath()).toPath(), new byte[]{0, 0, 0, 24});

        // Sets the app's backgrounded flag before posting, so the notification is built for an app
        // with no screen in front.
        QuatazaActivity.isAppBackGrounded = true;
        NotificationManager.getInstance().postDownloadSuccessNotification(context, null, dbId);
        // Posted on its type's channel, with an intent that targetSdk 31+ accepts
        assertEquals("DOWNLOAD_SUCCESS", posted("video_download_tag").getChannelId());
        assertTrue(shadowOf(posted("video_download_tag").contentIntent).isImmutable());
        Intent tap = tapIntent("video_download_tag");
        // The tap intent carries the notification type as its enum ordinal; the -1 default makes a
        // missing extra fail the comparison.
        assertEquals(NotificationManager.NotificationType.DOWNLOAD_SUCCESS.ordinal(),
                tap.getIntExtra("com.quataza.video.action.type", -1));

        CentralActivity central = Robolectric.buildActivity(CentralActivity.class, tap).setup().get();
        // Lets queued main-thread work run before the started activities are read.
        idle();
        Intent started = TestEnv.nextStarted(central, PlayMovieNativeActivity.class);
        assertNotNull("the player was not opened", started);
        // The player must receive the same database id the notification was posted with.
        assertEquals(dbId, started.getLongExtra("com.quataza.extras.videoId", -1));
    }

    @Test
    public void aCommentPushIsShownAndOpensTheCommentsAndOtherSendersAreIgnored() throws Exception {
        String guId = cloudVideo();
        long dbId = VideoDAO.findVideoByGId(context.getContentResolver(), guId);
        FcmListenerService service = Robolectric.setupService(FcmListenerService.class);

        // The sender is not the app's package, so the service posts nothing and the active
        // notification count stays 0.
        service.onMessageReceived(push("com.other.app", "Ann commented on your video",
                "quataza://comments?video_id=" + guId + "&x=1"));
        assertEquals(0, shadowOf(systemNotifications()).getActiveNotifications().length);

        // The same message sent under the app's own package is shown; its CustomUrl carries the
        // video's guId, followed by a second query parameter.
        service.onMessageReceived(push("com.quataza.app.production", "Ann commented on your video",
                "quataza://comments?video_id=" + guId + "&x=1"));
        assertEquals("INCOMING_COMMENT_PUSH", posted("incoming_push_tag").getChannelId());
        Intent tap = tapIntent("incoming_push_tag");
        assertEquals(NotificationManager.NotificationType.INCOMING_COMMENT_PUSH.ordinal(),
                tap.getIntExtra("com.quataza.video.action.type", -1));

        CentralActivity central = Robolectric.buildActivity(CentralActivity.class, tap).setup().get();
        idle();
        Intent started = TestEnv.nextStarted(central, CommentActivity.class);
        assertNotNull("the comments were not opened", started);
        // The comments screen gets the database id looked up from the guId in the push's URL, not
        // the guId itself.
        assertEquals(dbId, started.getLongExtra("commentsVideoGuId", -1));
    }

    @Test
    public void aPushWithoutASenderIsIgnored() {
        // A message with alert and CustomUrl but no sender key is dropped, just as one from a
        // foreign sender is.
        Robolectric.setupService(FcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("app@fcm")
                .addData("alert", "Ann commented on your video").addData("CustomUrl", "quataza://comments?video_id=v1&x=1").build());
        assertEquals(0, shadowOf(systemNotifications()).getActiveNotifications().length);
    }

    @Test
    public void aVideoPushForAnotherAccountsVideoFetchesItByGuIdAndDownloadsIt() throws Exception {
        // Someone else's public video: the timeline sync that the push starts does not bring it
        JSONObject other = TestEnv.signIn("Ann Coach", "ann" + System.nanoTime() + "@example.com");
        // Uploaded with the second account's id and token, so the video belongs to that account
        // and is public. The nanoTime in the e-mail makes a new account on each run.
        final String guId = uploadVideo(other.getString("accountId"), other.getString("auth_token"));

        Robolectric.setupService(FcmListenerService.class).onMessageReceived(push("com.quataza.app.production",
                "Ann shared a video", "quataza://video?video_id=" + guId + "&x=1"));
        Robolectric.buildActivity(CentralActivity.class, tapIntent("incoming_push_tag")).setup();
        // The local row is null until the fetch has stored it, so the null check comes before
        // reading the row for its file.
        idleUntil("the video fetched and downloaded", () -> {
            Long id = VideoDAO.findVideoByGId(context.getContentResolver(), guId);
            return id != null && VideoDAO.findVideoByDBId(context.getContentResolver(), id, true, false)
                    .doesVideoFileExist();
        });
    }

    @Test
    public void pushRegistrationStopsWithoutPlayServicesAndStoresTheSnsEndpoint() throws Exception {
        // The app starts and keeps running although registration stops at the Play Services check.
        // Before registering, the stored endpoint is the empty string and the token is null.
        CentralActivity central = TestEnv.launch().get();
        assertFalse(central.isFinishing());
        assertEquals("", SNSMessageServiceManager.getPushEndpoint(context));
        assertNull(SNSMessageServiceManager.getPushToken(context));

        // A device creates the manifest's providers at start; Robolectric when one is first asked for
        context.getContentResolver().acquireContentProviderClient("com.quataza.app.production.firebaseinitprovider").close();
        // Firebase is up; the token Play Services would give is put in the instance id's store
        FirebaseApp firebase = FirebaseApp.getInstance();
        assertNotNull(FirebaseInstanceId.getInstance());
        // The key is built from the project's GCM sender id. commit() writes synchronously, so the
        // value is in place before the background task reads it.
        firebase.getApplicationContext().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + firebase.getOptions().getGcmSenderId() + "|*", "device-token-1").commit();
        // The background task that register starts past the Play Services check
        ReflectionHelpers.callInstanceMethod(new SNSMessageServiceManager(), "registerInBackground");
        idleUntil("the token stored", () -> "device-token-1".equals(SNSMessageServiceManager.getPushToken(context)));
        String endpoint = SNSMessageServiceManager.getPushEndpoint(context);
        // The endpoint is passed as the assertion message, so a failure shows what was actually
        // stored.
        assertTrue(endpoint, endpoint.startsWith("arn:aws:sns:"));
    }

    @Test
    public void downloadingAndPlayingAVideoPostsBothActivities() throws Exception {
        final String guId = cloudVideo();
        long dbId = VideoDAO.findVideoByGId(context.getContentResolver(), guId);
        Video video = VideoDAO.findVideoByDBId(context.getContentResolver(), dbId, false, false);
        // Starts the download directly on the shared DownloadManager with the video's cloud URL,
        // its local path and its database id.
        DownloadManager.getSharedDownloadManager()
                .downloadVideo(video.getVideoCloudInfo().getVideoUrl(), video.getVideoFilePath(), dbId);
        // Polls the server's activity list for the video's guId until a VideoDownload entry
        // appears.
        idleUntil("VideoDownload on the server", () -> TestEnv.serverActivities(guId).contains("VideoDownload"));

        // Only create() is run on the player; the test expects that step alone to make VideoPlay
        // reach the server.
        Robolectric.buildActivity(PlayMovieNativeActivity.class, new Intent(context, PlayMovieNativeActivity.class)
                .putExtra("com.quataza.extras.videoId", dbId)).create();
        idleUntil("VideoPlay on the server", () -> TestEnv.serverActivities(guId).contains("VideoPlay"));
    }

    // ---- helpers ----

    /** A small video of the logged-in account, on the local server and synced in by the app. */
    private String cloudVideo() throws Exception {
        final String guId = uploadVideo(me.getAccountId(), BaseRestClient.getAuthToken());
        // The sync runs on its own thread, so the main looper stays free to idle while idleUntil
        // polls the database.
        new Thread(() -> VideosSyncManager.getSharedInstance().syncVideoForGuId(me.getAccountId(), guId, null)).start();
        idleUntil("the video synced", () -> VideoDAO.findVideoByGId(context.getContentResolver(), guId) != null);
        return guId;
    }

    /** A small public video put on the local object store and created on the server by this account. */
    private String uploadVideo(String accountId, String token) throws Exception {
        // A random UUID keeps each video and its object-store keys unique among tests that share
        // one server.
        String guId = "vid-" + UUID.randomUUID();
        File mp4 = TestEnv.makeVideo(new File(context.getCacheDir(), guId + ".mp4"), 10, 10, 32, 32);
        File jpg = new File(context.getCacheDir(), guId + ".jpg");
        // Extracts a single frame of the clip as the JPEG thumbnail. -y overwrites any existing
        // file, and the assertion below requires exit code 0.
        Process thumb = new ProcessBuilder(TestEnv.ffmpeg(), "-y", "-loglevel", "error", "-i", mp4.getPath(),
                "-frames:v", "1", jpg.getPath()).redirectErrorStream(true).start();
        assertEquals(0, thumb.waitFor());
        // Both files, as the app's upload sends them
        TestEnv.putObject("androidincoming", guId + ".mp4", Files.readAllBytes(mp4.toPath()));
        TestEnv.putObject("androidincoming", guId + ".jpg", Files.readAllBytes(jpg.toPath()));
        // Marked public with skip_encoding set; other accounts fetch a video made this way in the
        // push test.
        JSONObject entry = new JSONObject()
                .put("guId", guId).put("filename", guId + ".mp4").put("bucket", "androidincoming")
                .put("video_name", "Serve").put("sport", "Tennis").put("is_public", true)
                .put("telestration", false).put("skip_encoding", true).put("account_id", accountId);
        JSONObject answer = rest("POST", new JSONObject().put("videos", new JSONArray().put(entry)), accountId, token);
        // The server answers with an errors array for each video, and an empty one means the video
        // was created.
        assertEquals(0, answer.getJSONArray("videos").getJSONObject(0).getJSONArray("errors").length());
        return guId;
    }

    /** The video as the server answers it to the logged-in account (REST GET by guId). */
    private static JSONObject serverVideo(String guId) throws Exception {
        // Going through toString turns whatever JSON type TestEnv returns into an org.json object.
        return new JSONObject(TestEnv.serverVideo(guId).toString());
    }

    /** TestEnv.rest with the fields the app adds to each body; org.json in and out. */
    private static JSONObject rest(String method, JSONObject body, String accountId, String token) throws Exception {
        // Adds account_id and app_id to the caller's body object in place before sending it.
        body.put("account_id", accountId).put("app_id", "QuataZaAndroid");
        return new JSONObject(TestEnv.rest(method, token, body.toString()).toString());
    }

    private static RemoteMessage push(String sender, String alert, String customUrl) {
        // Builds a data-only message with the three keys the listener reads; the sender value
        // decides whether it is shown.
        return new RemoteMessage.Builder("app@fcm").addData("sender", sender).addData("alert", alert)
                .addData("CustomUrl", customUrl).build();
    }

    private android.app.NotificationManager systemNotifications() {
        return (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Notification posted(String tag) {
        // Returns the first active notification whose tag matches, or fails the test with the tag
        // when none is posted.
        for (StatusBarNotification posted : shadowOf(systemNotifications()).getActiveNotifications()) {
            if (tag.equals(posted.getTag())) {
                return posted.getNotification();
            }
        }
        throw new AssertionError("no notification tagged " + tag);
    }

    /** The intent that a tap on the notification with this tag delivers to the app. */
    private Intent tapIntent(String tag) {
        // The saved intents are the ones the PendingIntent was built from; the last one is the
        // intent a tap delivers to the activity started on top.
        Intent[] intents = shadowOf(posted(tag).contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }
}
