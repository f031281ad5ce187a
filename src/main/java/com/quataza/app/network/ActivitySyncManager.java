/*
 * Turns server activity arrays into UBActivity objects and sends activities back to the REST
 * backend. Incoming arrays are parsed with ActivityDeserializer, and each activity is linked to a
 * given parent object, or only logged when there is none. Outgoing posts wrap one activity under
 * "activities" in the logged-in account's default request parameters and hand them to
 * BaseRestClient with a JSON response handler. When the parameters cannot be built, the handler,
 * if there is one, is told of the failure directly and no request is sent.
 */
package com.quataza.app.network;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.database.DatabaseObject;
import com.quataza.app.models.UBActivity;
import com.quataza.app.models.Video;
import com.quataza.app.models.deserializer.ActivityDeserializer;
import com.quataza.app.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySyncManager {
    protected final static String TAG = ActivitySyncManager.class.getSimpleName();

    public static void prepareParentObjectInDB(UBActivity activity, JsonObject jsonObject) {
            // Only logs the activity type, GUID and parent type; no database work happens here.
            Log.d(TAG, "Prepare Parent needed!: " + activity.getActivityType() + ":"
                + activity.getGuId() + ":"  + activity.getParentObjectType());
    }

    public static List<UBActivity> convertToActivities (JsonArray jsonArray,
                                                            DatabaseObject parentObject) {
        if (jsonArray.isJsonArray()) {
            List<UBActivity> actList = new ArrayList<>();
            JsonArray asJsonArray = jsonArray.getAsJsonArray();

            //Iterate on activities and attach each one to its parent object
            for(int counter = 0; counter < asJsonArray.size(); counter ++) {
                JsonObject jsonObject = asJsonArray.get(counter).getAsJsonObject();
                UBActivity activity = ActivityDeserializer.buildFromJSON(jsonObject);
                // A non-null parent is set on every activity; with a null parent, each activity is
                // only passed to prepareParentObjectInDB.
                if (parentObject != null) {
                    activity.setParentObject(parentObject);
                } else {
                    prepareParentObjectInDB(activity, jsonObject);
                }
                actList.add(activity);
            }
            return actList;
        }

        return null;
    }

    public static JSONArray activitiesToPostJSONArray(List<UBActivity> activities) {
        JSONArray activityArray = new JSONArray();

        for (UBActivity activity : activities) {
            try {
                // The result of buildPostActivityJsonObject is turned into text and reparsed as an
                // org.json JSONObject. An activity whose text fails to parse is skipped after its
                // stack trace is printed, so the array can be shorter than the list.
                activityArray.put(new JSONObject(activity.buildPostActivityJsonObject().toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return activityArray;
    }

    // Posts activities via REST API
    public static void postDownloadActivity(Video video) {

            // Posts with a null handler, so the caller hears nothing about the outcome.
            UBActivity ubActivity = UBActivity.createDownloadActivity(video, LoginUtils.getLoggedInPerson());
            postActivity(ubActivity, null);
        }

    public static void postPlayActivityforVideo(Video video) {

            // Same as the download post but with a played activity, and again no handler is
            // attached.
            UBActivity ubActivity = UBActivity.createPlayedActivity(video, LoginUtils.getLoggedInPerson());
            postActivity(ubActivity, null);
        }

    public static void postActivity(final UBActivity ubActivity, final ResponseHandler handler) {

        JSONObject jsonParams = null;
        String apiName = "";

        try {
            jsonParams = getPostActivityParams(LoginUtils.getLoggedInAccountId(), ubActivity);
        } catch (JSONException je) {
            je.printStackTrace();
            if (handler != null) {
                // Reports failure as callEnded(false, null, 0) and returns before any network call
                // is made.
                handler.callEnded(false, null, 0);
            }
            return;
        }
        BaseRestClient.post(QuatazaApplication.getContext(), HttpHelper.getHttpClient(), apiName,
                jsonParams, BaseRestClient.getJsonResponseHandler(TAG, handler));


    }

    public static void postActivity(final JSONObject activityObject, final ResponseHandler handler) {

        JSONObject jsonParams = null;
        String apiName = "";

        try {
            // Unlike the UBActivity overload, this one places the caller's JSONObject in the
            // request as it is, with no conversion.
            jsonParams = getPostActivityParams(LoginUtils.getLoggedInAccountId(), activityObject);
        } catch (JSONException je) {
            je.printStackTrace();
            if (handler != null) {
                handler.callEnded(false, null, 0);
            }
            return;
        }
        BaseRestClient.post(QuatazaApplication.getContext(), HttpHelper.getHttpClient(), apiName,
                jsonParams, BaseRestClient.getJsonResponseHandler(TAG, handler));


    }


    private static JSONObject getPostActivityParams(final String accountId, final UBActivity activity)
            throws org.json.JSONException {
        JSONObject jsonParams = HttpHelper.getDefaultJSONReqParams(accountId);

        JSONArray activities = new JSONArray();
        // The activity's JSON is rebuilt from its text as an org.json JSONObject so it can go into
        // an org.json JSONArray.
        JSONObject jsonActivity = new JSONObject(String.valueOf(activity.buildPostActivityJsonObject()));

        activities.put(jsonActivity);
        // Result shape: the default parameters plus "activities": [one activity object].
        jsonParams.put("activities", activities);

        return jsonParams;
    }

    private static JSONObject getPostActivityParams(final String accountId, final JSONObject activity)
            throws org.json.JSONException {
        JSONObject jsonParams = HttpHelper.getDefaultJSONReqParams(accountId);

        JSONArray activities = new JSONArray();

        activities.put(activity);
        jsonParams.put("activities", activities);

        return jsonParams;
    }

}
