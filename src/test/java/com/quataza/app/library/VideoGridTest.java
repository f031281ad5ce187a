/*
 * Drives CentralActivity's Videos grid under Robolectric. Most tests log in, store videos directly
 * through the LibrarySupport helpers, launch the activity, and read the tile that tile(grid,
 * video) finds for each video. The main looper is paused, so download events, thumbnail tasks and
 * Picasso loads take effect only when idle or idleUntil runs it. afterThumbnailTasks waits behind
 * a no-op AsyncTask so that every earlier task has delivered. One test selects the community tab
 * by code and checks the content frame. The last test uses VideoContentProvider through the
 * resolver and a content observer, without the grid.
 */
package com.quataza.app.library;

import static com.quataza.app.library.LibrarySupport.athlete;
import static com.quataza.app.library.LibrarySupport.choose;
import static com.quataza.app.library.LibrarySupport.comment;
import static com.quataza.app.library.LibrarySupport.grid;
import static com.quataza.app.library.LibrarySupport.idleUntil;
import static com.quataza.app.library.LibrarySupport.setStatus;
import static com.quataza.app.library.LibrarySupport.storeVideo;
import static com.quataza.app.library.LibrarySupport.tile;
import static com.quataza.app.testing.TestEnv.count;
import static com.quataza.app.testing.TestEnv.idle;
import static com.quataza.app.testing.TestEnv.launch;
import static com.quataza.app.testing.TestEnv.resolver;
import static com.quataza.app.testing.TestEnv.thumbnail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.quataza.app.activities.CameraActivity;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.activities.PlayMovieNativeActivity;
import com.quataza.app.contentproviders.VideoContentProvider;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.downloads.DownloadEvent;
import com.quataza.app.downloads.DownloadManager;
import com.quataza.app.fragments.CommunityFragment;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoCloudInfo;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.view.VideoGridItemView;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** J8 the Videos grid, its tiles and their taps; J46 the community tab. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VideoGridTest {

    /**
     * Calendar months are zero-based, so callers pass constants such as Calendar.MARCH. set leaves
     * the millisecond field from the current time, so two calls with equal arguments may still
     * differ by under a second.
     */
    private static Date date(int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, month, day, hour, minute, 0);
        return calendar.getTime();
    }

    // J8: one tile per stored video with its thumbnail, date, "athlete | technique" line and
    // comment count; a running download shows its progress, a failed upload its retry overlay,
    // a cloud-only video its cloud icon; a tap plays the video.
    @Test
    public void gridShowsTheVideosAndATapPlays() {
        TestEnv.loginTestUser();
        Person ann = athlete("Ann", "Lee");
        // The hour 15 and minute 7 given here are what the tile must show as "3:07 pm".
        Video serve = storeVideo("Serve", "Tennis", ann, date(Calendar.MARCH, 5, 15, 7), true);
        thumbnail(serve);
        comment(serve, "Nice serve");
        Video downloading = storeVideo(null, null, null, date(Calendar.MARCH, 4, 9, 0), false);
        Video failed = storeVideo(null, null, null, date(Calendar.MARCH, 3, 9, 0), true);
        setStatus(failed, Video.VideoStatus.UPLOAD_FAILED);
        Video cloud = storeVideo(null, null, null, date(Calendar.MARCH, 2, 9, 0), false);
        VideoCloudInfo cloudInfo = new VideoCloudInfo();
        cloudInfo.videoUrl = TestEnv.serverRoot() + "/grid-test/cloud.mp4";
        cloud.setVideoCloudInfo(cloudInfo);
        // The cloud video gets a video URL and is written back, so the grid sees it as held in the
        // cloud.
        VideoDAO.updateVideo(resolver(), cloud);

        CentralActivity activity = launch().get();
        // A download of the second video runs: the app's background handler keeps its progress.
        DownloadManager.getSharedDownloadManager().getDownloadCallbackBus()
                .post(DownloadEvent.downloadStartEvent(downloading.getDatabaseId(), 200));
        DownloadManager.getSharedDownloadManager().getDownloadCallbackBus()
                .post(DownloadEvent.downloadProgressEvent(downloading.getDatabaseId(), 200, 100));
        // Delivers the posted download events and the grid's first layout before any tile is read.
        idle();

        GridView grid = grid(activity);
        // One tile for each of the four stored videos.
        assertEquals(4, grid.getAdapter().getCount());
        // newest first
        assertEquals((long) serve.getDatabaseId(), grid.getAdapter().getItemId(0));

        VideoGridItemView serveTile = (VideoGridItemView) tile(grid, serve);
        assertNotNull(serveTile);
        assertEquals(View.VISIBLE, serveTile.getDefaultStatusView().getVisibility());
        // The date text is the month name in capitals followed by the day.
        assertEquals("MARCH 5", serveTile.getDefaultStatusView().getVideoDateText().getText().toString());
        assertEquals("3:07 pm", serveTile.getDefaultStatusView().getVideoTimeText().getText().toString());
        assertEquals("Ann Lee | Serve", serveTile.getDefaultStatusView().getVideoTagText().getText().toString());
        // One stored comment gives "1". The downloading tile, which has no comments, shows "+"
        // instead.
        assertEquals("1", serveTile.videoCommentCount.getText().toString());
        assertEquals(View.INVISIBLE, serveTile.getCloudIconImageView().getVisibility());
        idleUntil("the thumbnail loaded", () -> serveTile.getThumbnailImageView().getDrawable() != null);

        VideoGridItemView downloadingTile = (VideoGridItemView) tile(grid, downloading);
        assertEquals(View.VISIBLE, downloadingTile.getProgressView().getVisibility());
        assertEquals("50%", downloadingTile.getProgressView().getPercentText().getText().toString());
        assertEquals(50, downloadingTile.getProgressView().getProgressBar().getProgress());
        assertEquals("+", downloadingTile.videoCommentCount.getText().toString());
        // While the progress view shows, the default status view is hidden.
        assertEquals(View.GONE, downloadingTile.getDefaultStatusView().getVisibility());

        VideoGridItemView failedTile = (VideoGridItemView) tile(grid, failed);
        assertEquals(View.VISIBLE, failedTile.getFailedView().getVisibility());
        // For a failed upload the failed overlay shows and the progress view stays hidden.
        assertEquals(View.GONE, failedTile.getProgressView().getVisibility());

        // the default technique and the unknown athlete are not shown
        VideoGridItemView cloudTile = (VideoGridItemView) tile(grid, cloud);
        assertEquals(View.VISIBLE, cloudTile.getCloudIconImageView().getVisibility());
        assertEquals(View.GONE, cloudTile.getDefaultStatusView().getVideoTagText().getVisibility());

        // Position 0 and the database id are passed so the grid's click listener sees the serve
        // tile as tapped.
        grid.performItemClick(serveTile, 0, serve.getDatabaseId());
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayMovieNativeActivity.class.getName(), played.getComponent().getClassName());
        // The player is told which video to play through its database id; -1 marks a missing
        // extra.
        assertEquals((long) serve.getDatabaseId(), played.getLongExtra("com.quataza.extras.videoId", -1));

        // the recorder is reached from the grid's action bar
        choose(activity, "Record");
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // J8/J29: the failed overlay of a download retries it; the movie comes from the cloud and the
    // tile returns to its plain state.
    @Test
    public void failedDownloadTileRetries() {
        TestEnv.loginTestUser();
        // Gives the device 2000 MB of free space before the download is retried.
        TestEnv.freeSpaceMb(2000);
        Video video = storeVideo(null, null, null, date(Calendar.MARCH, 1, 9, 0), false);
        // 4096 zero bytes. The downloaded file must have exactly this length.
        byte[] movie = new byte[4096];
        TestEnv.putObject("grid-test", video.getVideoId() + ".mp4", movie);
        VideoCloudInfo cloudInfo = new VideoCloudInfo();
        cloudInfo.videoUrl = TestEnv.serverRoot() + "/grid-test/" + video.getVideoId() + ".mp4";
        video.setVideoCloudInfo(cloudInfo);
        setStatus(video, Video.VideoStatus.DOWNLOAD_FAILED);

        CentralActivity activity = launch().get();
        VideoGridItemView videoTile = (VideoGridItemView) tile(grid(activity), video);
        assertEquals(View.VISIBLE, videoTile.getFailedView().getVisibility());

        // Tapping the failed overlay starts the download again from the stored cloud URL.
        videoTile.getFailedView().performClick();
        // The download counts as done only when the file exists and the stored status is back to
        // NONE.
        idleUntil("the download done", () -> video.doesVideoFileExist()
                && VideoDAO.findVideoByDBId(resolver(), video.getDatabaseId(), false, false).getVideoStatus() == Video.VideoStatus.NONE);
        assertEquals(movie.length, new java.io.File(video.getVideoFilePath()).length());
        // The tile is looked up again, because the grid may have rebuilt its views after the
        // status changed.
        idleUntil("the tile refreshed", () -> tile(grid(activity), video).findViewById(R.id.videoDefaultOverlay).getVisibility() == View.VISIBLE);
    }

    // J46: the community tab has no drawer row; selecting it by code swaps it into the content frame.
    @Test
    public void communityTabOpensByCode() {
        TestEnv.loginTestUser();
        CentralActivity activity = launch().get();

        // The community tab has no drawer row, so it is selected by its menu option.
        activity.selectDrawerItem(CentralActivity.MenuOption.COMMUNITY);
        idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof CommunityFragment);
        // The swap is added to the back stack, so back returns to the previous screen.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    // J8: a tile the grid hands to another video while the thumbnail of the one it showed is
    // still being made does not get that thumbnail.
    @Test
    public void aRecycledTileGetsNoThumbnailOfItsFormerVideo() {
        TestEnv.loginTestUser();
        Video made = storeVideo(null, null, null, date(Calendar.MARCH, 7, 9, 0), true);
        storeVideo(null, null, null, date(Calendar.MARCH, 6, 9, 0), false);
        CentralActivity activity = launch().get();
        GridView grid = grid(activity);
        // the first try finds no frame; from now on the device's decoder gives one
        afterThumbnailTasks();
        ShadowMediaMetadataRetriever.addMetadata(made.getVideoFilePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(made.getVideoFilePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        ShadowMediaMetadataRetriever.addMetadata(made.getVideoFilePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(made.getVideoFilePath(), 500000, Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));

        // newest first: a new tile shows the first video, then at once the second
        View recycled = grid.getAdapter().getView(0, null, grid);
        grid.getAdapter().getView(1, recycled, grid);
        afterThumbnailTasks();

        // The thumbnail file was still written for the first video; only its display on the reused
        // tile is withheld.
        assertTrue("the thumbnail was made", made.getThumbnailFile().exists());
        ImageView thumb = ((VideoGridItemView) recycled).getThumbnailImageView();
        // Picasso's targetToAction map holds its pending loads by target. The reused ImageView
        // must not appear in it, and it must show no image.
        Map<Object, ?> loading = ReflectionHelpers.getField(Picasso.with(activity), "targetToAction");
        assertFalse(loading.containsKey(thumb));
        assertNull(thumb.getDrawable());
    }

    /** Runs the main looper until the thumbnail tasks started so far (one after another) have delivered. */
    private static void afterThumbnailTasks() {
        // execute uses AsyncTask's serial executor, so this no-op task runs only after every task
        // queued before it. Its status turns FINISHED only once its result is delivered on the
        // main looper, which is why idleUntil drives that looper.
        AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        idleUntil("the thumbnail tasks done", () -> last.getStatus() == AsyncTask.Status.FINISHED);
    }

    // The grid's videos through their provider: a row's URI with a caller's selection changes that
    // row alone, the tag join answers all its columns, and an updated video is announced.
    @Test
    public void theVideoProviderKeepsToItsRowsAndAnnouncesUpdates() {
        TestEnv.loginTestUser();
        Video first = storeVideo(null, null, null, date(Calendar.MARCH, 1, 9, 0), false);
        Video second = storeVideo(null, null, null, date(Calendar.MARCH, 2, 9, 0), false);
        // The URI names only the first row, while the caller's selection is added on top of it.
        Uri firstUri = ContentUris.withAppendedId(VideoDAO.getContentURI(), first.getDatabaseId());
        String[] zeros = {"0", "0"};
        ContentValues notes = new ContentValues();
        notes.put("notes", "first only");
        // A count of exactly 1 shows that the update changed only the row the URI names. The count
        // query and the delete below confirm this, and the second video still reloads.
        assertEquals(1, resolver().update(firstUri, notes, "is_archived = ? OR is_review = ?", zeros));
        assertEquals(1, count("SELECT COUNT(*) FROM videos WHERE notes = 'first only'"));
        assertEquals(1, resolver().delete(firstUri, "is_archived = ? OR is_review = ?", zeros));
        assertNotNull(TestEnv.reload(second));

        // With a null projection the join must still answer the tag's columns, such as
        // tag_tag_name. The try block closes the cursor.
        try (Cursor all = resolver().query(VideoContentProvider.VIDEO_TAG_JOIN_CONTENT_URI, null, null, null, null)) {
            assertTrue(all.getColumnIndex("tag_tag_name") >= 0 && all.getCount() > 0);
        }

        AtomicInteger told = new AtomicInteger();
        // The observer is registered on the base videos URI. With a null handler, onChange runs on
        // the thread that sends the notice, so the count can be read without idling.
        resolver().registerContentObserver(VideoDAO.getContentURI(), false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told.incrementAndGet();
            }
        });
        // Changing the second video's status updates it through the provider, which must notify
        // the observer at least once.
        setStatus(second, Video.VideoStatus.UPLOAD_FAILED);
        assertTrue(told.get() > 0);
    }
}
