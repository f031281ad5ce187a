package com.quataza.app.network;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one base URL and one auth token for the whole process, shared by every call made through
 * these static methods.
 */
public class BaseRestClient {

    protected static final String TAG = BaseRestClient.class.getSimpleName();

    /**
     * Gates all the debug logging in the response handlers below; while false they log nothing.
     */
    private static boolean VERBOSE_REST = false;

    private static String BASE_URL;
    private static String authToken;

    public static void setAuthToken(String authToken) {
        BaseRestClient.authToken = authToken;
    }

    public static String getAuthToken() {
        return authToken;
    }

    /**
     * Adds the token header to this client only when a token is set. Setting the token back to
     * null adds nothing, so a client that already carries the header keeps it.
     */
    private static void updateAuthToken(AsyncHttpClient asyncHttpClient) {
        if (authToken != null) {
            asyncHttpClient.addHeader("quataza-authtoken", authToken);
        }
    }

    /**
     * To be used before any REST call
     */
    public static void setBaseEndpointUrl(String baseEndpointURL) {
        // Must be set before any REST call. Until then getAbsoluteUrl returns null and no request
        // has a valid target.
        BASE_URL = baseEndpointURL;
    }

    /**
     * To be used for any GET call to the server.
     *
     * @param relUrl  The last part of the URL, appended to the base URL
     * @param params  The payload to be passed
     * @param context The context which is used to start the call
     * @param rah     The handler for the call
     */
    public static RequestHandle get(Context context, AsyncHttpClient asyncHttpClient, String relUrl, JSONObject params, final AsyncHttpResponseHandler rah) {
        updateAuthToken(asyncHttpClient);
        try {
            // The JSON params always travel as the request body, even for GET, so params must not
            // be null.
            StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
            // Index 3 is the Content-Type header in the array built by
            // HttpHelper.getDefaultHeaders; reordering that array changes what is set here.
            stringEntity.setContentType(HttpHelper.getDefaultHeaders()[3]);
            return asyncHttpClient.get(context, getAbsoluteUrl(relUrl), stringEntity, "application/json; charset=utf-8", rah);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
            // Reports a failure with status 0 and no headers, body or error. The method then
            // returns null, so callers must accept a null handle.
            rah.onFailure(0, null, null, null);
        }
        return null;
    }

    /**
     * To be used for any PUT call to the server.
     *
     * @param relUrl  The last part of the URL, appended to the base URL
     * @param params  The payload to be passed
     * @param context The context which is used to start the call
     * @param rah     The handler for the call
     */
    public static RequestHandle put(Context context, AsyncHttpClient asyncHttpClient, String relUrl, JSONObject params, final AsyncHttpResponseHandler rah) {
        updateAuthToken(asyncHttpClient);
        try {
            // Same body and header handling as get.
            StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
            stringEntity.setContentType(HttpHelper.getDefaultHeaders()[3]);
            return asyncHttpClient.put(context, getAbsoluteUrl(relUrl), stringEntity, "application/json; charset=utf-8", rah);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
            rah.onFailure(0, null, null, null);
        }
        return null;
    }

    /**
     * To be used for any POST call to the server.
     *
     * @param relUrl  The last part of the URL, appended to the base URL
     * @param params  The payload to be passed
     * @param context The context which is used to start the call
     * @param rah     The handler for the call
     */
    public static RequestHandle post(Context context, AsyncHttpClient asyncHttpClient, String relUrl, JSONObject params, final AsyncHttpResponseHandler rah) {
        updateAuthToken(asyncHttpClient);
        try {
            // Same body and header handling as get.
            StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
            stringEntity.setContentType(HttpHelper.getDefaultHeaders()[3]);
            return asyncHttpClient.post(context, getAbsoluteUrl(relUrl), stringEntity, "application/json; charset=utf-8", rah);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
            rah.onFailure(0, null, null, null);
        }
        return null;
    }

    /**
     * To be used for any DELETE  call to the server.
     *
     * @param relUrl  The last part of the URL, appended to the base URL
     * @param params  The payload to be passed
     * @param context The context which is used to start the call
     * @param rah     The handler for the call
     */
    public static RequestHandle delete(Context context, AsyncHttpClient asyncHttpClient, String relUrl, JSONObject params, final AsyncHttpResponseHandler rah) {
        updateAuthToken(asyncHttpClient);
        try {
            // Same body and header handling as get, including a body on DELETE.
            StringEntity stringEntity = new StringEntity(params.toString(), "UTF-8");
            stringEntity.setContentType(HttpHelper.getDefaultHeaders()[3]);
            return asyncHttpClient.delete(context, getAbsoluteUrl(relUrl), stringEntity, "application/json; charset=utf-8", rah);
        } catch (UnsupportedCharsetException e) {
            e.printStackTrace();
            rah.onFailure(0, null, null, null);
        }
        return null;
    }


    /**
     * Adapts the library callbacks to ResponseHandler.callEnded and logs under the caller's tag. A
     * null responseHandler means results are only logged. Success reaches callEnded only for a
     * JSON object body; array or text success bodies never reach it.
     */
    public static JsonHttpResponseHandler getJsonResponseHandler(final String TAG, final ResponseHandler responseHandler) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (VERBOSE_REST) Log.d(TAG, "statusCode: " + statusCode);
                if (VERBOSE_REST) Log.d(TAG, "Data: " + response);
                if (responseHandler != null) {
                    responseHandler.callEnded(true, response, statusCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (VERBOSE_REST) Log.d(TAG, "statusCode: " + statusCode);
                if (VERBOSE_REST) Log.d(TAG, "Response: " + responseString);
                if (responseHandler != null) {
                    // A plain-text error body is dropped, so the handler gets a null response.
                    responseHandler.callEnded(false, null, statusCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (VERBOSE_REST) Log.d(TAG, "statusCode: " + statusCode);
                if (VERBOSE_REST) Log.d(TAG, "Response: " + errorResponse);
                if (responseHandler != null) {
                    // Only a JSON object error body is forwarded to the handler.
                    responseHandler.callEnded(false, errorResponse, statusCode);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (VERBOSE_REST) Log.d(TAG, "statusCode: " + statusCode);
                if (VERBOSE_REST) Log.d(TAG, "Response: " + errorResponse);
                if (responseHandler != null) {
                    // A JSON array error body is dropped, so the handler gets a null response.
                    responseHandler.callEnded(false, null, statusCode);
                }
            }


            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {
                if (VERBOSE_REST) Log.d(TAG, "statusCode: " + statusCode);
                if (VERBOSE_REST) Log.d(TAG, "Response: " + responseString);
                super.onSuccess(statusCode, headers, responseString);
            }
        };
    }

    /**
     * Reports only the outcome: the response text is always passed on as null.
     */
    public static TextHttpResponseHandler getTextResponseHandler(final String TAG, final ResponseHandler responseHandler) {
        return new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (VERBOSE_REST) Log.d(TAG, "statusCode: " + statusCode);
                if (VERBOSE_REST) Log.d(TAG, "Response: " + responseString);
                if (responseHandler != null) {
                    responseHandler.callEndedWithTextResponse(false, null);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (VERBOSE_REST) Log.d(TAG, "statusCode: " + statusCode);
                if (VERBOSE_REST) Log.d(TAG, "Response: " + responseString);
                if (responseHandler != null) {
                    responseHandler.callEndedWithTextResponse(true, null);
                }
            }
        };
    }

    /**
     * Joins by plain concatenation with no separator added, so "/x/" and "y" give "/x/y". A null
     * relative URL yields the base alone, and a missing base yields null.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        if (BASE_URL == null) {
            Log.w(TAG, "No BASE_URL for the requests. Call setBaseEndpointUrl before using");
            return null;
        } else if (relativeUrl == null) {
            return BASE_URL;
        }
        return BASE_URL + relativeUrl;
    }
}
