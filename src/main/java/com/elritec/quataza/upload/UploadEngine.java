/*
 * Runs a video upload from its start through registration on the server, and reports each stage as
 * an event on one shared bus. uploadVideo records an ActiveUpload in the static activeUploads map
 * and starts NetworkService with the video id and directory. setTransferModelIdForId ties a
 * transfer id to that entry, and getListenerForId returns the entry as a ProgressListener. The
 * ActiveUpload then receives progress events, posts throttled progress, turns a failed transfer
 * into a failed or cancelled event, and after enough completed files posts the create request to
 * the server and, if the request needs it, calls shareVideo. cancel, abort, pause and resume reach
 * a transfer by sending intents to NetworkService.
 */
package com.elritec.quataza.upload;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.elritec.quataza.upload.models.TransferModel;
import com.elritec.quataza.upload.models.UploadEvent;
import com.elritec.quataza.upload.models.UploadEvent.FailureType;
import com.elritec.quataza.upload.models.VideoCreatePayLoad;
import com.elritec.quataza.upload.models.VideoSharePayload;
import com.elritec.quataza.upload.network.NetworkService;
import com.elritec.quataza.upload.requests.VideoShareRequest;
import com.squareup.otto.Bus;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.HttpHelper;
import com.quataza.app.network.ResponseHandler;
import com.quataza.app.utils.MainThreadBus;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The upload manager.
 */
public class UploadEngine {

    /**
     * Created lazily by getSharedUploadEngine; setTransferModelIdForId posts its cancel event
     * through it.
     */
    private static UploadEngine sharedEngine;
    protected static final String TAG = "UploadEngine";
    /**
     * Keyed by video id. uploadVideo must register an entry before any call that looks one up; the
     * entry is dropped when the upload ends (completed, failed or cancelled).
     */
    private static Map<Long, ActiveUpload> activeUploads = Collections.synchronizedMap(new HashMap<Long, ActiveUpload>());

    /**
     * Every upload and share event goes on this bus, which getUploadCallbackBus exposes; the otto
     * Bus is wrapped in MainThreadBus.
     */
    private Bus uploadCallbackBus = new MainThreadBus(new Bus());

    /**
     * Returns null when uploadVideo has not registered id, or when the entry was removed on
     * completion, failure or cancellation.
     */
    public static ProgressListener getListenerForId(Long id) {
        return activeUploads.get(id);
    }

    /**
     * This requires an entry that uploadVideo has already registered for videoId. Returns false, and
     * reports the upload cancelled, when it was cancelled before NetworkService made its transfer.
     */
    public static boolean setTransferModelIdForId(Long videoId, int transferModelId) {
        Log.d(TAG, "><> setTransferModelIdForId with videoId = " + videoId + ", xfrmodelid: " + transferModelId);
        ActiveUpload activeUpload = activeUploads.get(videoId);
        // Stored so cancel can find the TransferModel by this id.
        activeUpload.setTransferModelId(transferModelId);
        // cancel set this flag while the entry still had no transfer, so the upload ends here: the
        // entry is dropped and a cancelled event is posted.
        if (activeUpload.uploadWasCanceled) {
            activeUploads.remove(videoId);
            getSharedUploadEngine().uploadCallbackBus.post(UploadEvent.uploadCancelledEvent(videoId));
        }
        // A false result means the upload is already cancelled.
        return !activeUpload.uploadWasCanceled;
    }

    public static UploadEngine getSharedUploadEngine() {
        // Created on the first call and reused after that; activeUploads is static, so it is
        // shared by every instance either way.
        if (sharedEngine == null) {
            sharedEngine = new UploadEngine();
        }
        return sharedEngine;
    }

    /**
     * Package-private; code outside this package obtains the engine through getSharedUploadEngine.
     */
    UploadEngine() {
    }

    /**
     * Posts an upload failure event for the given video.
     */
    public void upLoadFailed(Long videoId, String failMsg) {
        String errorMsg = null;
        // The entry is removed whatever follows, so later lookups for this video find nothing.
        ActiveUpload upload = activeUploads.remove(videoId);
        if (upload == null) {
            errorMsg = "activeUpload was null.";
        } else {
            if (upload.mShareRequest == null) {
                errorMsg = "shareRequest was null.";
            } else if (upload.mShareRequest.getVideoCreatePayLoad() == null) {
                errorMsg = "VideoCreatePayload was null.";
            }
        }
        // When any piece is missing, the event carries video id 0 and the diagnostic text in place
        // of failMsg; an unknown id, for example, gives (0, "activeUpload was null.").
        if (errorMsg != null) {
            videoId = 0L;
            failMsg = errorMsg;
        } else {
            // Otherwise the id comes from the payload rather than from the argument.
            videoId = upload.mShareRequest.getVideoCreatePayLoad().videoId;
        }
        uploadCallbackBus.post(
                UploadEvent.uploadFailedEvent(videoId, FailureType.FAILURE_UPLOAD_GENERIC, failMsg));
    }

    /**
     * Uploads a video folder to AWS and then to the server.
     *
     * @param shareRequest the payload to send to the server.
     */
    public void uploadVideo(Context context, final VideoShareRequest shareRequest) {
        ActiveUpload upload =  new ActiveUpload(shareRequest, context);

        /*
         * Get the VideoCreateRequest payload from the share request...
         */
        VideoCreatePayLoad payload = shareRequest.getVideoCreatePayLoad();

        // Summed before the start event so listeners receive the total; later progress events
        // report bytesSent against this same total.
        upload.totalFileSize = sizeOfFilesInDirectory(payload.videoDirectoryPath);

        // Posted before the entry is registered and the service is started, so it precedes any
        // event from this upload's ActiveUpload.
        uploadCallbackBus.post(UploadEvent.uploadStartEvent(payload.videoId, (int) upload.totalFileSize));

        // Registered before startService so the entry already exists when NetworkService starts
        // work for this video id.
        activeUploads.put(payload.videoId, upload);
        Intent intent = new Intent(context, NetworkService.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(NetworkService.VIDEO_ID, payload.videoId);
        intent.putExtra(NetworkService.VIDEO_DIRECTORY_PATH, payload.videoDirectoryPath);
        context.startService(intent);
    }

    /**
     * sends a JSON request to the server to "share" a previously uploaded video.
     * @param context the Context.
     * @param shareRequest the VideoShareRequest object.
     */
    public void shareVideo(final Context context, final VideoShareRequest shareRequest) {

        JSONObject videoShareRequestObject;
        try {
            // Built before the network check, so malformed data is reported as
            // FAILURE_MAL_FORMED_DATA even when the device is offline.
            videoShareRequestObject = shareRequest.prepareShareRequestPayload();

            // When offline, no request is sent; only a NETWORK_OFF share failure is posted.
            if (!Util.isOnline(context)) {
                uploadCallbackBus.post(UploadEvent.shareFailedEvent(shareRequest.getVideoSharePayload().videoId, FailureType.FAILURE_UPLOAD_NETWORK_OFF, "No Network"));
            } else {
                BaseRestClient.post(context,
                        HttpHelper.getHttpClient(), "",
                        videoShareRequestObject,
                        BaseRestClient.getJsonResponseHandler(TAG, new ResponseHandler() {

                            @Override
                            public void callEnded(boolean success, JSONObject response, int statusCode) {
                                final VideoSharePayload videoSharePayload = shareRequest.getVideoSharePayload();

                                // Success carries the server response and the payload's
                                // recipients; failure puts the HTTP status in the message, for
                                // example "ErrorCode = 500".
                                if (success) {
                                    uploadCallbackBus.post(UploadEvent.shareCompletedEvent(videoSharePayload.videoId, response, videoSharePayload.getRecipients()));
                                } else {
                                    Log.d(TAG, "><> Video Share Failure: Invitation call failed...");
                                    uploadCallbackBus.post(UploadEvent.shareFailedEvent(videoSharePayload.videoId, FailureType.FAILURE_UPLOAD_GENERIC, "ErrorCode = " + Integer.toString(statusCode)));
                                }
                            }
                        }));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            uploadCallbackBus.post(UploadEvent.shareFailedEvent(shareRequest.getVideoSharePayload().videoId, FailureType.FAILURE_MAL_FORMED_DATA, "JSON Exception"));
        }
    }

    /*
     * return the file size of all of the files in a directory.
     */
    private int sizeOfFilesInDirectory(String videoDirectoryPath) {
        File currentFile = new File(videoDirectoryPath);
        long size = 0;
        File[] files;
        // Only the directory's direct entries are summed; a path that is not a directory counts as
        // a single file.
        if (currentFile.isDirectory()) {
            files = currentFile.listFiles();
            for(File f : files){
                size += f.length();
            }
        } else {
            size = currentFile.length();
        }
        // The sum is kept as a long and cast to int at the end, so a total past Integer.MAX_VALUE
        // wraps when cast.
        return (int) size;
    }

    /**
     * Marks the upload as canceled and asks NetworkService to abort its transfer.
     */
    public void cancel(Long videoId) {
        ActiveUpload activeUpload = activeUploads.get(videoId);
        // An upload that has already ended has no entry left to cancel.
        if (activeUpload == null) {
            return;
        }

        // Still 0, the field default, if setTransferModelIdForId has not yet run for this upload.
        int transferModelId = activeUpload.getTransferModelId();
        // Set before aborting, so the FAILED event from the aborted transfer, or a later
        // setTransferModelIdForId, reports a cancel instead of a failure.
        activeUpload.setUploadWasCanceled(true);
        Log.d(TAG, "><> cancel with videoId = " + videoId + ", xfrmodelid: " + transferModelId);

        final TransferModel xferModel = TransferModel.getTransferModel(transferModelId);
        // A queued upload has no transfer yet: setTransferModelIdForId stops it before one is made.
        if (xferModel != null) {
            abort(activeUpload.mContext, xferModel);
        }
    }

    /**
     * <pre>
     * Aborts the given transfer in the given context.
     * Sends an abort intent to NetworkService.
     * </pre>
     */
    public void abort(Context context, TransferModel model) {
        Log.d(TAG, "><> abort with TransferModel = " + model.toString());

        // NetworkService receives the transfer id under EXTRA_NOTIFID, and the action set next
        // selects what it does.
        Intent intent = makeIdIntent(context, model.getId());
        intent.setAction(NetworkService.ACTION_ABORT);
        context.startService(intent);
    }

    /**
     * Pauses the given transfer in the given context.
     * Implemented in NetworkService
     */
    public void pause(Context context, TransferModel model) {
        Intent intent = makeIdIntent(context, model.getId());
        // If the paused transfer then reports FAILED, progressChanged ignores it while the model's
        // status is PAUSED.
        intent.setAction(NetworkService.ACTION_PAUSE);
        context.startService(intent);
    }

    /**
     * Resumes the given transfer in the given context.
     * Implemented in NetworkService
     */
    public void resume(Context context, TransferModel model) {
        Intent intent = makeIdIntent(context, model.getId());
        intent.setAction(NetworkService.ACTION_RESUME);
        context.startService(intent);
    }

    /**
     * Builds an intent for NetworkService carrying the transfer id.
     */
    private Intent makeIdIntent(Context context, int id) {
        // Carries only the transfer id; each caller sets its own action.
        Intent intent = new Intent(context, NetworkService.class);
        intent.putExtra(NetworkService.EXTRA_NOTIFID, id);
        return intent;
    }

    /**
     * Returns the bus on which upload and share events are posted.
     */
    public Bus getUploadCallbackBus() {
        return uploadCallbackBus;
    }

    /**
     * Holds the state of one upload and serves as its progress listener; as an inner class it
     * posts on the enclosing engine's bus and calls its shareVideo.
     */
    public class ActiveUpload implements ProgressListener {
        /**
         * Both byte counts are longs here but are cast to int in progress events.
         */
        long totalFileSize =  0;
        long bytesSent = 0;
        private boolean uploadWasCanceled = false;
        /**
         * Keeps a repeated FAILED code from posting a second failure or cancel event.
         */
        private boolean failStatusSeen = false;
        /**
         * Counts COMPLETED events; the server is notified once this exceeds 1.
         */
        private int filesDone = 0;
        /**
         * Starts above mProgressReportSkipValue so the first event is posted: 100 becomes 101,
         * which is more than 72, so it posts and resets to 0; after that a post comes on every
         * 73rd event, when the count reaches 73.
         */
        private int mProgressReportSkipCount = 100;
        private int mProgressReportSkipValue = 72;


        /**
         * Supplies the video id, the create payload for the server and the later share request.
         */
        VideoShareRequest mShareRequest;
        private int mTransferModelId;
        /**
         * Used for the online check, the server post, the follow-up share and, through cancel, the
         * abort intent.
         */
        public Context mContext;

        public ActiveUpload (VideoShareRequest shareRequest, Context context) {
            mShareRequest = shareRequest;
            mContext = context;
        }

        public int getTransferModelId() {
            return mTransferModelId;
        }

        public void setTransferModelId(int transferModelId) {
            mTransferModelId = transferModelId;
        }

        @Override
        public void progressChanged(ProgressEvent progressEvent) {
            // Every event, whatever its code, adds its bytes and advances the throttle counter
            // before the code is checked.
            mProgressReportSkipCount++;
            bytesSent += progressEvent.getBytesTransferred();
            VideoCreatePayLoad payload = mShareRequest.getVideoCreatePayLoad();
            if (mProgressReportSkipCount > mProgressReportSkipValue) {
                uploadCallbackBus.post(UploadEvent.uploadProgressEvent(payload.videoId, (int)totalFileSize, (int)bytesSent));
                mProgressReportSkipCount = 0;
            }


            if (progressEvent.getEventCode() == com.amazonaws.event.ProgressEvent.PREPARING_EVENT_CODE) {
                Log.d(TAG, " ><>  com.amazonaws.event.ProgressEvent.PREPARING_EVENT_CODE ");
            }

            if (progressEvent.getEventCode() == com.amazonaws.event.ProgressEvent.STARTED_EVENT_CODE) {
                Log.d(TAG, " ><>  com.amazonaws.event.ProgressEvent.STARTED_EVENT_CODE ");
            }

            if (progressEvent.getEventCode() == com.amazonaws.event.ProgressEvent.PART_COMPLETED_EVENT_CODE) {
                Log.d(TAG, " ><>  com.amazonaws.event.ProgressEvent.PART_COMPLETED_EVENT_CODE ");
            }

            if (progressEvent.getEventCode() == com.amazonaws.event.ProgressEvent.FAILED_EVENT_CODE) {
                Log.d(TAG, " ><>  com.amazonaws.event.ProgressEvent.FAILED_EVENT_CODE ");
                Log.d(TAG, " ><>  event.getBytesTransferred() " + progressEvent.getBytesTransferred());
                Log.d(TAG, " ><>  event.getBytesTransferred() " + progressEvent.toString());

                // A transfer that pause stopped is no failure: resume carries the upload on.
                if (TransferModel.getTransferModel(mTransferModelId).getStatus() == TransferModel.Status.PAUSED) {
                    return;
                }
                if (failStatusSeen) {
                    return;
                }
                failStatusSeen = true;
                // Removed before posting, so a later cancel or lookup finds no entry.
                activeUploads.remove(payload.videoId);
                // The cancel flag turns the aborted transfer's failure into a cancelled event;
                // otherwise being offline is told apart from a generic failure.
                if (uploadWasCanceled) {
                    uploadCallbackBus.post(UploadEvent.uploadCancelledEvent(payload.videoId));
                } else {
                    FailureType failureType = FailureType.FAILURE_UPLOAD_GENERIC;
                    if (!Util.isOnline(mContext)) {
                        failureType = FailureType.FAILURE_UPLOAD_NETWORK_OFF;
                    }
                    uploadCallbackBus.post(UploadEvent.uploadFailedEvent(payload.videoId, failureType, "AWS Upload Failure"));
                }
                return;
            }

            if (progressEvent.getEventCode() == com.amazonaws.event.ProgressEvent.RESET_EVENT_CODE) {
                Log.d(TAG, " ><>  com.amazonaws.event.ProgressEvent.RESET_EVENT_CODE ");
            }

            if (progressEvent.getEventCode() == com.amazonaws.event.ProgressEvent.PART_FAILED_EVENT_CODE) {
                Log.d(TAG, " ><>  com.amazonaws.event.ProgressEvent.PART_FAILED_EVENT_CODE ");
            }

            if (progressEvent.getEventCode() == com.amazonaws.event.ProgressEvent.COMPLETED_EVENT_CODE) {
                Log.d(TAG, " ><>  COMPLETED_EVENT_CODE ");
                // A video already marked as shared counts double, so one COMPLETED event is
                // enough: unshared goes 1 then 2 before notifying, while shared reaches 2 on the
                // first event.
                filesDone++;
                if (mShareRequest.getVideoCreatePayLoad().videoWasShared) {
                    filesDone++;
                }

                Log.d(TAG, " ><>  FILES_DONE = " + filesDone);
                if (filesDone > 1) {
                    Log.d(TAG, " ><>  SO NOTIFY THE SERVER...");

                    /*
                     * Create a payload object to send the jsonObject needed by Server...
                     */
                    JSONObject videoCreateRequestObject;
                    try {
                        // A payload that cannot be built ends the upload with
                        // FAILURE_MAL_FORMED_DATA and no server call.
                        videoCreateRequestObject = mShareRequest.prepareCreateVideoPayload();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        activeUploads.remove(payload.videoId);
                        uploadCallbackBus.post(UploadEvent.uploadFailedEvent(payload.videoId, FailureType.FAILURE_MAL_FORMED_DATA, "JSON Exception "));
                        return;  /****** BAIL!!! *********/
                    }

                    Log.d(TAG, " ><>  videoCreateRequestObject:  " + videoCreateRequestObject.toString());

                    /*
                     * if this succeeds, go on to share.
                     */
                    BaseRestClient.post(mContext,
                            HttpHelper.getHttpClient(), "",
                            videoCreateRequestObject,
                            BaseRestClient.getJsonResponseHandler(TAG, new ResponseHandler() {

                                @Override
                                public void callEnded(boolean success, JSONObject response, int statusCode) {
                                    Log.d(TAG, "><> ResponseHandler callEnded:");
                                    // The upload ends here either way, so the entry is dropped
                                    // before any event is posted.
                                    activeUploads.remove(payload.videoId);

                                    if (success) {
                                        Log.d(TAG, "><> Video Create Success:" + response.toString());
                                        uploadCallbackBus.post(UploadEvent.uploadCompletedEvent(payload.videoId, response));
                                        // Sharing only follows a successful create, and reuses the
                                        // same request and context.
                                        if (mShareRequest.needsVideoShare()) {
                                            shareVideo(mContext, mShareRequest);
                                        }
                                    } else {
                                        Log.d(TAG, "><> Video Create Failure: Invitation call failed...");
                                        uploadCallbackBus.post(UploadEvent.uploadFailedEvent(payload.videoId, FailureType.FAILURE_UPLOAD_GENERIC, "ErrorCode = " + Integer.toString(statusCode)));
                                    }
                                }
                            }));
                }
            }
        }

        /**
         * Set by cancel; read when the transfer fails and when setTransferModelIdForId runs.
         */
        public void setUploadWasCanceled(boolean uploadWasCanceled) {
            this.uploadWasCanceled = uploadWasCanceled;
        }
    }

}
