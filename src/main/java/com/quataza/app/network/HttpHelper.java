/*
 * Supplies what every request shares: a client chosen for the calling thread, four default headers
 * added to each new client, and the base JSON body carrying app_id, udid and an optional
 * account_id. udID is static state set through setUdID and read by every body built afterwards.
 * The order of getDefaultHeaders matters, because BaseRestClient takes element 3 as the
 * Content-Type of each request body.
 */
package com.quataza.app.network;

import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains common data required for any HTTP call to be made
 */
public class HttpHelper {

    protected static final String TAG = HttpHelper.class.getSimpleName();

    /**
     * Stays null until setUdID runs; until then getDefaultJSONReqParams leaves udid out and logs a
     * warning.
     */
    private static String udID;

    public static void setUdID(String id) {
        udID = id;
    }

    /**
     * A thread without a Looper, such as a plain worker thread, gets a SyncHttpClient, whose
     * requests run on the calling thread; a Looper thread gets an AsyncHttpClient. Each call
     * builds a new client.
     */
    public static AsyncHttpClient getHttpClient() {
        if (Looper.myLooper() == null)
            return getSyncHttpClient();
        else
            return getAsyncHttpClient();
    }

    private static AsyncHttpClient getAsyncHttpClient() {
        return setupAllHeaders(new AsyncHttpClient());
    }

    private static SyncHttpClient getSyncHttpClient() {
        // The cast holds because setupAllHeaders returns the same object it was given.
        return (SyncHttpClient) setupAllHeaders(new SyncHttpClient());
    }

    private static AsyncHttpClient setupAllHeaders(AsyncHttpClient asyncHttpClient) {
        for (Header header : getDefaultHeaders()) {
            asyncHttpClient.addHeader(header.getName(), header.getValue());
        }
        return asyncHttpClient;
    }

    public static Header[] getDefaultHeaders() {
        String USERNAME = "YOUR_API_USERNAME";
        String PASSWORD = "YOUR_API_PASSWORD";
        String CREDENTIALS = USERNAME + ":" + PASSWORD;
        // The two values are joined with a colon and Base64-encoded without line breaks to form
        // the Basic Authorization value.
        final String basicAuth = "Basic " + Base64.encodeToString(CREDENTIALS.getBytes(), Base64.NO_WRAP);

        Header userAgentHeader = getHeader("User-Agent", "QuataZaAndroid");
        Header acceptHeader = getHeader("Accept", "application/vnd.quataza.v3");
        Header authorizationHeader = getHeader("Authorization", basicAuth);
        Header contentTypeHeader = getHeader("Content-Type", "application/json; charset=utf-8");

        // Content-Type must stay at index 3; BaseRestClient reads that slot for every request
        // body.
        Header headers[] = new Header[]{userAgentHeader, acceptHeader, authorizationHeader, contentTypeHeader};
        return headers;
    }

    private static Header getHeader(final String name, final String value) {
        return new Header() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue() {
                return value;
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                // No parsed header elements are offered; only the name and value carry data.
                return new HeaderElement[0];
            }
        };
    }

    /**
     * Get the default params to be added in any JSON call - account_id(optional), app_id, udid
     */
    public static JSONObject getDefaultJSONReqParams(String account_id) throws JSONException {
        JSONObject object = new JSONObject();
        if (account_id != null)
            object.put("account_id", account_id);
        object.put("app_id", "QuataZaAndroid");
        // org.json drops a key whose value is null, so a missing udID leaves udid out of the body
        // instead of sending null.
        object.put("udid", udID);

        if (udID == null) {
            Log.w(TAG, "No Udid for the requests. Call setUdID before using");
        }
        return object;
    }

    public static String getNonNullParam(String param) {
        return param == null ? "" : param;
    }
}
