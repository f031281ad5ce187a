package com.quataza.app.network;

import android.util.Log;

import org.json.JSONObject;

/**
 * Callback for an API call
 * isSuccess - True, if the response was successful. False, if any failure occurred
 * response - The JSONObject returned by the server, may be null
 */
public abstract class ResponseHandler {
    protected static final String TAG = ResponseHandler.class.getName();

    /**
     * Default callback for json response
     */
    public void callEnded(boolean isSuccess, JSONObject response, int statusCode) {
        Log.d(TAG, "isSuccess: " + isSuccess);
        Log.d(TAG, "response: " + response);
    }

    /**
     * Default callback for text response
     */
    public void callEndedWithTextResponse(boolean isSuccess, String response) {
        Log.d(TAG, "isSuccess: " + isSuccess);
        Log.d(TAG, "response: " + response);
    }
}
