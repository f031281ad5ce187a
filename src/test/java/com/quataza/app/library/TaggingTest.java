/*
 * These tests drive the tagging panel in the player and the recorder and check where each chosen
 * tag ends up. uploadedVideo() stores an untagged video, copies a generated movie to its path and
 * to the test server, and records the cloud URL. openPlayer() builds the player for the video's
 * database id, and openTagging(), pickRow(), select() and click() then act on the panel and its
 * dialogs. Each of these helpers calls settle(), which advances the paused main looper by 200 ms.
 * Results are read from the action bar's texts, SQL counts, the server's video JSON and the team
 * REST answer; server work that finishes later is awaited with idleUntil. The controller field
 * holds whichever activity is live, so tearDown can close it after each test.
 */
package com.quataza.app.library;

import static com.quataza.app.library.LibrarySupport.athlete;
import static com.quataza.app.library.LibrarySupport.idleUntil;
import static com.quataza.app.testing.TestEnv.count;
import static com.quataza.app.testing.TestEnv.resolver;
import static com.quataza.app.testing.TestEnv.rest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quataza.app.activities.PlayMovieNativeActivity;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.fragments.AthleteChooserFragment;
import com.quataza.app.fragments.TaggingFragment;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoCloudInfo;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.testing.ShadowFileMediaExtractor;
import com.quataza.app.testing.TestEnv;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * J18 tagging a video with technique and athlete in the player, J19 a custom tag added there.
 * The player's MediaExtractor is ShadowFileMediaExtractor, the device's part (it reads the real
 * mp4's track).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileMediaExtractor.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TaggingTest {

    /**
     * The wildcard type lets it hold the player controller or the camera controller; tearDown
     * closes whichever is set.
     */
    private ActivityController<? extends android.app.Activity> controller;
    /**
     * Replaced after a recreate, because the controller then hands out a new activity instance.
     */
    private PlayMovieNativeActivity activity;

    @After
    public void tearDown() {
        // Null when a test fails before opening any activity.
        if (controller != null) {
            // Runs the remaining lifecycle, and settle lets the work that destruction posts run
            // before the next test.
            controller.pause().stop().destroy();
            settle();
        }
    }

    private static void settle() {
        // Moves the paused looper's clock on by 200 ms and runs every task due by then, including
        // delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** A recorded video with a real movie file, uploaded: on the server and on the cloud locally. */
    private static Video uploadedVideo() {
        // No technique, sport or athlete, dated now and with no file written; the movie is copied
        // to the video's path next.
        Video video = LibrarySupport.storeVideo(null, null, null, new java.util.Date(), false);
        String path = video.getVideoFilePath();
        File movie = TestEnv.makeVideo(new File(System.getProperty("java.io.tmpdir"), "quataza-tagging-test.mp4"), 30, 30, 64, 48);
        try {
            // REPLACE_EXISTING lets the copy overwrite whatever is already at the path.
            Files.copy(movie.toPath(), new File(path).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The server holds the same bytes under the folder "tagging-test" and the video's id;
            // the URL below must point to that same place.
            TestEnv.putOnServer("tagging-test", video.getVideoId(), Files.readAllBytes(movie.toPath()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        VideoCloudInfo cloudInfo = new VideoCloudInfo();
        // Built from the server root, the same folder and the video id plus ".mp4".
        cloudInfo.videoUrl = TestEnv.serverRoot() + "/tagging-test/" + video.getVideoId() + ".mp4";
        video.setVideoCloudInfo(cloudInfo);
        // Writes the cloud info to the video's row, where the player can read it.
        VideoDAO.updateVideo(resolver(), video);

        // What the device's media framework reports for the file (64x48, 1000 ms)
        ShadowFileMediaExtractor.deviceKnowsFile(path);
        return video;
    }

    private void openPlayer(Video video) {
        // The extra carries the database id, not the video id.
        Intent play = new Intent(RuntimeEnvironment.getApplication(), PlayMovieNativeActivity.class)
                .putExtra("com.quataza.extras.videoId", video.getDatabaseId());
        // setup() takes the activity through create, start and resume, so the action bar exists
        // before the panel is opened.
        ActivityController<PlayMovieNativeActivity> player = Robolectric.buildActivity(PlayMovieNativeActivity.class, play).setup();
        controller = player;
        activity = player.get();
        settle();
    }

    private TaggingFragment openTagging() {
        // The tag_layout in the action bar's custom view opens the panel.
        activity.getActionBar().getCustomView().findViewById(R.id.tag_layout).performClick();
        settle();
        // The player adds the panel to its own manager under TaggingFragment.TAG; the recorder
        // test looks in a child manager instead.
        TaggingFragment tagging = (TaggingFragment) activity.getSupportFragmentManager().findFragmentByTag(TaggingFragment.TAG);
        assertNotNull(tagging);
        return tagging;
    }

    /**
     * Searches from the given root, because a dialog's form is not in the activity's view tree.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        settle();
    }

    private static void pickAthlete(TaggingFragment tagging, String name) {
        pickRow(tagging, AthleteChooserFragment.class, R.id.contact_name, name);
    }

    /** Taps the row showing the text on the tagging panel's page of the given chooser. */
    private static void pickRow(TaggingFragment tagging, Class<? extends Fragment> page, int labelId, String name) {
        Fragment chooser = null;
        // The chooser pages are child fragments of the panel; if several match the class, the last
        // one listed is used.
        for (Fragment fragment : tagging.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                chooser = fragment;
            }
        }
        assertNotNull(chooser);
        ListView list = chooser.getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter with no recycled view, so rows off screen count too.
            View row = list.getAdapter().getView(i, null, list);
            // labelId differs per page: contact_name for athletes, tag_text for techniques.
            if (name.contentEquals(((TextView) row.findViewById(labelId)).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void select(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Compares adapter items with equals, so the spinner's entries must be strings.
            if (value.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                // settle runs the spinner's selection callback; the form reacts to it, for example
                // by showing tag_name after "Add Custom Tag".
                settle();
                return;
            }
        }
        throw new AssertionError("no spinner entry " + value);
    }

    // J18 + J19: in the player, a custom technique added with "+" and an athlete from the team
    // are saved on the video: its rows are updated, the athlete joins the team on the server and
    // the cloud copy is retagged.
    @Test
    public void playerTagsTheVideoWithACustomTagAndAnAthlete() {
        TestEnv.loginTestUser();
        Person ann = athlete("Ann", "Lee");
        // The video starts with no technique and no athlete.
        Video video = uploadedVideo();
        openPlayer(video);

        TaggingFragment tagging = openTagging();
        View panel = tagging.getView();
        // page 0: techniques; "+" adds a tag
        click(panel, R.id.tech_text);
        // On the technique page, "+" opens the add-tag dialog under the tag "dialog" in the
        // activity's manager.
        click(panel, R.id.addButton);
        DialogFragment addTag = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(addTag);
        View form = addTag.getView();
        select((Spinner) form.findViewById(R.id.spinner), "Tennis");
        select((Spinner) form.findViewById(R.id.tag_spinner), "Add Custom Tag");
        assertEquals(View.VISIBLE, form.findViewById(R.id.tag_name).getVisibility());
        ((EditText) form.findViewById(R.id.tag_name)).setText("Kick serve");
        // Adding the tag stores its sport in the preferences under saved_tag_sport.
        click(form, R.id.addTagButton);
        assertEquals("Tennis", RuntimeEnvironment.getApplication().getSharedPreferences("QuatazaPreferences", 0)
                .getString("saved_tag_sport", null));

        // page 1: athletes
        click(panel, R.id.athlete_text);
        pickAthlete(tagging, "Ann Lee");
        // Save must be enabled once an athlete has been picked.
        assertTrue(panel.findViewById(R.id.savetext).isEnabled());
        click(panel, R.id.savetext);

        assertEquals("Kick serve", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.tag_technique)).getText().toString());
        assertEquals("Ann Lee", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.tag_athlete)).getText().toString());
        String dbId = String.valueOf(video.getDatabaseId());
        // Exactly one mapping joins the video to a Kick serve/Tennis tag whose tag_last_used was
        // set.
        assertEquals(1, count("SELECT COUNT(*) FROM video_tags_map m JOIN video_tags t ON t._id = m.video_tag_id"
                + " WHERE m.video_id = ? AND t.tag_name = 'Kick serve' AND t.sub_tag_name = 'Tennis' AND t.tag_last_used > 0", dbId));
        // The video has no other tag mapping.
        assertEquals(1, count("SELECT COUNT(*) FROM video_tags_map WHERE video_id = ?", dbId));
        // The chosen athlete is linked to the video.
        assertEquals(1, count("SELECT COUNT(*) FROM videos_person_map WHERE video_id = ? AND video_athlete_id = ?",
                dbId, String.valueOf(ann.getDatabaseId())));
        // the untagged video's placeholder athlete, saved with the technique, never joins the team
        assertEquals(0, count("SELECT COUNT(*) FROM athlete_map_table m JOIN people p ON p._id = m.athlete_id"
                + " WHERE p.g_id = 'UNKNOWN_ATHLETE'"));

        // Save retags the cloud copy twice at once, on two connections: for the technique (with the
        // athlete held before) and for the athlete, so the server may keep either athlete;
        // theCloudCopyIsRetaggedWithANameInAnotherScript checks the athlete's retag
        idleUntil("the cloud copy retagged", () -> {
            // Polls the server's JSON for the video until the technique name and an athlete object
            // are both there.
            JsonObject onServer = TestEnv.serverVideo(video.getVideoId());
            // has("technique") is checked first, so getAsJsonObject is never called on a missing
            // member.
            return onServer.has("technique") && "Kick serve".equals(onServer.getAsJsonObject("technique").get("name").getAsString())
                    && onServer.get("athlete").isJsonObject();
        });
        // A GET with empty teammates and updated_after at the epoch lists the whole server team;
        // it waits until Ann's guId appears.
        idleUntil("the athlete on the server's team", () -> rest("GET",
                "{\"teammates\":[],\"updated_after\":\"1970-01-01 00:00:00 +0000\"}").toString().contains(ann.getGuId()));
        assertFalse(rest("GET", "{\"teammates\":[],\"updated_after\":\"1970-01-01 00:00:00 +0000\"}")
                .toString().contains("UNKNOWN_ATHLETE"));
    }

    // J18: the cloud copy is retagged with the athlete's name as written, in any script.
    @Test
    public void theCloudCopyIsRetaggedWithANameInAnotherScript() {
        TestEnv.loginTestUser();
        // Both names are in a non-Latin script; the server must store them exactly as written.
        Person anna = athlete("Анна", "Ли");
        // Tagged with a technique but with no athlete.
        Video video = LibrarySupport.storeVideo("Serve", "Tennis", null, new java.util.Date(), false);
        // The server needs a copy under this id for the retag to reach it.
        TestEnv.putOnServer("tagging-test", video.getVideoId(), new byte[]{0, 0, 0, 24});
        // Calls the retag directly with the athlete, without going through the panel.
        VideosSyncManager.updateVideoCloudTagData(RuntimeEnvironment.getApplication(), video, anna);
        idleUntil("the cloud copy retagged", () -> TestEnv.serverVideo(video.getVideoId()).get("athlete").isJsonObject());
        // The server's athlete name is the first and last name joined by one space.
        assertEquals("Анна Ли", TestEnv.serverVideo(video.getVideoId()).getAsJsonObject("athlete").get("name").getAsString());
    }

    // J18 + J19: the system rebuilds the tagging panel and its add dialogs (here on a
    // configuration change) without the callbacks of the screen that opened them, so they close;
    // opened again, the panel tags the video.
    @Test
    public void panelAndAddDialogsRebuiltBySystemCloseAndTaggingWorksAgain() {
        TestEnv.loginTestUser();
        athlete("Ann", "Lee");
        openPlayer(uploadedVideo());
        // One pass per page: technique, then athlete, each with its own "+" dialog.
        for (int page : new int[] {R.id.tech_text, R.id.athlete_text}) {
            // The panel is reopened on each pass, because the previous recreate closed it.
            View panel = openTagging().getView();
            click(panel, page);
            click(panel, R.id.addButton);
            assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

            // recreate() rebuilds the activity while the controller stays the same; the field is
            // updated to the new instance.
            activity = (PlayMovieNativeActivity) controller.recreate().get();
            settle();
            // Neither the add dialog nor the panel survives the rebuild.
            assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
            assertNull(activity.getSupportFragmentManager().findFragmentByTag(TaggingFragment.TAG));
        }

        // Tagging on the rebuilt activity still reaches the action bar.
        TaggingFragment tagging = openTagging();
        click(tagging.getView(), R.id.athlete_text);
        pickAthlete(tagging, "Ann Lee");
        click(tagging.getView(), R.id.savetext);
        assertEquals("Ann Lee", ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.tag_athlete)).getText().toString());
    }

    // J18 in the recorder: the technique and athlete chosen on the tag bar are stored at once (tag
    // row used now, athlete on the team and the server's team) and kept for the next recording,
    // also an athlete just added with "+".
    @Test
    public void recorderTagsTheNextRecording() {
        // The returned person supplies the account id for the added athlete's guId below.
        Person me = TestEnv.loginTestUser();
        Person ann = athlete("Ann", "Lee");
        // A stored Smash/Tennis video dated at the epoch puts Smash in the technique chooser
        // without being a recent recording.
        LibrarySupport.storeVideo("Smash", "Tennis", ann, new java.util.Date(0), false);
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        info.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 with ShadowCamera, for CameraActivity to find.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, info);
        ActivityController<com.quataza.app.activities.CameraActivity> camera =
                Robolectric.buildActivity(com.quataza.app.activities.CameraActivity.class).setup();
        // Stored so tearDown closes the recorder if the test fails.
        controller = camera;
        settle();
        android.app.Activity recorder = camera.get();

        recorder.findViewById(R.id.tag_layout).performClick();
        settle();
        // In the recorder, the panel lives in the child manager of the fragment in placeHolder,
        // not in the activity's manager.
        Fragment capture = ((android.support.v4.app.FragmentActivity) recorder).getSupportFragmentManager()
                .findFragmentById(R.id.placeHolder);
        TaggingFragment tagging = null;
        for (Fragment fragment : capture.getChildFragmentManager().getFragments()) {
            if (fragment instanceof TaggingFragment) {
                tagging = (TaggingFragment) fragment;
            }
        }
        assertNotNull(tagging);
        View panel = tagging.getView();
        click(panel, R.id.tech_text);
        pickRow(tagging, com.quataza.app.fragments.TechniqueChooserFragment.class, R.id.tag_text, "Smash");
        click(panel, R.id.athlete_text);
        click(panel, R.id.addButton);
        // The add-athlete dialog is also in that child manager, tagged "dialog".
        View form = ((DialogFragment) capture.getChildFragmentManager().findFragmentByTag("dialog")).getView();
        ((EditText) form.findViewById(R.id.athlete_name)).setText("Bob Ray");
        click(form, R.id.addAthleteButton);
        // Taken before Save, so tag_last_used >= before proves that Save stamped the tag.
        long before = System.currentTimeMillis();
        click(panel, R.id.savetext);

        assertEquals("Smash", ((TextView) recorder.findViewById(R.id.tag_technique)).getText().toString());
        assertEquals("Bob Ray", ((TextView) recorder.findViewById(R.id.tag_athlete)).getText().toString());
        assertEquals(1, count("SELECT COUNT(*) FROM video_tags WHERE tag_name = 'Smash' AND sub_tag_name = 'Tennis'"
                + " AND tag_last_used >= ?", String.valueOf(before)));
        // The guId is the account id, a colon, then the name, the same form as athlete() builds.
        String bob = me.getAccountId() + ":Bob Ray";
        idleUntil("the athlete on the server's team", () -> rest("GET",
                "{\"teammates\":[],\"updated_after\":\"1970-01-01 00:00:00 +0000\"}").toString().contains(bob));

        // The first recorder is closed and a fresh one built without saved state, so the kept
        // athlete must come from stored data; tearDown then closes the second.
        camera.pause().stop().destroy();
        controller = Robolectric.buildActivity(com.quataza.app.activities.CameraActivity.class).setup();
        settle();
        assertEquals("Bob Ray", ((TextView) controller.get().findViewById(R.id.tag_athlete)).getText().toString());
    }
}
