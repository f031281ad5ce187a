/*
 * Robolectric tests of upkeep around the app's data: marking interrupted transfers failed at
 * start-up, upgrading the database from older versions, wiping all content, and recording
 * sessions. storeVideo makes video rows with a small file on disk, which both the transfer and the
 * wipe tests rely on. writeVersion1 builds a version 1 database with raw SQL, and schema reads any
 * database into a sorted map of tables and columns. The migration test compares that map for each
 * upgraded database against a freshly made one.
 */
package com.quataza.app.start;

import static com.quataza.app.testing.TestEnv.context;
import static com.quataza.app.testing.TestEnv.idleUntil;
import static com.quataza.app.testing.TestEnv.statusOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.contentproviders.ActivityContentProvider;
import com.quataza.app.contentproviders.VideoContentProvider;
import com.quataza.app.contentproviders.VideoPersonMapContentProvider;
import com.quataza.app.contentproviders.VideoTagMapContentProvider;
import com.quataza.app.daos.CommentDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.database.DBAdapter;
import com.quataza.app.database.MigrationAssistant;
import com.quataza.app.models.Person;
import com.quataza.app.models.UBActivity;
import com.quataza.app.models.Video;
import com.quataza.app.network.VideoProgressStateManager;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.DebugUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** J42 interrupted transfers, J43 database versions, J44 wipe all content, J45 session reports. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /**
     * Each call persists a new recording-type video with the given status, creates its directory
     * and writes a four-byte file at its video path, so the wipe test has files to see removed.
     */
    private static Video storeVideo(Video.VideoStatus status) throws IOException {
        Video video = Video.createVideoForRecording();
        video.setVideoStatus(status);
        VideoDAO.persistToDatabase(context().getContentResolver(), video);
        video.stageDirectory();
        try (FileOutputStream out = new FileOutputStream(video.getVideoFilePath())) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        return video;
    }

    @Test
    public void transfersInterruptedByTheLastProcessAreMarkedFailedAtStart() throws IOException {
        TestEnv.loginTestUser();
        Video downloading = storeVideo(Video.VideoStatus.DOWNLOADING);
        Video uploading = storeVideo(Video.VideoStatus.UPLOADING);
        Video reviewing = storeVideo(Video.VideoStatus.CREATING_REVIEW);
        Video finished = storeVideo(Video.VideoStatus.NONE);
        // Only the three in-progress videos are marked in the progress manager; the finished one
        // is left unmarked.
        VideoProgressStateManager progress = new VideoProgressStateManager();
        progress.markVideoAsDownloading(downloading.getDatabaseId());
        progress.markVideoAsUploading(uploading.getDatabaseId());
        progress.markVideoAsReviewing(reviewing.getDatabaseId());

        // The next process starts.
        ((QuatazaApplication) RuntimeEnvironment.getApplication()).onCreate();

        assertEquals(Video.VideoStatus.DOWNLOAD_FAILED, statusOf(downloading));
        assertEquals(Video.VideoStatus.UPLOAD_FAILED, statusOf(uploading));
        assertEquals(Video.VideoStatus.REVIEW_FAILED, statusOf(reviewing));
        assertEquals(Video.VideoStatus.NONE, statusOf(finished));
    }

    private static Map<String, TreeSet<String>> schema(SQLiteDatabase db) {
        // TreeMap and TreeSet sort the table and column names, so two schemas compare equal
        // whatever order SQLite lists them in.
        Map<String, TreeSet<String>> tables = new TreeMap<>();
        // SQLite's own tables and android_metadata are skipped, so only the app's tables are
        // counted and compared.
        Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        while (names.moveToNext()) {
            TreeSet<String> columns = new TreeSet<>();
            Cursor info = db.rawQuery("PRAGMA table_info(" + names.getString(0) + ")", null);
            while (info.moveToNext()) {
                columns.add(info.getString(info.getColumnIndex("name")));
            }
            info.close();
            tables.put(names.getString(0), columns);
        }
        names.close();
        return tables;
    }

    /** The version 1 schema (before Migration_1_2), with one person, one tag and one video. */
    private static void writeVersion1(Context context) {
        // The file is opened directly rather than through DBAdapter, so the version set at the end
        // is what DBAdapter later finds and upgrades from.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("quataza.db"), null);
        db.execSQL("create table people (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id text,"
                + " g_id text not null, first_name text, last_name text, email text, is_elite boolean,"
                + " is_featured boolean, profile_pic_url text, user_type text, UNIQUE (g_id))");
        db.execSQL("create table video_tags (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " tag_name text not null, sub_tag_name text)");
        db.execSQL("create table videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, video_id text not null unique,"
                + " title text, directory text, source_type integer, notes text,"
                + " recording_date integer not null, updated_date integer not null, video_type integer,"
                + " view_count integer DEFAULT 0, like_count integer DEFAULT 0, video_status integer DEFAULT 0,"
                + " share_url text, preview_video_url text, thumbnail_url text, video_url text,"
                + " video_short_id text, privacy_type integer DEFAULT 0)");
        db.execSQL("create table video_tags_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " video_id integer not null CHECK (video_id > 0),"
                + " video_tag_id integer not null CHECK (video_tag_id > 0), UNIQUE (video_id, video_tag_id))");
        db.execSQL("create table videos_person_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " video_id integer not null, video_owner_id integer CHECK (video_owner_id > 0),"
                + " video_athlete_id integer CHECK (video_athlete_id > 0))");
        db.execSQL("create table athlete_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, athlete_id integer,"
                + " owner_id integer)");
        // The map row names owner 1 but leaves video_athlete_id empty; after migration the test
        // expects that video to join to a person whose g_id is UNKNOWN_ATHLETE.
        db.execSQL("INSERT INTO people (account_id, g_id, first_name) VALUES (?, ?, ?)",
                new Object[]{"acc-1", "guid-1", "Old"});
        db.execSQL("INSERT INTO videos (video_id, title, recording_date, updated_date) VALUES (?, ?, ?, ?)",
                new Object[]{"video-1", "Serve", 1000, 2000});
        db.execSQL("INSERT INTO videos_person_map (video_id, video_owner_id) VALUES (?, ?)",
                new Object[]{1, 1});
        db.setVersion(1);
        db.close();
    }

    @Test
    public void databaseIsMadeAtVersion6AndMigratedFromEachOlderVersion() {
        Context context = context();
        // The freshly made database must be at version 6 with eight tables, and its schema becomes
        // the reference for every migrated copy.
        SQLiteDatabase fresh = DBAdapter.getInstance().db;
        assertEquals(6, fresh.getVersion());
        Map<String, TreeSet<String>> version6 = schema(fresh);
        assertEquals(8, version6.size());
        fresh.close();

        // For each start version, a version 1 file is rebuilt and MigrationAssistant is asked to
        // run its up migrations from 1 to that version, for example 1 to 3 with the version then
        // set to 3. Opening through DBAdapter must then upgrade it to 6. From 1 no migration runs
        // here.
        for (int from = 1; from <= 5; from++) {
            // The old file is deleted so each round starts from an empty database.
            context.deleteDatabase("quataza.db");
            writeVersion1(context);
            if (from > 1) {
                SQLiteDatabase old = SQLiteDatabase.openDatabase(context.getDatabasePath("quataza.db").getPath(),
                        null, SQLiteDatabase.OPEN_READWRITE);
                new MigrationAssistant(context).runUpMigrations(old, 1, from);
                old.setVersion(from);
                old.close();
            }

            SQLiteDatabase migrated = new DBAdapter(context).db;
            assertEquals("from " + from, 6, migrated.getVersion());
            assertEquals("from " + from, version6, schema(migrated));
            // The video written at version 1 must survive and be joined through the person map's
            // athlete column.
            Cursor video = migrated.rawQuery("SELECT v.video_id, p.g_id FROM videos v"
                    + " JOIN videos_person_map m ON m.video_id = v._id"
                    + " JOIN people p ON p._id = m.video_athlete_id", null);
            assertTrue("from " + from, video.moveToFirst());
            assertEquals("video-1", video.getString(0));
            assertEquals("UNKNOWN_ATHLETE", video.getString(1));
            video.close();
            migrated.close();
        }
    }

    private static int count(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // A null cursor counts as zero rows, so a provider that returns nothing reads as empty.
        int count = cursor == null ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    @Test
    public void wipeAllContentRemovesVideosFilesRowsAndSyncPrefs() throws IOException {
        Person me = TestEnv.loginTestUser();
        ContentResolver resolver = context().getContentResolver();
        Video first = storeVideo(Video.VideoStatus.NONE);
        Video second = storeVideo(Video.VideoStatus.NONE);
        CommentDAO.saveCommentForVideo(resolver, UBActivity.createCommentActivity(first, me, "Nice serve"), first);
        SharedPreferences prefs = context().getSharedPreferences("QuatazaPreferences", 0);
        // The sync key lives in the main preferences under the user's database id; the
        // share-contacts file name also carries that id.
        prefs.edit().putLong(me.getDatabaseId() + "_video_sync_key", 12345L).apply();
        context().getSharedPreferences(me.getDatabaseId() + "_QuatazaPrefShareContacts", 0)
                .edit().putString("a@example.com", "A").apply();
        // One comment row must exist before the wipe, so the zero counted after it shows the wipe
        // removed it.
        assertEquals(1, count(resolver, ActivityContentProvider.CONTENT_URI));

        // The wipe runs in the background, so the checks below wait for it to finish first.
        DebugUtils.deleteAllContentInBackground(context());

        // The sync key is the task's last step.
        idleUntil("content wiped", () -> !prefs.contains(me.getDatabaseId() + "_video_sync_key"));
        assertEquals(0, count(resolver, ActivityContentProvider.CONTENT_URI));
        assertEquals(0, count(resolver, VideoContentProvider.CONTENT_URI));
        assertEquals(0, count(resolver, VideoPersonMapContentProvider.CONTENT_URI));
        assertEquals(0, count(resolver, VideoTagMapContentProvider.CONTENT_URI));
        // Both video directories, with the files written by storeVideo, must be gone from disk.
        assertFalse(new File(first.getDirectory()).exists());
        assertFalse(new File(second.getDirectory()).exists());
        assertTrue(context().getSharedPreferences(me.getDatabaseId() + "_QuatazaPrefShareContacts", 0)
                .getAll().isEmpty());
    }

    @Test
    public void launchForegroundAndBackgroundAreReportedToTheSessionHandler() {
        TestEnv.loginTestUser();
        SharedPreferences session = context().getSharedPreferences("QuatazaSessionPreferences", 0);

        ActivityController<CentralActivity> controller = TestEnv.launch();
        // The first launch sets launch_count to 1 and marks the app as in a session.
        assertEquals(1, session.getInt("launch_count", 0));
        assertTrue(session.getBoolean("in_session", false));

        // Home: the window loses focus, then the activity stops.
        controller.windowFocusChanged(false).pause().stop();
        // Going to the background counts one session and clears in_session.
        assertEquals(1, session.getInt("session_count", 0));
        assertFalse(session.getBoolean("in_session", true));

        // Coming back to the foreground restores in_session without counting another launch.
        controller.restart().start().resume();
        assertTrue(session.getBoolean("in_session", false));
        assertEquals(1, session.getInt("launch_count", 0));
    }
}
