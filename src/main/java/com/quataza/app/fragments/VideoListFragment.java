/*
 * Shows the logged-in person's videos as a grid of tiles and keeps that grid current while syncs,
 * imports, uploads, downloads and reviews report on their event buses. onCreateView builds the
 * adapter and the pull-to-refresh layout. onResume reads the filter preferences, which are keyed
 * by the host activity's class name, and queries again. Bus subscriptions last only from onStart
 * to onStop. Event handlers pass grid updates to refreshGrid, which either rebuilds the cursor or
 * only redraws the tiles. The tiles call back through CustomTileCallback to read the progress maps
 * and to cancel or retry transfers.
 */
package com.quataza.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.elritec.quataza.upload.UploadEngine;
import com.elritec.quataza.upload.models.UploadEvent;
import com.squareup.otto.Subscribe;
import com.quataza.app.activities.CameraActivity;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.activities.CommentActivity;
import com.quataza.app.adapters.VideoTileCursorAdapter;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.downloads.DownloadEvent;
import com.quataza.app.downloads.DownloadManager;
import com.quataza.app.importer.FileImporter;
import com.quataza.app.importer.ImportEvent;
import com.quataza.app.models.Video;
import com.quataza.app.network.BackgroundVideoEventHandler;
import com.quataza.app.network.FileProgress;
import com.quataza.app.network.VideoShareManager;
import com.quataza.app.network.VideoSyncEvent;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.review.ReviewEvent;
import com.quataza.app.review.ReviewGenerator;
import com.quataza.app.review.ReviewVideoData;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.view.QuatazaGridView;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The Videos screen: a grid of the logged-in person's videos, newest first, narrowed by the
 * filters FilterOptionsFragment saved for the hosting activity. Pulling the grid down runs the
 * timeline sync. Tiles show transfer progress from the Application's BackgroundVideoEventHandler
 * and cancel or retry downloads, uploads and reviews. The menu opens the filter options and the
 * recorder.
 */
public class VideoListFragment extends Fragment implements VideoTileCursorAdapter.CustomTileCallback {

    public static final String TAG = VideoListFragment.class.getSimpleName();

    /**
     * Item ids for the two entries added in onCreateOptionsMenu; onOptionsItemSelected switches on
     * these values.
     */
    private static final int MENU_FILTER = 1;
    private static final int MENU_RECORD = 2;

    private QuatazaGridView mGridView;
    private View mEmptyView;
    private PullToRefreshLayout mPullToRefreshLayout;
    private VideoTileCursorAdapter mVideoAdapter;
    /**
     * Null when the host does not implement the interface, and again after onDetach. In both cases
     * a tap on a playable tile does nothing.
     */
    private VideoListFragmentListener mListener;

    /**
     * Implemented by the activities that host the grid; a tap on a tile with a local file ends
     * here.
     */
    public interface VideoListFragmentListener {
        public void onVideoClicked(Video video);
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change or process death.
     */
    public VideoListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts without the listener are accepted rather than rejected; videoTileClicked checks
        // for null before using it.
        if (context instanceof VideoListFragmentListener) {
            mListener = (VideoListFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, so the Filter and
        // Record items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_list, container, false);
        mGridView = (QuatazaGridView) view.findViewById(R.id.video_grid);
        // Shown by loadVideos rather than through setEmptyView, which would hide the grid and so
        // leave nothing to pull down on an empty library.
        mEmptyView = view.findViewById(R.id.emptyView);

        // Two tiles across in portrait, three in landscape; the thumbnails fill the column width
        // at 4:3.
        int columns = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // On a portrait screen 1080 pixels wide, each tile is 1080 / 2 = 540 pixels wide and 540 *
        // 3 / 4 = 405 pixels high. Integer division drops any remainder.
        int thumbWidth = metrics.widthPixels / columns;
        int thumbHeight = thumbWidth * 3 / 4;
        mGridView.setNumColumns(columns);

        mVideoAdapter = new VideoTileCursorAdapter(getActivity());
        // The arguments go in the order height, then width. The fragment itself is passed as the
        // callback that tiles use for progress and actions.
        mVideoAdapter.setupAdapter(thumbHeight, thumbWidth, this);
        mGridView.setAdapter(mVideoAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item id is the video's database id.
                videoTileClicked(id);
            }
        });

        setUpViewRefresher(view);

        return view;
    }

    private void setUpViewRefresher(View view) {
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // allChildrenArePullable lets a pull start on any child of the layout. That includes the
        // empty view, which is why it is not attached to the grid as its empty view.
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .scrollDistance(.5f)
                        .build())
                .allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        syncVideos();
                    }
                })
                .setup(mPullToRefreshLayout);
        // This cast only works while the layout uses the library's DefaultHeaderTransformer; any
        // other header transformer throws ClassCastException here.
        DefaultHeaderTransformer headerTransformer = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
        headerTransformer.setProgressBarColor(getResources().getColor(R.color.theme_dark));
    }

    /**
     * Bus registration spans only onStart to onStop, like TeamFragment's.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Each register here has a matching unregister in onStop. Events posted while the fragment
        // is stopped are missed, and the loadVideos call in onResume makes up for them.
        VideosSyncManager.getVideoSyncBus().register(this);
        UploadEngine.getSharedUploadEngine().getUploadCallbackBus().register(this);
        DownloadManager.getSharedDownloadManager().getDownloadCallbackBus().register(this);
        ReviewGenerator.getReviewGeneratorBus().register(this);
        FileImporter.getImportCallbackBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        VideosSyncManager.getVideoSyncBus().unregister(this);
        UploadEngine.getSharedUploadEngine().getUploadCallbackBus().unregister(this);
        DownloadManager.getSharedDownloadManager().getDownloadCallbackBus().unregister(this);
        ReviewGenerator.getReviewGeneratorBus().unregister(this);
        FileImporter.getImportCallbackBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar title and drawer state are set again on each resume, because a filter
        // screen shown in the same content frame may have changed them.
        setupMenu();

        // Filters saved while this screen was away take effect now, from the top of the grid.
        SharedPreferences prefs = getPreferences();
        // The flag is cleared before loading. A later resume without a new filter then keeps the
        // scroll position, and only a fresh filter change jumps to the top.
        boolean isFilterUpdated = prefs.getBoolean(getActivityName() + "is_filter_updated", false);
        if (isFilterUpdated) {
            prefs.edit().putBoolean(getActivityName() + "is_filter_updated", false).apply();
        }
        loadVideos();
        if (isFilterUpdated) {
            // The jump to the first tile comes after loadVideos, so it applies to the newly
            // filtered cursor.
            mGridView.setSelection(0);
        }

        // A sync that started while this view was away shows the spinner again. The sync's
        // completed or failed event clears it through videoSyncEvent.
        if (mPullToRefreshLayout != null && VideosSyncManager.getSharedInstance().isSyncInProgress()) {
            mPullToRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the grid's cursor.
        mVideoAdapter.changeCursor(null);
    }

    private void setupMenu() {
        // Hosts without the platform action bar get neither the title nor the home indicator set.
        if (getActivity().getActionBar() == null) {
            return;
        }
        getActivity().getActionBar().setTitle("Videos");
        // In CentralActivity the drawer toggle takes the place of the home button.
        if (getActivity() instanceof CentralActivity) {
            ((CentralActivity) getActivity()).getDrawer().setDrawerIndicatorEnabled(true);
        } else {
            // The filter screens turn on the up arrow; the grid has nothing to go up to.
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Nothing on the grid is undone by Back, so the activity handles it.
     */
    public boolean handleBackPressed() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, "Filter")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(Menu.NONE, MENU_RECORD, Menu.NONE, "Record")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_FILTER:
                openFilterOptions();
                return true;
            case MENU_RECORD:
                // The recorder runs as its own activity. When the user returns, onResume queries
                // the grid again, so a new recording shows up.
                startActivity(new Intent(getActivity(), CameraActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The filter screen replaces the grid; its back stack entry is named by its TAG, which its own
     * back stack listener looks for when a chooser above it is popped.
     */
    private void openFilterOptions() {
        // The four animations are enter, exit, pop-enter and pop-exit. When the filter screen is
        // pushed, it slides in from the right; when Back pops it, the grid slides back in from the
        // left.
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                .replace(R.id.content_frame, FilterOptionsFragment.newInstance(), FilterOptionsFragment.TAG)
                .addToBackStack(FilterOptionsFragment.TAG)
                .commit();
    }

    /*
     * Grid content
     */

    private SharedPreferences getPreferences() {
        // All hosts share this one preferences file, so every filter key is prefixed with
        // getActivityName to keep each host's filters apart.
        return getActivity().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
    }

    /**
     * FilterOptionsFragment prefixes its keys with the hosting activity's class name.
     */
    private String getActivityName() {
        // The fully qualified class name, such as com.quataza.app.activities.CentralActivity,
        // becomes the key prefix, as in
        // com.quataza.app.activities.CentralActivityis_filter_updated.
        return getActivity().getClass().getName();
    }

    /**
     * Queries the logged-in person's videos with the saved filters: tagged athlete by GuId,
     * technique by tag and sport, recording date within the saved range.
     */
    private void loadVideos() {
        // Runnables posted by refreshGrid can run after the fragment has left its activity, and
        // the adapter does not exist before onCreateView. In either case nothing is queried.
        if (mVideoAdapter == null || getActivity() == null) {
            return;
        }
        Long personDatabaseId = LoginUtils.getLoggedInPersonDBId();
        // When nobody is logged in, the grid is emptied (changeCursor closes the old cursor) and
        // the empty view is shown.
        if (personDatabaseId == null) {
            mVideoAdapter.changeCursor(null);
            mEmptyView.setVisibility(View.VISIBLE);
            return;
        }

        SharedPreferences prefs = getPreferences();
        String prefix = getActivityName();
        // Each clause adds a ? placeholder, and its value is appended to selectionArgs in the same
        // order. Preference values therefore never enter the SQL text itself.
        StringBuilder selection = new StringBuilder("video_map.video_account_id = ?");
        List<String> selectionArgs = new ArrayList<>();
        selectionArgs.add(Long.toString(personDatabaseId));

        // With no saved athlete, no athlete clause is added and videos with any tagged athlete, or
        // none, are included.
        String athleteGuId = prefs.getString(prefix + "athlete_filter_guid", null);
        if (athleteGuId != null) {
            selection.append(" AND tagged_athlete.g_id = ?");
            selectionArgs.add(athleteGuId);
        }

        // The sport value only narrows a technique filter; a saved sport without a saved technique
        // adds no clause.
        String techTag = prefs.getString(prefix + "tag_filter_tech", null);
        if (techTag != null) {
            selection.append(" AND tag.tag_name = ?");
            selectionArgs.add(techTag);
            String sportTag = prefs.getString(prefix + "tag_filter_sport", null);
            if (sportTag != null) {
                selection.append(" AND tag.sub_tag_name = ?");
                selectionArgs.add(sportTag);
            }
        }

        // A type of -1, or no saved value, means there is no date filter. Any type of 0 or above
        // uses the saved start and end times, and both bounds are inclusive. A missing time reads
        // as 0.
        int dateType = prefs.getInt(prefix + "date_filter_type", -1);
        if (dateType >= 0) {
            selection.append(" AND videos.recording_date >= ? AND videos.recording_date <= ?");
            selectionArgs.add(Long.toString(prefs.getLong(prefix + "date_start_time", 0)));
            selectionArgs.add(Long.toString(prefs.getLong(prefix + "date_end_time", 0)));
        }

        Cursor cursor = VideoDAO.getVideosCursor(getActivity().getContentResolver(), false,
                selection.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
                "videos.recording_date DESC", null);
        // changeCursor closes the previous cursor, so each query replaces the old cursor instead
        // of leaving it open.
        mVideoAdapter.changeCursor(cursor);
        // The DAO answers null for no rows.
        mEmptyView.setVisibility(cursor == null ? View.VISIBLE : View.GONE);
    }

    /**
     * A video with its file plays; one only on the cloud is downloaded.
     */
    private void videoTileClicked(long videoId) {
        // The row is read again by its id, so the video's state at the moment of the tap decides
        // whether it plays or downloads.
        Video video = VideoDAO.findVideoByDBId(getActivity().getContentResolver(), videoId, false, false);
        if (video == null) {
            return;
        }
        // A video whose file is missing and that is not on the cloud still goes to the listener.
        if (!video.doesVideoFileExist() && video.isOnCloud()) {
            downloadVideo(video);
            return;
        }
        if (mListener != null) {
            mListener.onVideoClicked(video);
        }
    }

    private void downloadVideo(Video video) {
        // The file is saved to the same path the video plays from. The download is keyed by
        // database id, which is the id downloadEvent and cancelOnDownloadClicked use.
        DownloadManager.getSharedDownloadManager().downloadVideo(video.getVideoCloudInfo().getVideoUrl(),
                video.getVideoFilePath(), video.getDatabaseId());
    }

    /**
     * Pull-to-refresh: fetch the videos changed on the server since the last sync. The sync's end
     * event clears the indicator.
     */
    private void syncVideos() {
        // The spinner that the pull just showed is cleared right away, because no sync is started
        // that could end it.
        if (!QuatazaApplication.isUserLoggedIn()) {
            mPullToRefreshLayout.setRefreshComplete();
            return;
        }
        mPullToRefreshLayout.setRefreshing(true);
        VideosSyncManager.getSharedInstance().getVideos(QuatazaApplication.getLoggedInUserAccountId());
    }

    /**
     * Runs after every other subscriber of the same event, so the video rows and progress maps
     * the tiles read are already updated.
     */
    private void refreshGrid(final boolean requery) {
        // Before onCreateView there is no grid, and no adapter to update.
        if (mGridView == null) {
            return;
        }
        // Otto delivers events on the thread that posts them, so the adapter work is posted to the
        // grid's UI thread.
        mGridView.post(new Runnable() {
            @Override
            public void run() {
                // A requery rebuilds the cursor for rows that changed. A progress tick only
                // redraws the tiles, which read the progress maps again through the callback
                // methods below.
                if (requery) {
                    loadVideos();
                } else {
                    mVideoAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Subscribe
    public void videoSyncEvent(VideoSyncEvent event) {
        // The start event shows the spinner unless it is already showing. Completion and failure
        // both clear the spinner and query again. Any other sync event only queries again.
        switch (event.eventType) {
            case VIDEO_SYNC_START_EVENT:
                if (mPullToRefreshLayout != null && !mPullToRefreshLayout.isRefreshing()) {
                    mPullToRefreshLayout.setRefreshing(true);
                }
                break;
            case VIDEO_SYNC_COMPLETED_EVENT:
            case VIDEO_SYNC_FAILED_EVENT:
                if (mPullToRefreshLayout != null) {
                    mPullToRefreshLayout.setRefreshComplete();
                }
                refreshGrid(true);
                break;
            default:
                refreshGrid(true);
                break;
        }
    }

    @Subscribe
    public void importEvent(ImportEvent event) {
        refreshGrid(true);
    }

    @Subscribe
    public void uploadEvent(UploadEvent event) {
        Long videoId = event.getVideoId();
        // A progress tick redraws only when that video's tile is on screen, which avoids a redraw
        // for every chunk; a null id skips it. Any other upload event queries again.
        if (event.getEventType() == UploadEvent.EventType.UPLOAD_PROGRESS) {
            if (videoId != null && mVideoAdapter.isVideoTileVisible(videoId)) {
                refreshGrid(false);
            }
        } else {
            refreshGrid(true);
        }
    }

    @Subscribe
    public void downloadEvent(DownloadEvent event) {
        if (event.getEventType() == DownloadEvent.EventType.DOWNLOAD_PROGRESS) {
            // Downloads follow the same pattern as uploads: progress triggers a redraw when the
            // tile is visible, and any other event triggers a requery.
            if (mVideoAdapter.isVideoTileVisible(event.getVideoDbId())) {
                refreshGrid(false);
            }
        } else {
            refreshGrid(true);
        }
    }

    @Subscribe
    public void reviewEvent(ReviewEvent event) {
        if (event.getEventType() == ReviewEvent.EventType.REVIEW_PROGRESS) {
            // Reviews follow the same pattern: progress triggers a redraw when the tile is
            // visible, and any other review event triggers a requery.
            if (mVideoAdapter.isVideoTileVisible(event.getVideoDbId())) {
                refreshGrid(false);
            }
        } else {
            refreshGrid(true);
        }
    }

    /*
     * VideoTileCursorAdapter.CustomTileCallback
     */

    @Override
    public FileProgress getFileDownloadProgress(long videoId) {
        BackgroundVideoEventHandler handler = QuatazaApplication.getBackgroundVideoEventHandler();
        // Returns null when the Application has no handler or no download is active for this id.
        return handler == null ? null : handler.getActiveDownloadMap().get(videoId);
    }

    @Override
    public void cancelOnDownloadClicked(long videoId) {
        // The download is cancelled by database id, the same key downloadVideo started it with.
        DownloadManager.getSharedDownloadManager().cancel(videoId);
    }

    @Override
    public FileProgress getFileUploadProgress(long videoId) {
        BackgroundVideoEventHandler handler = QuatazaApplication.getBackgroundVideoEventHandler();
        return handler == null ? null : handler.getActiveUploadMap().get(videoId);
    }

    @Override
    public void cancelOnUploadClicked(long videoId) {
        UploadEngine.getSharedUploadEngine().cancel(videoId);
    }

    @Override
    public FileProgress getFileReviewProgress(long videoId) {
        BackgroundVideoEventHandler handler = QuatazaApplication.getBackgroundVideoEventHandler();
        return handler == null ? null : handler.getActiveReviewMap().get(videoId);
    }

    @Override
    public void retryFailedDownload(long videoId) {
        Video video = VideoDAO.findVideoByDBId(getActivity().getContentResolver(), videoId, false, false);
        // Retrying only applies to videos that are on the cloud; for any other video there is
        // nothing to download, and the tap is ignored.
        if (video != null && video.isOnCloud()) {
            downloadVideo(video);
        }
    }

    /**
     * Sends the share request cached with the video again.
     */
    @Override
    public void retryFailedUpload(long videoId) {
        VideoShareManager.getSharedManager().retryVideoShare(videoId);
    }

    /**
     * Renders the review again from its saved review data, as a tap on the review-failed
     * notification does.
     */
    @Override
    public void retryFailedReview(Long videoId) {
        // Unlike the other lookups by id, this one only finds videos that belong to the logged-in
        // person.
        Video video = VideoDAO.findMyVideoByDBId(getActivity().getContentResolver(), videoId,
                LoginUtils.getLoggedInPersonDBId());
        if (video == null) {
            return;
        }
        // The saved review data is found by the video's getVideoId value, not by the database id
        // passed in.
        ReviewVideoData reviewVideoData = ReviewVideoData.deSerializeData(video.getVideoId());
        if (reviewVideoData == null) {
            Log.e(TAG, "No review data for video " + videoId);
            return;
        }
        // The generator is built from the main video file recorded in the saved review data, not
        // from the video's current file path.
        ReviewGenerator generator = new ReviewGenerator(video, reviewVideoData.getMainVideoFile(), true);
        generator.initializeReviewGenerator();
    }

    @Override
    public void openVideoComments(long videoId, String videoName) {
        // Inside CentralActivity the comments open within that activity. Any other host starts
        // CommentActivity with the database id.
        if (getActivity() instanceof CentralActivity) {
            ((CentralActivity) getActivity()).loadCommentForVideo(videoId);
        } else {
            // CommentActivity reads the video's database id under this key.
            Intent commentIntent = new Intent(getActivity(), CommentActivity.class);
            commentIntent.putExtra(CommentActivity.EXTRA_VIDEO_DB_ID, videoId);
            startActivity(commentIntent);
        }
    }
}
