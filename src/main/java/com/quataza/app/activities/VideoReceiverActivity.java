/*
 * Shows the video list in the content frame. On a fresh creation for a logged-in user, it hands
 * the launching intent to a shared FileImportIntentHandler to import the video and registers
 * itself as listener on that handler's ImportQueue. Tapping a video opens native playback for that
 * video's database id.
 */
package com.quataza.app.activities;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.fragments.VideoListFragment;
import com.quataza.app.importer.FileImporter;
import com.quataza.app.importer.ImportQueue;
import com.quataza.app.intenthandlers.FileImportIntentHandler;
import com.quataza.app.models.Video;
import com.quataza.app.production.R;
import com.quataza.app.utils.UIUtils;

/**
 * Activity that receives videos handed to the app and imports them.
 * Uses VideoListFragment to display available videos.
 */
public class VideoReceiverActivity extends QuatazaActivity
        implements VideoListFragment.VideoListFragmentListener, ImportQueue.ImportQueueUpdateListener {

    /**
     * Static, so one handler and its import queue are shared by every instance of this activity
     * and survive its recreation.
     */
    private static FileImportIntentHandler fileImportIntentHandler = new FileImportIntentHandler();

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removed on destroy so the queue, which keeps running, does not keep showing progress for
        // a dead activity or keep it as its listener.
        getImportQueue().removeProgressIndicator();
        getImportQueue().setQueueUpdateListener(null);
    }

    public ImportQueue getImportQueue() {
        return fileImportIntentHandler.getImportQueue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_selector);

        Bundle args = new Bundle();
        UIUtils.showSystemUI(getWindow().getDecorView());


        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle("Videos");
        }

        // When import is unavailable, OK on the alert finishes the activity, and neither the list
        // nor the import is set up.
        if (!FileImporter.isImportAvailable()) {
            FileImporter.showImportNotAvailableAlert(this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        final Fragment videoSelector = new VideoListFragment();
        videoSelector.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, videoSelector)
                .commit();

        // The list is attached before this check, so it is already in place behind the login flow;
        // the intent is not handled on this pass.
        if (!QuatazaApplication.isUserLoggedIn()) {
            QuatazaApplication.startLoginFlow(this);
            return;
        }

        // Only on first creation, so a rotation or other recreation does not import the same
        // intent a second time.
        if (savedInstanceState == null) {
            fileImportIntentHandler.handleIntentForVideo(getIntent(), this);
            getImportQueue().setQueueUpdateListener(this);
        }
    }

    @Override
    public void onVideoClicked(Video v) {
        Intent playbackIntent = new Intent(this, PlayMovieNativeActivity.class);
        // Playback receives the video's database id under this extras key, not the object itself.
        playbackIntent.putExtra("com.quataza.extras.videoId", v.getDatabaseId());
        startActivity(playbackIntent);
    }

    @Override
    public void importQueueUpdated() {
    }
}
