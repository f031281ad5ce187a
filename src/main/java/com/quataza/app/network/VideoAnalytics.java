/*
 * Turns video upload, download, review, share and comment activity into named analytics events,
 * each sent through Analytics.logEvent with a string-to-string parameter map. The per-video log
 * methods start from getDefaultLoggingParams, which records the video type and a title built from
 * the tagged person's name and the technique tag. A switch on the event type then picks the event
 * name. Failure cases add the video URL or id, connectivity from NetworkUtils, and an error code
 * mapped from the failure enum to a fixed phrase. The class holds no state and every method is
 * static.
 */
package com.quataza.app.network;

import android.content.Context;

import com.elritec.quataza.upload.models.UploadEvent;
import com.quataza.app.analytics.Analytics;
import com.quataza.app.downloads.DownloadEvent;
import com.quataza.app.models.Contact;
import com.quataza.app.models.Video;
import com.quataza.app.review.ReviewEvent;
import com.quataza.app.utils.NetworkUtils;
import com.quataza.app.utils.VideoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class VideoAnalytics {

    /**
     * Builds a new mutable map on each call, so callers can add failure keys to it without
     * affecting other events. Title is never null; see getTechniqueAndTagged.
     */
    public static Map<String, String> getDefaultLoggingParams(Video video) {
        Map<String, String> params = new HashMap<>();
        params.put("Type", VideoUtils.getVideoTypeForEvent(video));
        params.put("Title", getTechniqueAndTagged(video));
        return params;
    }

    /**
     * VideoUrl is chosen in three steps. A cloud video gives its cloud URL, or "null cloud video
     * url" if that is null. A local video gives "url unknown id=<id>" only when
     * isProblemWithDevice is true and the id is non-null; otherwise it gives "null video id".
     * Upload failures pass false, so a local video that fails to upload always reports "null video
     * id", while share and download failures report the id.
     */
    private static void addVideoFailedParameters(Map<String, String> params, Video video, boolean isProblemWithDevice) {
        params.put("VideoUrl", (video.isOnCloud() ? (video.getVideoCloudInfo().getVideoUrl() != null ? video.getVideoCloudInfo().getVideoUrl() : "null cloud video url") : (isProblemWithDevice && video.getVideoId() != null ? "url unknown id=" + video.getVideoId() : "null video id")));

        // A non-null network type is taken to mean connected and is logged as NetworkType; a null
        // sets Connected to NO and adds no NetworkType key.
        String networkType = NetworkUtils.getNetworkType();
        if (networkType != null) {
            params.put("Connected", "YES");
            params.put("NetworkType", networkType);
        } else {
            params.put("Connected", "NO");
        }
    }

    /**
     * Combines the person name and the technique tag. When both are non-empty the result is, for
     * example, "Ann + Serve". A null name gives the technique alone, and a non-null name with a
     * null or empty technique gives the name alone. If both are null the result is the empty
     * string rather than null.
     */
    private static String getTechniqueAndTagged(Video video) {
        String athleteTagData = getAthleteTagData(video);
        String techniqueTagData = getTechniqueTagData(video);
        if (athleteTagData == null) {
            athleteTagData = techniqueTagData;
        }else if (athleteTagData.length() > 0 && techniqueTagData != null && techniqueTagData.length() > 0) {
            athleteTagData += " + " + techniqueTagData;
        }
        if (athleteTagData == null) {
            athleteTagData = "";
        }
        return athleteTagData;
    }

    public static void logUploadVideoEvent(Video video, UploadEvent event) {
        if (video == null || event == null) {
            return;
        }
        Map<String, String> params = VideoAnalytics.getDefaultLoggingParams(video);
        // Event types without a case log nothing. Both failure cases add VideoUrl, Connected,
        // possibly NetworkType, ErrorCode and ErrorMsg to the default Type and Title.
        switch (event.getEventType()) {
            case UPLOAD_STARTED:
                Analytics.logEvent("VideoUploadStarted",params);
                break;
            case UPLOAD_CANCELLED:
                Analytics.logEvent("VideoUploadCancel",params);
                break;
            case UPLOAD_FAILED:
                addVideoFailedParameters(params, video, false);
                params.put("ErrorCode", getUploadFailureAsString(event));
                params.put("ErrorMsg", event.getFailureMessage());
                Analytics.logEvent("VideoUploadFailed",params);
                break;
            case SHARE_FAILED:
                // A share failure passes true, so a local video's id is reported in VideoUrl.
                addVideoFailedParameters(params, video, true);
                params.put("ErrorCode", getUploadFailureAsString(event));
                params.put("ErrorMsg", event.getFailureMessage());
                Analytics.logEvent("VideoShareFailed",params);
                break;
            case UPLOAD_COMPLETED:
                Analytics.logEvent("VideoUploadOK",params);
                break;
            case SHARE_COMPLETED:
                Analytics.logEvent("VideoShareOK",params);
                break;
        }
    }

    public static void logDownloadVideoEvent(Video video, DownloadEvent event) {
        if (video == null || event == null) {
            return;
        }
        Map<String, String> params = VideoAnalytics.getDefaultLoggingParams(video);
        switch (event.getEventType()) {
            case DOWNLOAD_STARTED:
                Analytics.logEvent("VideoDownloadStarted",params);
                break;
            // A de-queued download falls through and is logged under the same cancel event as an
            // explicit cancel.
            case DOWNLOAD_DE_QUEUED:
            case DOWNLOAD_CANCELLED:
                Analytics.logEvent("VideoDownloadCancel",params);
                break;
            // Download failures log ErrorCode but no ErrorMsg, unlike upload and share failures.
            case DOWNLOAD_FAILED:
                addVideoFailedParameters(params, video, true);
                params.put("ErrorCode", getDownloadFailureAsString(event));
                Analytics.logEvent("VideoDownloadFailed",params);
                break;
            case DOWNLOAD_COMPLETED:
                Analytics.logEvent("VideoDownloadOK",params);
                break;
        }
    }

    public static void logReviewVideoEvent(Video video, ReviewEvent event) {
        if (video == null || event == null) {
            return;
        }
        Map<String, String> params = VideoAnalytics.getDefaultLoggingParams(video);
        switch (event.getEventType()) {
            case REVIEW_STARTED:
                Analytics.logEvent("ReviewCreationStarted",params);
                break;
            case REVIEW_COMPLETED:
                Analytics.logEvent("ReviewCreationOK",params);
                break;
            // Review failures add only ErrorCode; no URL or connectivity is recorded.
            case REVIEW_FAILED:
                params.put("ErrorCode", getReviewFailureAsString(event));
                Analytics.logEvent("ReviewCreationFailed",params);
                break;
        }
    }

    /**
     * Logs one email share with the recipient count and all recipient emails joined by commas,
     * e.g. two contacts give "<email1>,<email2>". The method is not tied to a Video, so it carries
     * no Type or Title.
     */
    public static void logVideoShareFlowCompleteEvent(ArrayList<Contact> contactsToEmail, boolean hasComment) {
        Map<String, String> params = new HashMap<>();
        params.put("ShareType", "Email");
        params.put("numRecipients", String.valueOf(contactsToEmail.size()));

        StringBuilder emailStr = new StringBuilder();
        for (Contact c : contactsToEmail) {
            // A comma is added only once the builder already holds text, so the list has no
            // leading separator.
            if (!emailStr.toString().isEmpty()) {
                emailStr.append(",");
            }
            emailStr.append(c.getEmail());
        }

        params.put("Recipient", emailStr.toString());
        params.put("HasComment", Boolean.toString(hasComment));

        Analytics.logEvent("VideoShared", params);
    }

    public static void logShareClickedEvent(Context context) {
        Map<String, String> params = new HashMap<>();
        // numContacts is the number of entries in the logged-in person's contact preference store,
        // named by VideoShareManager.contactPreferenceStore.
        params.put("numContacts", String.valueOf(context.getSharedPreferences(VideoShareManager.contactPreferenceStore(), Context.MODE_PRIVATE).getAll().size()));
        Analytics.logEvent("VideoShareClicked", params);
    }

    public static void logCommentClickedEvent(String guid) {
        Map<String, String> params = new HashMap<>();
        // The comment events are keyed by the video guid string alone, without the default Type
        // and Title params.
        params.put("videoGuId", guid);
        Analytics.logEvent("VideoCommentClicked", params);
    }

    public static void logCommentDeletedEvent(String guid, boolean isSuccessful) {
        Map<String, String> params = new HashMap<>();
        params.put("videoGuId", guid);
        params.put("isSuccessful", Boolean.toString(isSuccessful));
        Analytics.logEvent("VideoCommentDeleted", params);
    }

    public static void logCommentAddedEvent(String guid, boolean isSuccessful) {
        Map<String, String> params = new HashMap<>();
        params.put("videoGuId", guid);
        params.put("isSuccessful", Boolean.toString(isSuccessful));
        Analytics.logEvent("VideoCommentAdded", params);
    }

    /**
     * Returns null when the video has no tag; otherwise it returns the tag's own value, which may
     * itself be null.
     */
    private static String getTechniqueTagData(Video video) {
        String data = null;
        if (video.getVideoTag() != null) {
            data = video.getVideoTag().getTag();
        }
        return data;
    }

    /**
     * Returns null when no person is tagged on the video.
     */
    private static String getAthleteTagData(Video video) {
        String data = null;
        if (video.getTaggedPerson() != null) {
            data = video.getTaggedPerson().getName();
        }
        return data;
    }


    /**
     * Maps the download failure type to a fixed phrase. Any type without a case becomes "Unknown
     * Error".
     */
    private static String getDownloadFailureAsString(DownloadEvent event) {
        String strValue;
        switch (event.getFailureType()) {
            case FAILURE_DOWNLOAD_GENERIC:
                strValue = "Generic Failed";
                break;
            case FAILURE_DOWNLOAD_UN_AVAILABLE:
                strValue = "Download File Unavailable";
                break;
            case FAILURE_DOWNLOAD_NETWORK_FAIL:
                strValue = "Network Failed";
                break;
            case FAILURE_DOWNLOAD_NETWORK_OFF:
                strValue = "Network Off";
                break;
            case FAILURE_DOWNLOAD_INADEQUATE_DISK:
                strValue = "Low Disk Space";
                break;
            default:
                strValue = "Unknown Error";
        }
        return strValue;
    }

    /**
     * Maps upload failure types to phrases. Share failures also come through here because they
     * carry an UploadEvent.
     */
    private static String getUploadFailureAsString(UploadEvent event) {
        String strValue;
        switch (event.getFailureType()) {
            case FAILURE_UPLOAD_GENERIC:
                strValue = "Generic Failed";
                break;
            case FAILURE_MAL_FORMED_DATA:
                strValue = "Malformed Data";
                break;
            case FAILURE_UPLOAD_NETWORK_FAIL:
                strValue = "Network Failed";
                break;
            case FAILURE_UPLOAD_NETWORK_OFF:
                strValue = "Network Off";
                break;
            default:
                strValue = "Unknown Error";
        }
        return strValue;
    }

    /**
     * Only the generic review failure has its own phrase; every other type is reported as "Unknown
     * Error".
     */
    private static String getReviewFailureAsString(ReviewEvent event) {
        String strValue;
        switch (event.getFailureType()) {
            case FAILURE_REVIEW_GENERIC:
                strValue = "Generic Failed";
                break;
            default:
                strValue = "Unknown Error";
        }
        return strValue;
    }
}
