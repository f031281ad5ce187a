package com.quataza.app.network;

import com.google.gson.JsonArray;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.models.UBActivity;
import com.quataza.app.models.Video;
import com.quataza.app.utils.LoginUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentSyncManager {

    public static final String TAG = CommentSyncManager.class.getSimpleName();

    /**
     * Convert the data retrieved from the server for comments, into list of UB activity elements
     *
     * @param comments The comments JsonArray returned by the server
     * @param video    The video on which comments are added
     */
    public static List<UBActivity> convertToComments(JsonArray comments, Video video) {
        // Comments are converted with the same rules as activities.
        return ActivitySyncManager.convertToActivities(comments, video);
    }

    public static void deleteCommentFromVideo(String id, ResponseHandler responseHandler) {
        // May be null, in which case account_id is left out of the request.
        String loginAccountId = LoginUtils.getLoggedInAccountId();
        JSONObject jsonObjectParam;
        try {
            // Add account_id, app_id, udid
            jsonObjectParam = HttpHelper.getDefaultJSONReqParams(loginAccountId);
            JSONArray commentIdArray = new JSONArray();
            JSONObject commentIdObj = new JSONObject();
            commentIdObj.put("guId", id);
            commentIdArray.put(commentIdObj);
            jsonObjectParam.put("activities", commentIdArray);
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns without sending anything or calling responseHandler.
            return;
        }
        JsonHttpResponseHandler responseHandlerWrapper = BaseRestClient.getJsonResponseHandler(TAG, responseHandler);
        // An empty relative URL sends the request to the base URL itself.
        BaseRestClient.delete(QuatazaApplication.getContext(), HttpHelper.getHttpClient(), "", jsonObjectParam, responseHandlerWrapper);
    }
}
