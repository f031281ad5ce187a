/*
 * Remembers which videos are mid-download, mid-upload or mid-review by keeping their database ids
 * in three SharedPreferences files, one per activity. Callers mark an id when the work starts and
 * remove it when the work ends. resetAllVideoProgress later reads whatever ids remain, sets each
 * matching video to the matching failed status and saves it through VideoDAO. Instances keep no
 * fields, so all state lives in the preference files and any instance sees the same data.
 */
package com.quataza.app.network;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.review.ReviewGenerator;
import com.quataza.app.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class VideoProgressStateManager {

    protected final static String TAG = "VideoProgressStateManager";
    private static boolean VERBOSE = false;

    /**
     * Each entry uses the id's decimal string as the key and the id itself as the value; only the
     * key is read back later. apply() writes to disk asynchronously.
     */
    private void addVideoToStore(long videoId, String prefrenceStore) {
        if (VERBOSE) Log.d(TAG,"Add video:" + videoId + " to: " +prefrenceStore);
        final Context context = QuatazaApplication.getContext();
        final SharedPreferences sharedPref = context.getSharedPreferences(prefrenceStore,Context.MODE_PRIVATE);
        String key = String.valueOf(videoId);
        // Remove first, then add the value again.
        sharedPref.edit().remove(key).putLong(key,videoId).apply();
    }

    private void removeVideoFromStore(long videoId, String prefrenceStore) {
        if (VERBOSE) Log.d(TAG,"Remove video:" + videoId + " from: " +prefrenceStore);
        final Context context = QuatazaApplication.getContext();
        final SharedPreferences sharedPref = context.getSharedPreferences(prefrenceStore,Context.MODE_PRIVATE);
        sharedPref.edit().remove(String.valueOf(videoId)).apply();
    }

    /**
     * The TreeMap sorts keys as strings, so ids are visited in text order, e.g. "10" before "9".
     * Each key must parse as a long, or Long.valueOf throws NumberFormatException. Ids with no
     * video for the logged-in person are skipped. Entries stay in the store, so a video remains
     * listed until its remove method is called. Returns only the videos whose status was changed.
     */
    private ArrayList<Video> resetVideoStatuses(Video.VideoStatus videoStatus, String prefrenceStore) {
        final Context context = QuatazaApplication.getContext();
        final SharedPreferences sharedPref = context.getSharedPreferences(prefrenceStore,Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sharedPref.getAll();
        TreeMap<String, ?> sortedTreeMap = new TreeMap<>(allEntries);
        Set<String> keys = sortedTreeMap.keySet();
        ArrayList<Video> videos = new ArrayList<>();
        for (String key : keys) {
            long videoId = Long.valueOf(key);
            Video video = getVideoForId(videoId);
            if (video == null) {
                continue;
            }
            if (VERBOSE) Log.d(TAG,"Reset: Video:" + videoId + " from: " +prefrenceStore);
            setVideoStatus(video, videoStatus);
            videos.add(video);
        }
        return videos;
    }

    private void setVideoStatus(Video video, Video.VideoStatus videoStatus) {
        if (video != null) {
            // The status change is written to the database right away, so it persists outside this
            // object.
            video.setVideoStatus(videoStatus);
            VideoDAO.updateVideo(QuatazaApplication.getContext().getContentResolver(), video);
        }
    }

    private Video getVideoForId(Long videoId) {
        Context context = QuatazaApplication.getContext();
        final ContentResolver resolver = context.getContentResolver();
        // Searches only the logged-in person's videos, so ids recorded under another login resolve
        // to null and are skipped by the reset.
        return VideoDAO.findMyVideoByDBId(resolver, videoId, LoginUtils.getLoggedInPersonDBId());
    }

    // Downloading

    public void markVideoAsDownloading(long videoId) {
        addVideoToStore(videoId, getDownloadsPref());
    }

    public void removeVideoAsDownloading(long videoId) {
        removeVideoFromStore(videoId, getDownloadsPref());
    }

    public void resetDownloadingVideos()  {
        if (VERBOSE) Log.d(TAG,"Reset Downloading Videos");
        // Any id still in the downloads store is treated as an interrupted download and its video
        // is marked DOWNLOAD_FAILED.
        resetVideoStatuses(Video.VideoStatus.DOWNLOAD_FAILED, getDownloadsPref());
    }


    // Uploading

    public void markVideoAsUploading(long videoId) {
        addVideoToStore(videoId, getUploadsPref());
    }

    public void removeVideoAsUploading(long videoId) {
        removeVideoFromStore(videoId, getUploadsPref());
    }

    public void resetUploadingVideos()  {
        if (VERBOSE) Log.d(TAG,"Reset Uploading Videos");
        resetVideoStatuses(Video.VideoStatus.UPLOAD_FAILED, getUploadsPref());
    }

    // Reviewing
    public void markVideoAsReviewing(long videoId) {
        addVideoToStore(videoId, getReviewsPref());
    }

    public void removeVideoAsReviewing(long videoId) {
        removeVideoFromStore(videoId, getReviewsPref());
    }

    public void resetReviewVideos() {
        if (VERBOSE) Log.d(TAG,"Reset Uploading Videos");
        ArrayList<Video> videos = resetVideoStatuses(Video.VideoStatus.REVIEW_FAILED, getReviewsPref());
        // Reviews need a second step: after a video's status becomes REVIEW_FAILED,
        // ReviewGenerator restores its drawing events.
        for(Video v: videos){
            // Restore back the drawing events.
            ReviewGenerator.restoreTelestrationEventsForVideo(v);
        }
    }

    // Shared preference Key Getter methods

    private String getDownloadsPref() {
        // Changing any of these three store names leaves ids saved under the old name unread by
        // the reset methods.
        return "QuatazaPrefDownloadVideos";
    }

    private String getReviewsPref() {
        return "QuatazaPrefReviewVideos";
    }

    private String getUploadsPref() {
        // Upload markers are kept in the store whose name refers to sharing.
        return "QuatazaPrefShareVideos";
    }

    /**
     * Resets downloads, then uploads, then reviews. Reviews are reset only when the review feature
     * flag is on; with it off, review ids stay in their store untouched.
     */
    public static void resetAllVideoProgress() {
        VideoProgressStateManager manager = new VideoProgressStateManager();
        manager.resetDownloadingVideos();
        manager.resetUploadingVideos();
        if(QuatazaApplication.isReviewFeatureEnabled) {
            manager.resetReviewVideos();
        }
    }
}
