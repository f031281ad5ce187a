/*
 * Acts on a push-notification intent, using its action-type extra as an ordinal into
 * NotificationType and its custom URL extra as the payload. A comment push opens the comments of a
 * local video, a video push plays or downloads a video, and a URL push opens the URL in a
 * browsable activity. Video pushes carry a GUID in the URL query, which extractVideoGuid pulls
 * out, and getVideoByGuId maps it to a local video through the DAO. For video pushes, a background
 * thread does the lookup; if the video is missing, it asks the sync manager for it and looks it up
 * again once.
 */
package com.quataza.app.intenthandlers;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.localytics.android.Localytics;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.downloads.DownloadManager;
import com.quataza.app.models.Video;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.NotificationManager;

public class PushIntentHandler {
    protected static final String TAG = "PushIntentHandler";

    public boolean handleRemotePushIntent(Intent intent, final CentralActivity centralActivity) {
        NotificationManager.NotificationType notificationType;
        int actionType = intent.getIntExtra("com.quataza.video.action.type", -1);
        // A missing extra yields -1 and returns false; any other value is used directly as the
        // ordinal.
        if(actionType < 0) {
            // Return if action type is invalid
            return false;
        } else {
            notificationType = NotificationManager.NotificationType.values()[actionType];
        }
        String customUrl = intent.getStringExtra("com.quataza.remote.extra");
        // Each of the three known types returns true even when the GUID or the video is not found,
        // because those cases only break out of the switch.
        switch (notificationType) {
            case INCOMING_COMMENT_PUSH: {
                Localytics.tagEvent("PushCommentOpened");
                String videoGuId = extractVideoGuid(customUrl);
                if (videoGuId == null) break;
                // Comment pushes look up the video on the calling thread, while video pushes do it
                // on a new thread.
                Video video = getVideoByGuId(centralActivity, videoGuId);
                if (video == null) break;
                centralActivity.loadCommentForVideo(video.getDatabaseId());
                break;
            }
            case INCOMING_VIDEO_PUSH: {
                Localytics.tagEvent("PushVideoOpened");
                String videoGuId = extractVideoGuid(customUrl);
                if (videoGuId == null) break;
                handleRemoteVideoPush(videoGuId, centralActivity);
                break;
            }
            case INCOMING_URL_PUSH: {
                Localytics.tagEvent("PushUrlOpened");
                if (customUrl == null) break;
                Intent customUrlIntent = new Intent(Intent.ACTION_VIEW);
                customUrlIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Clearing the component and selector leaves the intent to be resolved only by its
                // action, the browsable category and the URL data.
                customUrlIntent.setComponent(null);
                customUrlIntent.setSelector(null);
                customUrlIntent.setData(Uri.parse(customUrl));
                centralActivity.startActivity(customUrlIntent);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private void handleRemoteVideoPush(final String guId, final CentralActivity centralActivity) {
        // The DAO queries and the sync request run off the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Video video = getVideoByGuId(centralActivity, guId);
                if (video != null) {
                    playOrDownloadVideo(centralActivity, video);
                } else {
                    // Check if video exist for currently logged in user and initiate sync protocol
                    VideosSyncManager.getSharedInstance().syncVideoForGuId(LoginUtils.getLoggedInAccountId(), guId, new VideosSyncManager.VideoSyncCallback() {
                        @Override
                        public void videoSyncSuccess(boolean success) {
                            // After a successful sync the lookup is repeated; a failed sync or a
                            // still-missing video falls through to the toast.
                            if (success) {
                                Video video = getVideoByGuId(centralActivity, guId);
                                if (video != null) {
                                    playOrDownloadVideo(centralActivity, video);
                                    return;
                                }
                            }
                            if (centralActivity == null) return;
                            // Toasts must be shown on the UI thread, so this is posted from the
                            // sync callback.
                            centralActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(centralActivity, centralActivity.getResources().getString(R.string.video_download_failed), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
            }
        }).start();
    }

    private Video getVideoByGuId(CentralActivity centralActivity, String videoGuId) {
        if(centralActivity == null) return null;
        // The lookup has two steps, GUID to database id and then id to Video, and a null at either
        // step gives null.
        Long videoDBId = VideoDAO.findVideoByGId(centralActivity.getContentResolver(),
                videoGuId);
        if (videoDBId == null) return null;
        Video video = VideoDAO.findVideoByDBId(centralActivity.getContentResolver(),
                videoDBId, true, false);
        if(video == null) return null;
        return video;
    }

    private void playOrDownloadVideo(final CentralActivity centralActivity, final Video video) {
        // A local file is played from the current thread, which for video pushes is the background
        // thread; a download is started on the UI thread.
        if (video.doesVideoFileExist()) {
            centralActivity.playVideoFile(video.getDatabaseId());
        } else {
            centralActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DownloadManager.getSharedDownloadManager().downloadVideo(video.getVideoCloudInfo().videoUrl,
                            video.getVideoFilePath(), video.getDatabaseId());
                }
            });
        }
    }

    private String extractVideoGuid(String customUrl) {
        String[] splits = customUrl.split("\\?");
        if(splits.length == 2) {
            String[] newSuffix = splits[splits.length - 1].split("&");
            if(newSuffix.length == 2) {
                String[] videoInvite = newSuffix[0].split("=");
                if(videoInvite.length == 2) {
                    return videoInvite[videoInvite.length - 1];
                }
            }
        }
        return null;
    }
}
