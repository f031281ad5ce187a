package com.quataza.app.intenthandlers;

import android.content.Intent;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.analytics.Analytics;
import com.quataza.app.utils.NotificationManager;

/**
 * Handles the intents coming from the apps internal notifications which by default
 * would try to open up a video file when clicked
 */

public class VideoPlayIntentHandler {
    protected static final String TAG = VideoPlayIntentHandler.class.getSimpleName();

    private static NotificationManager.NotificationType lastActionType = null;
    private static long lastVideoPlayedId = Long.MIN_VALUE;

    public Boolean handlePlayIntentForVideo(Intent actionIntent, CentralActivity centralActivity) {
        NotificationManager.NotificationType notificationType;
        int actionType = actionIntent.getIntExtra("com.quataza.video.action.type", -1);
        if(actionType < 0) {
            // Return if action type is invalid
            return false;
        } else {
            notificationType = NotificationManager.NotificationType.values()[actionType];
        }
        long videoDBId = getVideoDbIdFromIntent(actionIntent, notificationType);

        if(videoDBId < 0) {
            // Return if the video id is invalid
            return false;
        }

        // Skip the intent if the same video was already played for the same action type
        if(isIntentHandledAlready(videoDBId, notificationType)) return false;
        lastVideoPlayedId = videoDBId;
        lastActionType = notificationType;

        // Remove any progress indicator that was showing
        centralActivity.getImportQueue().removeProgressIndicator();

        // Play the video for the intent
        centralActivity.playVideoFile(videoDBId);

        return true;
    }

    private long getVideoDbIdFromIntent(Intent actionIntent, NotificationManager.NotificationType notificationType) {
        long videoDBId = Long.MIN_VALUE;
        switch(notificationType) {
            case IMPORT_SUCCESS:
                Analytics.logEvent("ImportVideoPlayed", null);
                videoDBId = actionIntent.getLongExtra("com.quataza.import.videoId", Long.MIN_VALUE);
                break;
            case SHARE_SUCCESS:
                videoDBId = actionIntent.getLongExtra("com.quataza.share.videoId", Long.MIN_VALUE);
                break;
            case DOWNLOAD_SUCCESS:
                videoDBId = actionIntent.getLongExtra("com.quataza.download.videoId", Long.MIN_VALUE);
                break;
            case REVIEW_SUCCESS:
                videoDBId = actionIntent.getLongExtra("com.quataza.review.videoId", Long.MIN_VALUE);
                break;
        }
        return videoDBId;
    }

    private boolean isIntentHandledAlready(long videoDBId, NotificationManager.NotificationType notificationType) {
        return videoDBId == lastVideoPlayedId && doesActionTypeMatch(notificationType);
    }

    private boolean doesActionTypeMatch(NotificationManager.NotificationType notificationType) {
        return ((notificationType == null && lastActionType == null) || (notificationType != null && notificationType.equals(lastActionType)));
    }
}
