/*
 * Listens on the upload, download and review event buses and turns each event into changes to a
 * video's stored status, its in-memory progress entries, notifications and analytics logs. One
 * instance registers itself, and each @Subscribe method passes the event to a lazily created inner
 * handler that switches on the event type. Start events look up the video row, save a busy status,
 * and put a fresh FileProgress into the matching sparse array while marking the video in the
 * progress state manager. Progress events update that entry only if it exists. Completion, failure
 * and cancel events save a final status and drop both the entry and the mark.
 */
package com.quataza.app.network;

import android.os.AsyncTask;
import android.util.Log;
import android.util.LongSparseArray;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elritec.quataza.upload.UploadEngine;
import com.elritec.quataza.upload.models.ShareRecipient;
import com.elritec.quataza.upload.models.UploadEvent;
import com.squareup.otto.Subscribe;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.downloads.DownloadEvent;
import com.quataza.app.downloads.DownloadManager;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoCloudInfo;
import com.quataza.app.models.deserializer.VideoDeserializer;
import com.quataza.app.review.ReviewEvent;
import com.quataza.app.review.ReviewGenerator;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.NotificationManager;
import com.quataza.app.utils.ThumbnailTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the progress state shared by the three inner handlers. Events reach it only after register
 * has been called.
 */
public class BackgroundVideoEventHandler {

    /**
     * The long value is the VideoID, the FileProgress keeps track of the amount of data downloaded.
     */
    private LongSparseArray<FileProgress> activeDownloadMap = new LongSparseArray<>();

    /**
     * The long value is the VideoID, the FileProgress keeps track of the amount of data uploaded.
     */
    private LongSparseArray<FileProgress> activeUploadMap = new LongSparseArray<>();

    /**
     * LongSparse Array keeping track of the reviews being generated.
     */
    private LongSparseArray<FileProgress> activeReviewMap = new LongSparseArray<>();

    /**
     * Returns the live array rather than a copy, keyed by video database ID, so readers see
     * entries appear, change and vanish as download events arrive.
     */
    public LongSparseArray<FileProgress> getActiveDownloadMap() {
        return activeDownloadMap;
    }

    /**
     * Returns the live upload array. Entries exist only between an UPLOAD_STARTED event and the
     * next completed, share, failed or cancelled event for that ID.
     */
    public LongSparseArray<FileProgress> getActiveUploadMap() {
        return activeUploadMap;
    }

    /**
     * Returns the live review array. Its progress is counted in review events rather than bytes.
     */
    public LongSparseArray<FileProgress> getActiveReviewMap() {
        return activeReviewMap;
    }

    /**
     * Each field is set on first use by the getters below. Every inner handler reads and writes
     * the arrays of this outer instance.
     */
    private DownloadEventHandler downloadEventHandler;
    private UploadEventHandler uploadEventHandler;
    private ReviewEventHandler reviewEventHandler;
    /**
     * Upload completion, share completion and cancellation use this to drop the cached share
     * request for a video ID.
     */
    private VideoShareManager videoShareManager = VideoShareManager.getSharedManager();
    /**
     * Holds busy marks that run alongside the three arrays. Every put into an array goes through a
     * setup method that also sets a mark, and every removal goes through a method that also clears
     * the matching mark.
     */
    private VideoProgressStateManager progressStateManager = new VideoProgressStateManager();

    /**
     * Register for video upload/download/review callbacks
     */
    public void register() {
        // Otto picks @Subscribe methods by their parameter type, so each bus delivers only its own
        // event class to the matching method below.
        UploadEngine.getSharedUploadEngine().getUploadCallbackBus().register(this);
        DownloadManager.getSharedDownloadManager().getDownloadCallbackBus().register(this);

        // When the review feature is off, this object is never subscribed to the review bus, so it
        // receives no review events.
        if (QuatazaApplication.isReviewFeatureEnabled) {
            ReviewGenerator.getReviewGeneratorBus().register(this);
        }
    }

    /**
     * Each subscriber only forwards the event. The inner handler chooses the action from the event
     * type.
     */
    @Subscribe
    public void uploadEngineEventHandler(UploadEvent uploadEvent) {
        getUploadEventHandler().handleEvent(uploadEvent);
    }

    @Subscribe
    public void downloadEngineEventHandler(DownloadEvent downloadEvent) {
        getDownloadEventHandler().handleEvent(downloadEvent);
    }

    @Subscribe
    public void reviewEngineEventHandler(ReviewEvent reviewEvent) {
        getReviewEventHandler().handleEvent(reviewEvent);
    }

    /**
     * Created on first call. The inner handlers call these getters on themselves too, which hands
     * back this same instance.
     */
    public DownloadEventHandler getDownloadEventHandler() {
        if (downloadEventHandler == null) {
            downloadEventHandler = new DownloadEventHandler();
        }
        return downloadEventHandler;
    }

    public UploadEventHandler getUploadEventHandler() {
        if (uploadEventHandler == null) {
            uploadEventHandler = new UploadEventHandler();
        }
        return uploadEventHandler;
    }

    private ReviewEventHandler getReviewEventHandler() {
        if (reviewEventHandler == null) {
            reviewEventHandler = new ReviewEventHandler();
        }
        return reviewEventHandler;
    }

    /**
     * Create a new FileProgress representing the current progress for this upload.
     *
     * @param videoId ID of the video being uploaded
     * @param size    Total size in bytes of the video being uploaded
     */
    private void setupDefaultUploadProgress(long videoId, long size) {
        // Starts at 0 done out of the reported size. A second start for the same ID replaces the
        // entry, which resets progress to 0.
        FileProgress fileProgressMeasure = new FileProgress(size, 0);
        activeUploadMap.put(videoId, fileProgressMeasure);
        progressStateManager.markVideoAsUploading(videoId);
    }

    private void setupDefaultDownloadProgress(long videoId, long size) {
        FileProgress fileProgressMeasure = new FileProgress(size, 0);
        activeDownloadMap.put(videoId, fileProgressMeasure);
        progressStateManager.markVideoAsDownloading(videoId);
    }

    /**
     * Null videos are skipped, so the terminal handlers can call this without their own null check
     * and still clear progress. Otherwise the status is set on the object and the row is written
     * back through the content resolver.
     */
    private void setVideoStatus(Video video, Video.VideoStatus videoStatus) {
        if (video != null) {
            video.setVideoStatus(videoStatus);
            VideoDAO.updateVideo(QuatazaApplication.getContext().getContentResolver(),
                    video);
        }
    }

    /**
     * The lookup is limited to the logged-in person's videos and can return null. Each caller
     * either checks for null or relies on setVideoStatus skipping it.
     */
    private Video getVideoForId(long videoId) {
        return VideoDAO.findMyVideoByDBId(QuatazaApplication.getContext().getContentResolver(),
                videoId, LoginUtils.getLoggedInPersonDBId());
    }

    /**
     * Keeps the download array and the download marks in step with the download bus.
     */
    class DownloadEventHandler {

        public void handleEvent(DownloadEvent downloadEvent) {
            // DE_QUEUED and CANCELLED share one path. Any type not listed falls through and does
            // nothing.
            switch (downloadEvent.getEventType()) {
                case DOWNLOAD_STARTED:
                    getDownloadEventHandler().downloadStarted(downloadEvent);
                    break;
                case DOWNLOAD_PROGRESS:
                    // The argument order here is downloaded, then ID, then total, which differs
                    // from the upload progress method.
                    getDownloadEventHandler().setDownloadProgress(
                            downloadEvent.getDownloadedSize(), downloadEvent.getVideoDbId(),
                            downloadEvent.getTotalSize());
                    break;
                case DOWNLOAD_COMPLETED:
                    getDownloadEventHandler().videoDownloaded(downloadEvent);
                    break;
                case DOWNLOAD_FAILED:
                    getDownloadEventHandler().videoDownloadFailed(downloadEvent);
                    break;
                case DOWNLOAD_QUEUED:
                    getDownloadEventHandler().downloadQueued(downloadEvent);
                    break;
                case DOWNLOAD_DE_QUEUED:
                case DOWNLOAD_CANCELLED:
                    getDownloadEventHandler().videoDownloadCanceled(downloadEvent);
                    break;
            }
        }

        private void downloadQueued(DownloadEvent downloadEvent) {
            long videoId = downloadEvent.getVideoDbId();
            Video video = getVideoForId(videoId);
            if (video == null) {
                return;
            }
            // A queued download has no known size yet, so it gets a fixed size of 100.
            // DOWNLOAD_STARTED later puts a new entry with the real total, replacing this one.
            setDownloadStart(video, 100);
        }

        private void downloadStarted(DownloadEvent downloadEvent) {
            long videoId = downloadEvent.getVideoDbId();
            long downloadSize = downloadEvent.getTotalSize();
            Video downloadingVideo = getVideoForId(videoId);
            if (downloadingVideo == null) {
                return;
            }
            setDownloadStart(downloadingVideo, downloadSize);
            // Analytics are logged only when the row exists. The queued path logs nothing.
            VideoAnalytics.logDownloadVideoEvent(downloadingVideo, downloadEvent);
        }

        private void setDownloadStart(Video video, long fileSize) {
            setVideoStatus(video, Video.VideoStatus.DOWNLOADING);
            setupDefaultDownloadProgress(video.getDatabaseId(), fileSize);
        }

        /**
         * Progress for an ID with no entry is dropped, for example after completion or
         * cancellation has removed it.
         */
        private void setDownloadProgress(long downloadedData, long videoId, long fileSize) {
            FileProgress fileProgressMeasure = activeDownloadMap.get(videoId);
            if (fileProgressMeasure != null) {
                // The total is passed first and the amount done second, the same order in which
                // the constructor receives size and 0.
                fileProgressMeasure.updateProgress(fileSize, downloadedData);
            }
        }

        private void markDownloadRemoval(long videoId) {
            activeDownloadMap.remove(videoId);
            progressStateManager.removeVideoAsDownloading(videoId);
        }

        private void videoDownloaded(DownloadEvent downloadEvent) {
            long videoId = downloadEvent.getVideoDbId();
            final Video video = getVideoForId(videoId);
            if (video == null) {
                return;
            }
            // Get the thumb of the downloaded video
            ThumbnailTask thumbnailTask = new ThumbnailTask(video) {
                @Override
                protected void onPostExecute(String result) {
                    // Post success notification call
                    NotificationManager.getInstance().postDownloadSuccessNotification(
                            QuatazaApplication.getContext(), video.getVideoThumbBitmap(),
                            video.getDatabaseId());
                }
            };
            // Runs on the shared thread pool rather than the serial default. The status and map
            // updates below do not wait for it, so the notification arrives after them.
            thumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // A finished download returns the video to NONE, the same idle status used after a
            // cancel.
            setVideoStatus(video, Video.VideoStatus.NONE);
            markDownloadRemoval(videoId);
            ActivitySyncManager.postDownloadActivity(video);
            VideoAnalytics.logDownloadVideoEvent(video, downloadEvent);

        }

        /**
         * There is no early return on a missing row. The status update is skipped for null, but
         * the progress entry and the mark are still removed.
         */
        public void videoDownloadCanceled(DownloadEvent downloadEvent) {
            long videoId = downloadEvent.getVideoDbId();
            Video video = getVideoForId(videoId);
            setVideoStatus(video, Video.VideoStatus.NONE);
            markDownloadRemoval(videoId);
            VideoAnalytics.logDownloadVideoEvent(video, downloadEvent);
        }

        private void videoDownloadFailed(DownloadEvent downloadEvent) {
            long videoId = downloadEvent.getVideoDbId();
            Video video = getVideoForId(videoId);
            // DOWNLOAD_FAILED is the only download outcome that leaves a non-NONE status on the
            // row.
            setVideoStatus(video, Video.VideoStatus.DOWNLOAD_FAILED);
            markDownloadRemoval(videoId);
            VideoAnalytics.logDownloadVideoEvent(video, downloadEvent);

        }

    }

    /**
     * Keeps the upload array and the upload marks in step with the upload bus. It also finishes
     * share requests and posts share notifications.
     */
    class UploadEventHandler {
        private final String TAG = UploadEventHandler.class.getName();

        public void handleEvent(UploadEvent uploadEvent) {
            switch (uploadEvent.getEventType()) {
                case UPLOAD_STARTED:
                    uploadStarted(uploadEvent);
                    break;
                case UPLOAD_PROGRESS:
                    updateUploadProgress(uploadEvent.getVideoId(), uploadEvent.getTotalSize(),
                            uploadEvent.getUploadedSize());
                    break;
                case UPLOAD_COMPLETED:
                    videoUploadCompleted(uploadEvent);
                    break;
                case UPLOAD_CANCELLED:
                    videoUploadCanceled(uploadEvent);
                    break;
                // A share failure is treated like an upload failure. The row gets UPLOAD_FAILED
                // and its progress is cleared.
                case UPLOAD_FAILED:
                case SHARE_FAILED:
                    videoUploadFailed(uploadEvent);
                    break;
                case SHARE_COMPLETED:
                    videoShareCompleted(uploadEvent);
                    break;
                default:
                    break;
            }
        }

        /**
         * There is no null check. The progress entry and mark are created even when no row is
         * found, and the next terminal event for that ID removes them.
         */
        public void uploadStarted(UploadEvent uploadEvent) {
            Log.d(TAG, " |-0-| setUploadSize with size = " + uploadEvent.getTotalSize() + ", for id = " + uploadEvent.getVideoId());
            Video uploadingVideo = getVideoForId(uploadEvent.getVideoId());
            setVideoStatus(uploadingVideo, Video.VideoStatus.UPLOADING);
            setupDefaultUploadProgress(uploadEvent.getVideoId(), uploadEvent.getTotalSize());
            VideoAnalytics.logUploadVideoEvent(uploadingVideo, uploadEvent);
        }

        /**
         * The boxed Long is unboxed for LongSparseArray.get, which takes a primitive long.
         */
        public void updateUploadProgress(Long videoId, long uploadSize, long uploadedFileSize) {
            Log.d(TAG, " |-0-| " + uploadedFileSize + ", toward: " + uploadSize + ", for " + videoId);
            FileProgress fileProgressMeasure = activeUploadMap.get(videoId);
            if (fileProgressMeasure != null) {
                fileProgressMeasure.updateProgress(uploadSize, uploadedFileSize);
            }
        }

        public void videoUploadCompleted(UploadEvent uploadEvent) {
            Long videoId = uploadEvent.getVideoId();
            JSONObject uploadCompleteResponse = uploadEvent.getResponse();
            final Video video = getVideoForId(videoId);
            // When no video row is found, only the progress entry and uploading mark are cleared;
            // the cached share request lives in the row's folder and stays.
            if (video == null) {
                markUploadRemoval(videoId);
                return;
            }
            // NONE is the status applied only when the server response parses and reports no
            // errors. See the helper for the other cases.
            setVideoCloudDataAndStatus(video, Video.VideoStatus.NONE, uploadCompleteResponse);
            markUploadRemoval(videoId);
            videoShareManager.removeUploadFromCachedShareReq(videoId);
            VideoAnalytics.logUploadVideoEvent(video, uploadEvent);

        }


        /**
         * The video may be null here. Each helper handles that itself, and the removal and cache
         * cleanup below run either way.
         */
        private void videoShareCompleted(UploadEvent uploadEvent) {
            Long videoId = uploadEvent.getVideoId();
            JSONObject shareCompleteResponse = uploadEvent.getResponse();
            ArrayList<ShareRecipient> recipients = uploadEvent.getRecipients();
            final Video video = getVideoForId(videoId);
            // This only ever resets the status to NONE when the first invite lists errors.
            // Otherwise it leaves the status as it was.
            setVideoShareCompleteStatus(video, shareCompleteResponse);
            postShareNotification(recipients, video);
            markUploadRemoval(videoId);
            videoShareManager.removeCachedShareReq(videoId);
            VideoAnalytics.logUploadVideoEvent(video, uploadEvent);
        }

        private void postShareNotification(ArrayList<ShareRecipient> recipients, Video video) {
            if (recipients == null || recipients.size() == 0 || video == null) {
                return;
            }
            String emailRecipientName = null;
            // The loop does not stop at the first match, so the last recipient with a non-empty
            // first name wins.
            for (ShareRecipient shareRecipient : recipients) {
                String recipientFirstName = shareRecipient.getFirstName();
                if (!(recipientFirstName == null) && !recipientFirstName.isEmpty()) {
                    emailRecipientName = recipientFirstName;
                }
            }
            // The fallback uses only the first recipient's email, whichever recipient supplied the
            // name check.
            if (emailRecipientName == null) { //use email if no name available
                emailRecipientName = recipients.get(0).getEmail();
            }
            String shareNotification = null;
            if (emailRecipientName != null) {
                shareNotification = "Shared with " + emailRecipientName;
                // Example: three recipients, where the last has a first name, produce "Shared
                // with" plus that name plus " and 2 others". Two recipients give " and 1 others".
                if (recipients.size() > 1) { //notify with count of others if more 1
                    shareNotification += " and " + (recipients.size() - 1) + " others";
                }
            }
            // Post share success notification
            NotificationManager.getInstance().postShareSuccessNotification(
                    QuatazaApplication.getContext(), video.getVideoThumbBitmap(),
                    video.getDatabaseId(), shareNotification);
        }

        /**
         * This clears the entry and the mark together. It is called by every terminal upload path,
         * including share completion.
         */
        private void markUploadRemoval(long videoId) {
            activeUploadMap.remove(videoId);
            progressStateManager.removeVideoAsUploading(videoId);
        }

        public void videoUploadFailed(UploadEvent uploadEvent) {
            long videoId = uploadEvent.getVideoId();
            Video video = getVideoForId(videoId);
            // Unlike a cancel, a failure leaves the cached share request in place.
            setVideoStatus(video, Video.VideoStatus.UPLOAD_FAILED);
            markUploadRemoval(videoId);
            VideoAnalytics.logUploadVideoEvent(video, uploadEvent);
        }

        public void videoUploadCanceled(UploadEvent uploadEvent) {
            Long videoId = uploadEvent.getVideoId();
            Video video = getVideoForId(videoId);
            setVideoStatus(video, Video.VideoStatus.NONE);
            markUploadRemoval(videoId);
            // A cancel drops the whole cached share request, while a completed upload only removes
            // the upload from it.
            videoShareManager.removeCachedShareReq(videoId);
            VideoAnalytics.logUploadVideoEvent(video, uploadEvent);
        }

        /**
         * Example: {"status":"OK","videos":[{"errors":[],"response_extras":{...}}]} passes the
         * case-insensitive check, and the extras become the video's cloud info. A missing key
         * throws JSONException, which is caught and printed, leaving the stored status as it was.
         */
        private void setVideoCloudDataAndStatus(Video video, Video.VideoStatus videoStatus, JSONObject response) {
            JSONObject videoJson;
            try {
                // The response must report status "ok" (case ignored) and the first video entry
                // must list no errors. When the entry lists errors, the status is reset to NONE and
                // the cloud info stays unchanged; any other status leaves both unchanged.
                if (response.getString("status").equalsIgnoreCase("ok") && video != null) {
                    // Only the first entry of the videos array is inspected. Any later entries are
                    // ignored.
                    videoJson = response.getJSONArray("videos").getJSONObject(0);
                    if (videoJson.getJSONArray("errors").length() > 0) {
                        setVideoStatus(video, Video.VideoStatus.NONE);
                        return;
                    }
                    videoJson = videoJson.getJSONObject("response_extras");
                    VideoCloudInfo cloudInfo;
                    JsonParser parser = new JsonParser(); //from gson
                    // The extras are converted from org.json to a Gson JsonObject by serializing
                    // to a string and parsing it again. This is done because the deserializer
                    // takes a Gson object.
                    JsonObject videoJsonElement = (JsonObject) parser.parse(videoJson.toString());
                    cloudInfo = VideoDeserializer.videoCloudDataFromJSON(videoJsonElement);
                    Log.d(TAG, "><> videoCloudInfo.toString() =" + cloudInfo.toString());
                    video.setVideoCloudInfo(cloudInfo);
                    // The cloud info is set on the object before setVideoStatus runs, so the
                    // single database update saves both.
                    setVideoStatus(video, videoStatus);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void setVideoShareCompleteStatus(Video video, JSONObject response) {
            JSONArray videos;
            JSONObject videoJson;
            try {
                if (response.getString("status").equalsIgnoreCase("ok") && video != null) {
                    videos = response.getJSONArray("invites");
                    // The first invite is read with get and a cast. A non-object element would
                    // throw ClassCastException, which the JSONException catch does not handle.
                    videoJson = (JSONObject) videos.get(0);
                    if (videoJson.getJSONArray("errors").length() > 0) {
                        setVideoStatus(video, Video.VideoStatus.NONE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Keeps the review array and the review marks in step with the review bus.
     */
    class ReviewEventHandler {

        public void handleEvent(ReviewEvent reviewEvent) {
            switch (reviewEvent.getEventType()) {
                case REVIEW_STARTED:
                    getReviewEventHandler().reviewStarted(reviewEvent);
                    break;
                case REVIEW_PROGRESS:
                    getReviewEventHandler().videoReviewUpdated(reviewEvent);
                    break;
                case REVIEW_COMPLETED:
                    getReviewEventHandler().videoReviewCreationCompleted(reviewEvent);
                    break;
                case REVIEW_FAILED:
                    getReviewEventHandler().videoReviewCreationFailed(reviewEvent);
                    break;
            }
        }

        private void videoReviewUpdated(ReviewEvent reviewEvent) {
            FileProgress fileProgressMeasure = activeReviewMap.get(reviewEvent.getVideoDbId());
            if (fileProgressMeasure != null) {
                // Progress is measured in events. The event's own total and processed counts are
                // passed in the same total-then-done order as the other handlers use.
                fileProgressMeasure.updateProgress(reviewEvent.getTotalEvents(),
                        reviewEvent.getProcessedEvents());
            }
        }

        private void reviewStarted(ReviewEvent reviewEvent) {
            long videoId = reviewEvent.getVideoDbId();
            Video video = getVideoForId(videoId);
            // A missing row means no status, progress entry or mark is created, so later progress
            // events for that ID are dropped.
            if (video == null) {
                return;
            }
            setReviewStart(video);
            VideoAnalytics.logReviewVideoEvent(video, reviewEvent);
        }

        private void setReviewStart(Video video) {
            setVideoStatus(video, Video.VideoStatus.CREATING_REVIEW);
            setupDefaultReviewProgress(video.getDatabaseId());
        }

        private void setupDefaultReviewProgress(long videoId) {
            // The mark is set before the entry is put, the reverse of the upload and download
            // setup. Both happen before any progress event for the ID can be applied.
            progressStateManager.markVideoAsReviewing(videoId);
            // The fixed total of 100 holds only until the first REVIEW_PROGRESS event supplies the
            // real event counts.
            FileProgress fileProgressMeasure = new FileProgress(100,
                    0);
            activeReviewMap.put(videoId, fileProgressMeasure);
        }

        private void markReviewRemoval(long videoId) {
            activeReviewMap.remove(videoId);
            progressStateManager.removeVideoAsReviewing(videoId);
        }

        private void videoReviewCreationCompleted(ReviewEvent reviewEvent) {
            long videoId = reviewEvent.getVideoDbId();
            Video video = getVideoForId(videoId);
            // The success notification needs the row for its thumbnail and ID. The status update
            // and removal below still run when the row is missing.
            if (video != null) {
                NotificationManager.getInstance().postReviewSuccessNotification(
                        QuatazaApplication.getContext(), video.getVideoThumbBitmap(),
                        video.getDatabaseId());
            }
            setVideoStatus(video, Video.VideoStatus.NONE);
            markReviewRemoval(videoId);

            VideoAnalytics.logReviewVideoEvent(video, reviewEvent);

        }

        private void videoReviewCreationFailed(ReviewEvent reviewEvent) {
            long videoId = reviewEvent.getVideoDbId();
            Video video = getVideoForId(videoId);
            // REVIEW_FAILED stays on the row, while a completed review returns it to NONE.
            setVideoStatus(video, Video.VideoStatus.REVIEW_FAILED);
            markReviewRemoval(videoId);
            VideoAnalytics.logReviewVideoEvent(video, reviewEvent);

            // post failure notification
            if (video != null) {
                NotificationManager.getInstance().postReviewFailureNotification(
                        QuatazaApplication.getContext(), video.getVideoThumbBitmap(),
                        video.getDatabaseId());
            }
        }
    }
}
