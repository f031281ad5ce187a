/*
 * Sends single-video delete requests to the server, and pages through the server's list of videos
 * deleted within a time window, removing each one's files and database row locally. A sync starts
 * at removeDeletedVideosFromTimeLine, which passes the request to fetchVideoData and
 * makeRestVideoCall; the response then goes to handleVideoPayload. When a page names a next page,
 * a new thread requests it with the same window, so the chain repeats until the server reports no
 * further page. Sync outcome is reported only by posting a completed or failed event on the
 * VideosSyncManager bus.
 */
package com.quataza.app.network;

import android.content.ContentResolver;
import android.util.Log;

import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;
import com.quataza.app.utils.LoginUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes videos on the server and removes videos deleted on the server from the local timeline.
 */
public class VideosDeletionManager {
    /**
     * Used as the log tag and passed to getJsonResponseHandler for every request this class makes.
     */
    protected static final String TAG = VideosDeletionManager.class.getSimpleName();


    /**
     * Requests deletion of a video from the account by its guId.
     */
    public void deleteVideoFromAccount(String videoGuId, ResponseHandler responseHandler) {
        // get the authenticated account id
        final String accId = LoginUtils.getLoggedInAccountId();

        // If building the parameters throws, only the stack trace is printed and the method
        // returns, so no request is sent and the handler is never called.
        JSONObject defaultParams;
        try {
            defaultParams = HttpHelper.getDefaultJSONReqParams(accId);
            JSONArray videosArray = new JSONArray();
            JSONObject element = new JSONObject();
            element.put("guId", videoGuId);
            videosArray.put(element);
            defaultParams.put("videos", videosArray);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // A null handler is replaced by one that only logs the outcome, so the response wrapper
        // always receives a handler.
        if (responseHandler == null) {
            responseHandler = new ResponseHandler() {
                @Override
                public void callEnded(boolean success, JSONObject data, int errorCode) {
                    if (success) {
                        Log.i(TAG, "Video Deleted Successfully");
                    } else {
                        Log.i(TAG, "Video Deletion Failed");
                    }
                }
            };
        }
        // The path is empty; the target video is identified by the body, a "videos" array holding
        // one object with its guId.
        BaseRestClient.delete(QuatazaApplication.getContext(), HttpHelper.getHttpClient() ,"", defaultParams, BaseRestClient.getJsonResponseHandler(TAG, responseHandler));
    }

    /**
     * The window end is captured once here, so every later page of this sync uses the same
     * updated_before value; paging starts at page 0.
     */
    public void removeDeletedVideosFromTimeLine(final String accId , Date lastSyncDate) throws JSONException {
        final Date currentDate = new Date();
        fetchVideoData(accId, lastSyncDate, currentDate, getVideoDeletionRequestParams(accId, 0, lastSyncDate, currentDate));
    }

    /**
     * Used for pages after the first; it keeps the original window so results do not shift between
     * pages.
     */
    private void getMoreDeletedVideosFromTimeLine(final String accId, int startPage, Date lastSyncDate, Date syncCompletionTime) throws JSONException {
        fetchVideoData(accId, lastSyncDate, syncCompletionTime, getVideoDeletionRequestParams(accId, startPage, lastSyncDate, syncCompletionTime));
    }

    /**
     * A transport-level failure reports the sync as failed; any response body that arrives goes on
     * to handleVideoPayload for its own status checks.
     */
    private void fetchVideoData(final String accId,
                                 final Date lastDate,
                                 final Date completionTime, JSONObject reqParam) {
        makeRestVideoCall(reqParam, new ResponseHandler() {
            @Override
            public void callEnded(boolean success, JSONObject resData, int errorCode) {
                if (success) {
                    handleVideoPayload(resData, accId, lastDate, completionTime);
                } else {
                    syncFailed();
                }
            }
        });
    }

    private void makeRestVideoCall(JSONObject reqParam, ResponseHandler respHandler) {
        BaseRestClient.get(QuatazaApplication.getContext(), HttpHelper.getHttpClient() ,"", reqParam, BaseRestClient.getJsonResponseHandler(TAG, respHandler));
    }

    private void handleVideoPayload(JSONObject data,
                                   final String accId,
                                   final Date lastDate,
                                   final Date completionTime) {
        // analyse the response and get it details
        ResponseStatusAnalyzer responseStatusAnalyzer = new ResponseStatusAnalyzer(data).invoke();

        // get the next page if exists
        final Integer[] nextPage = new Integer[1];
        // A one-element array holds the page number so the anonymous Runnable below can read it.
        nextPage[0] = responseStatusAnalyzer.getNextPage();

        // A failed status check ends the sync before this page is parsed, so none of its videos
        // are deleted locally.
        if (!responseStatusAnalyzer.isSuccess()) {
            syncFailed();
            return;
        }

        // handle the rest server action
        parseVideosFromResponse(data);

        // A JSON null next_page leaves the value null, and 0 is treated the same way; both end the
        // sync. For example, next_page 3 requests page 3 instead.
        if (nextPage[0] == null || nextPage[0] == 0) {
            syncCompleted();
        } else {
            Log.d(TAG, "Next Page: " + nextPage[0]);
            // make rest call to get next list of videos
            Thread nextCallThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getMoreDeletedVideosFromTimeLine(accId, nextPage[0], lastDate, completionTime);
                    }
                    catch (JSONException e)
                    {
                        // Failing to build the next page's parameters ends the chain with a
                        // failure event.
                        syncFailed();
                    }
                }
            });
            nextCallThread.start();
        }
    }

    /**
     * A missing "videos" key is only logged; nothing is deleted, but the sync still continues or
     * completes.
     */
    private void parseVideosFromResponse(JSONObject videoResponse) {
        JSONArray videoList = null;

        try {
            videoList = (JSONArray) videoResponse.get("videos");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "Get VideoList from Json Failed");
        }

        if (videoList != null && videoList.length() != 0) {
            Log.d(TAG, "Videos: " + videoList.length());
            ContentResolver contentResolver = QuatazaApplication.getContext().getContentResolver();
            // The logged-in person's database id is read once per page and scopes every lookup and
            // delete below.
            Long accountDBId = LoginUtils.getLoggedInPersonDBId();

            JSONObject videoObj;
            // A bad element is logged and skipped, so one malformed entry does not stop the rest
            // of the page.
            for (int videoIndex = 0; videoIndex < videoList.length(); videoIndex++) {
                try {
                    videoObj = videoList.getJSONObject(videoIndex);
                    deleteVideoFromDB(contentResolver, videoObj, accountDBId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Get Video Json Object Failed");
                }
            }
        }
    }

    /**
     * Delete the video from the DB which is deleted on the server
     * @param resolver
     * @param videoObj
     * @param loggedInPersonDBId
     */
    private void deleteVideoFromDB(ContentResolver resolver, JSONObject videoObj, Long loggedInPersonDBId){

        // Elements without a guId are ignored, and a guId with no local row counts as already
        // deleted. Files are removed before the row, because deleteVideoFiles finds the video by
        // its database id.
        if(videoObj.has("guId")) {
            try {
                String videoGuId = videoObj.getString("guId");
                Long videoDBId = VideoDAO.findVideoByGId(resolver, videoGuId);
                // check whether the video is available
                if (videoDBId == null) {
                    // Video is already deleted from local storage
                } else {
                    deleteVideoFiles(resolver, videoDBId, loggedInPersonDBId);

                    // Delete the Video from the Timeline
                    Log.i(TAG, "Delete video: " + videoGuId);
                    VideoDAO.deleteVideoById(resolver, videoDBId, loggedInPersonDBId);
                }
            } catch (JSONException e){}
        }

    }

    /**
     * If the scoped lookup finds nothing, no files are removed, but the caller still deletes the
     * row.
     */
    private void deleteVideoFiles(ContentResolver resolver, Long videoDBId, Long loggedInPersonDBId){
        Video videoDO = VideoDAO.findMyVideoByDBId(resolver, videoDBId, loggedInPersonDBId);
        if (videoDO != null) {
           videoDO.deleteVideoFiles();
        }
    }

    /**
     * Asks for up to 20 deleted videos per page, updated strictly within the window, in the "ids"
     * template. "limit" is sent as a string while "page" is sent as a number.
     */
    private JSONObject getVideoDeletionRequestParams(String accId, int startPage, Date lastSyncDate, Date currentDate) throws JSONException {
        JSONObject defaultParams = HttpHelper.getDefaultJSONReqParams(accId);

        defaultParams.put("template", "ids");
        defaultParams.put("updated_after", convertAbsoluteDateParam(lastSyncDate));
        defaultParams.put("updated_before", convertAbsoluteDateParam(currentDate));
        defaultParams.put("limit", "20");
        defaultParams.put("page", startPage);
        defaultParams.put("deleted", "true");
        defaultParams.put("videos", "");

        return defaultParams;
    }

    /**
     * Formats the date as UTC wall-clock time and appends a literal " +0000" offset. A fresh
     * formatter is built for each call, so the paging threads share no formatter state.
     */
    private String convertAbsoluteDateParam(Date dateParam) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.format(dateParam)+" +0000";
    }

    /**
     * invoke must be called before the getters; until then, nextPage is null and success is false.
     */
    private class ResponseStatusAnalyzer {
        private JSONObject videoResponse;
        private Integer nextPage;
        private boolean success;

        public ResponseStatusAnalyzer(JSONObject videoResponse) {
            this.videoResponse = videoResponse;
        }

        public Integer getNextPage() {
            return nextPage;
        }

        public boolean isSuccess() {
            return success;
        }

        /**
         * A null response fails. A "status" other than "ok" (case-insensitive) fails, though a
         * missing status is accepted. "next_page" must be present: JSON null marks the last page,
         * an Integer gives the next page, and any other type, such as the string "2", fails. A
         * status failure still lets next_page be read, but success stays false.
         */
        public ResponseStatusAnalyzer invoke() {
            nextPage = null;
            success = true;
            try {
                if(videoResponse == null) {
                    success = false;
                    return this;
                }

                if (videoResponse.has("status") && !videoResponse.getString("status").equalsIgnoreCase("ok")) {
                    success = false;
                }

                if (videoResponse.has("next_page")) {
                    Object nextPageObject = videoResponse.get("next_page");
                    // JSONObject.NULL renders as "null", as does the literal string "null"; both
                    // end paging here.
                    if (String.valueOf(nextPageObject).equals("null")) {
                        Log.d(TAG, "Last Page for videos");
                    } else if (nextPageObject instanceof Integer) {
                        nextPage = (Integer) nextPageObject;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            } catch (JSONException e) {
                Log.d(TAG, "Response: " + videoResponse);
                success = false;

            }
            return this;
        }
    }

    /**
     * Posts to the shared bus, possibly from a paging thread rather than the thread that started
     * the sync.
     */
    private void syncCompleted() {
        VideosSyncManager.getVideoSyncBus().post(new VideoSyncEvent(VideoSyncEvent.VideoSyncEventType.VIDEO_SYNC_COMPLETED_EVENT));
    }

    /**
     * Every failure path in this class ends here, so listeners receive exactly one failure event
     * per failed chain.
     */
    private void syncFailed() {
        VideosSyncManager.getVideoSyncBus().post(new VideoSyncEvent(VideoSyncEvent.VideoSyncEventType.VIDEO_SYNC_FAILED_EVENT));
    }
}
