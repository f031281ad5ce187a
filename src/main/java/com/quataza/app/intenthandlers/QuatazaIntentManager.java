package com.quataza.app.intenthandlers;

import android.app.Activity;
import android.content.Intent;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.review.ReviewGenerator;
import com.quataza.app.review.ReviewVideoData;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.NotificationManager;

public class QuatazaIntentManager {
    private static QuatazaIntentManager sharedManager = null;

    private static final FileImportIntentHandler fileImportIntentHandler = new FileImportIntentHandler();
    private static final VideoPlayIntentHandler videoPlayIntentHandler = new VideoPlayIntentHandler();
    private static final PushIntentHandler remotePushIntentHandler = new PushIntentHandler();

    QuatazaIntentManager() {
        // Package-private; use getSharedIntentManager()
    }

    public static QuatazaIntentManager getSharedIntentManager() {
        if(sharedManager == null) {
            sharedManager = new QuatazaIntentManager();
        }
        return sharedManager;
    }

    public FileImportIntentHandler getFileImportIntentHandler() {
        return fileImportIntentHandler;
    }

    static Intent intentLastProcessed = null;

    public Boolean handleIntent(Intent intent, Activity activity) {
        // We are actually interested in the intent only when the user is supposed to be logged in
        if (!QuatazaApplication.isUserLoggedIn()) {
            QuatazaApplication.startLoginFlow(activity);
            return true;
        }
        if (intent == null || intent.equals(intentLastProcessed)) return false;
        intentLastProcessed = intent;
        boolean handled;
        // Responsible of navigating to the different possible intents
        // Extract the action type from the intent to be sure that intent is indeed valid or not
        NotificationManager.NotificationType notificationType;
        int actionType = intent.getIntExtra("com.quataza.video.action.type", -1);
        if(actionType < 0) {
            // Return if action type is invalid
            return false;
        } else {
            notificationType = NotificationManager.NotificationType.values()[actionType];
        }

        // Handle the intent according to the type of notification
        switch(notificationType) {
            case IMPORT_SUCCESS:
            case SHARE_SUCCESS:
            case DOWNLOAD_SUCCESS:
            case REVIEW_SUCCESS:
                handled = (activity instanceof CentralActivity) && videoPlayIntentHandler.handlePlayIntentForVideo(intent, (CentralActivity) activity);
                break;
            case REVIEW_FAILURE:
                // Start video review generation
                return startReviewCreation(intent);
            default:
                // Other types are left to the handlers below
                handled = false;
                break;
        }

        // Handle the intent for possible file import (could be VIEW or SEND intents)
        if(!handled) {
            handled = fileImportIntentHandler.handleIntentForVideo(intent, activity);
        }

        // Handle the remote push notifications which might deep link into the activity
        if(!handled && activity instanceof CentralActivity) {
            remotePushIntentHandler.handleRemotePushIntent(intent, (CentralActivity) activity);
        }
        return true;
    }

    private boolean startReviewCreation(Intent intent) {
        Long myPersonId = LoginUtils.getLoggedInPersonDBId();
        long videoDBId = intent.getLongExtra("com.quataza.review.videoId", Long.MIN_VALUE);
        if(myPersonId != null && videoDBId >= 0) {
            Video video = VideoDAO.findMyVideoByDBId(QuatazaApplication.getContext().getContentResolver(),
                    videoDBId, myPersonId);
            if(video == null) return false;
            String originalVideoPath = ReviewVideoData.deSerializeData(video.getVideoId()).getMainVideoFile();
            ReviewGenerator generator = new ReviewGenerator(video, originalVideoPath, true);
            generator.initializeReviewGenerator();
            return true;
        } else {
            return false;
        }
    }
}
