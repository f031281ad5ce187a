/*
 * Checks ShareDialogActivity's e-mail share end to end: choosing a recipient in the search box,
 * writing a comment, sending, and what the upload service and the server then hold. A
 * DeviceContacts provider, registered under the contacts authority, answers contact queries with
 * one e-mail row. Each query blocks on a static CountDownLatch, so a test can decide when loading
 * finishes. The open, sendItem and contact helpers build the activity, rebuild its options menu to
 * read whether send is enabled, and find loaded contacts by address. Other tests cover a missing
 * recipient, a choice made while contacts load, leaving mid-load and a video id with no row.
 */
package com.quataza.app.share;

import static com.quataza.app.share.ShareSupport.idleUntil;
import static com.quataza.app.share.ShareSupport.recordedVideo;
import static com.quataza.app.share.ShareSupport.runStartedServices;
import static com.quataza.app.testing.TestEnv.context;
import static com.quataza.app.testing.TestEnv.idle;
import static com.quataza.app.testing.TestEnv.reload;
import static com.quataza.app.testing.TestEnv.rest;
import static com.quataza.app.testing.TestEnv.serverVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quataza.app.activities.QuatazaActivity;
import com.quataza.app.activities.ShareDialogActivity;
import com.quataza.app.models.Contact;
import com.quataza.app.models.Video;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** J26 share a video by e-mail with a comment. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * READ_CONTACTS is granted so the screen loads contacts; a latch of zero lets queries answer
     * at once unless a test swaps in a latch of one before opening the screen.
     */
    @Before
    public void logIn() {
        TestEnv.startServer();
        TestEnv.loginTestUser();
        QuatazaActivity.isAppBackGrounded = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts.shown = new CountDownLatch(0);
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void sharingByEmailUploadsInvitesAndComments() throws Exception {
        Video video = recordedVideo();
        // nanoTime makes each run share with an address the server has not seen before.
        String recipient = "coach" + System.nanoTime() + "@example.com";
        ShareDialogActivity activity = open(video);

        EditText search = (EditText) activity.findViewById(R.id.share_search_box);
        search.setText(recipient);
        // The editor's next action is what turns the typed text into a chosen recipient; typing
        // alone does not.
        search.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        ((EditText) activity.findViewById(R.id.share_comment_input)).setText("Watch the follow-through");
        // sendItem rebuilds the menu before reading it, so the enabled state reflects the
        // recipient just chosen.
        assertTrue(sendItem(activity).isEnabled());
        activity.onOptionsItemSelected(sendItem(activity));
        // The dialog closes as soon as send is pressed, and the upload and share continue in the
        // service it started.
        assertTrue(activity.isFinishing());

        // Exactly one service was started, and running it performs the upload and the share.
        assertEquals(1, runStartedServices());
        // The cached share request in the video's folder is removed when the share finishes, which
        // is the end the test waits for.
        File cachedShare = new File(video.getDirectory(), "video.share");
        idleUntil("the share done", () -> !cachedShare.exists());
        Video shared = reload(video);
        assertEquals(Video.VideoStatus.NONE, shared.getVideoStatus());
        assertTrue(shared.isOnCloud());
        assertEquals(context().getString(R.string.notif_title_share_success), ShadowToast.getTextOfLatestToast());

        // The server's copy must point at the same video URL that the local row now holds.
        JsonObject onServer = serverVideo(video.getVideoId());
        assertEquals(shared.getVideoCloudInfo().getVideoUrl(),
                onServer.getAsJsonObject("videoCloudInfo").get("videoUrl").getAsString());
        assertTrue("the comment is on the server", comments(onServer).contains("Watch the follow-through"));

        // The invite reached the server: the recipient finds the video shared with them.
        String recipientToken = TestEnv.signIn("Coach", recipient).getString("auth_token");
        // Queried as the recipient by guId; the one result must have sourceType SHARED, compared
        // by the enum's ordinal.
        JsonArray theirs = rest("GET", recipientToken, "{\"videos\":[{\"guId\":\"" + video.getVideoId() + "\"}]}")
                .getAsJsonArray("videos");
        assertEquals(1, theirs.size());
        assertEquals(Video.SourceType.SHARED.ordinal(), theirs.get(0).getAsJsonObject().get("sourceType").getAsInt());
    }

    @Test
    public void aShareWithoutRecipientIsRefused() throws Exception {
        Video video = recordedVideo();
        ShareDialogActivity activity = open(video);
        ((EditText) activity.findViewById(R.id.share_comment_input)).setText("No one to send to");
        // A comment alone does not enable send.
        assertFalse("send is off while no one is chosen", sendItem(activity).isEnabled());

        EditText search = (EditText) activity.findViewById(R.id.share_search_box);
        search.setText("not an address");
        // Typed text does not enable send until the editor action is taken.
        assertFalse(sendItem(activity).isEnabled());
        search.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // An invalid address is refused with a toast and leaves send disabled.
        assertEquals("Please use a valid email address.", ShadowToast.getTextOfLatestToast());
        assertFalse(sendItem(activity).isEnabled());
        // Nothing was sent: no service was started and no share request was cached.
        assertEquals(0, runStartedServices());
        assertFalse(new File(video.getDirectory(), "video.share").exists());
    }

    // J26: an address chosen while the device's contacts are still loading stays chosen; the
    // loaded contact with that address takes the choice.
    @Test
    public void aRecipientChosenWhileContactsLoadStaysChosen() {
        // shown is static, so the provider registered in logIn blocks on this latch; replacing it
        // before the screen opens keeps loading pending while the address is chosen.
        DeviceContacts.shown = new CountDownLatch(1);
        Video video = recordedVideo();
        ShareDialogActivity activity = open(video);
        EditText search = (EditText) activity.findViewById(R.id.share_search_box);
        search.setText("dana@example.com");
        search.onEditorAction(EditorInfo.IME_ACTION_NEXT);

        // Releasing the latch lets the blocked query return its single contact row.
        DeviceContacts.shown.countDown();
        // areContactsLoaded is a private flag of the activity, so it is read by reflection.
        idleUntil("the contacts loaded", () -> ReflectionHelpers.getField(activity, "areContactsLoaded"));
        Contact dana = contact(activity, "dana@example.com");
        assertEquals("Dana Coach", dana.getName());
        // The chosen address is now the loaded contact, with its display name, and it is still
        // selected.
        assertTrue(dana.isSelected());
        assertTrue(sendItem(activity).isEnabled());
    }

    // J26: the preview opened while the contacts load stops the loading; back on the share screen
    // it loads them again.
    @Test
    public void contactsStillLoadingLoadAfterThePreview() {
        DeviceContacts.shown = new CountDownLatch(1);
        Video video = recordedVideo();
        Intent intent = new Intent(context(), ShareDialogActivity.class).putExtra("extra_videoid", video.getDatabaseId());
        // setup takes the activity through create, start and resume, which begins a contact load
        // that blocks on the latch.
        ActivityController<ShareDialogActivity> share = Robolectric.buildActivity(ShareDialogActivity.class, intent).setup();
        // The screen stops while loading is still pending, as it does when the preview opens over
        // it.
        share.pause().stop();
        DeviceContacts.shown.countDown();
        // Restarting and resuming must start the load again, now that the latch is open.
        share.restart().resume();

        idleUntil("the contacts loaded", () -> ReflectionHelpers.getField(share.get(), "areContactsLoaded"));
        assertEquals("Dana Coach", contact(share.get(), "dana@example.com").getName());
    }

    // A video that is gone closes the share screen with a message.
    @Test
    public void aVideoThatIsGoneClosesTheShareScreen() {
        // Long.MAX_VALUE is a database id with no row, so loading the video fails.
        ShareDialogActivity activity = Robolectric.buildActivity(ShareDialogActivity.class,
                new Intent(context(), ShareDialogActivity.class).putExtra("extra_videoid", Long.MAX_VALUE)).setup().get();
        assertEquals("Error loading the video.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /** The device's contacts: one e-mail row, served once the test lets the contact list show. */
    public static class DeviceContacts extends ContentProvider {
        static CountDownLatch shown;

        /**
         * Answers only e-mail queries; any other URI gets null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                return null;
            }
            try {
                // Blocks the calling thread until the test releases the latch; if interrupted, it
                // returns null instead of rows.
                shown.await();
            } catch (InterruptedException e) {
                return null;
            }
            // One row whose cells follow the requested projection: a fixed contact id, the address
            // and the display name in those columns, and null in any other.
            MatrixCursor rows = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Email.CONTACT_ID) ? 7L
                        : projection[i].equals(ContactsContract.CommonDataKinds.Email.DATA) ? "dana@example.com"
                        : projection[i].equals(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY) ? "Dana Coach" : null;
            }
            rows.addRow(row);
            return rows;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; returning true reports the provider as ready.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Contacts are only read here, so the write methods change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Fails the test if no loaded contact has this address.
     */
    private static Contact contact(ShareDialogActivity activity, String email) {
        for (Contact contact : activity.getContactsForDisplay()) {
            if (email.equals(contact.getEmail())) {
                return contact;
            }
        }
        throw new AssertionError("no contact " + email);
    }

    private static ShareDialogActivity open(Video video) {
        Intent intent = new Intent(context(), ShareDialogActivity.class).putExtra("extra_videoid", video.getDatabaseId());
        ShareDialogActivity activity = Robolectric.buildActivity(ShareDialogActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * invalidateOptionsMenu followed by idle makes the activity rebuild its menu, so the item's
     * state is current.
     */
    private static android.view.MenuItem sendItem(ShareDialogActivity activity) {
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        return menu.findItem(R.id.action_share_send);
    }

    /**
     * Joins all comment texts one per line so a test can search them with contains.
     */
    private static String comments(JsonObject video) {
        StringBuilder all = new StringBuilder();
        for (JsonElement comment : video.getAsJsonArray("comments")) {
            all.append(comment.getAsJsonObject().get("comment").getAsString()).append('\n');
        }
        return all.toString();
    }
}
