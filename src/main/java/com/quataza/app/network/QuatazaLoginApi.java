/*
 * Creates or updates an account on the server from a Person and hands back the account id found in
 * the reply. The person's Gson JSON is wrapped in an accounts array with the default body fields
 * and POSTed to the base URL; handleAccountResponse then reads the reply and calls the caller's
 * handler once, with the id or with false and null.
 */
package com.quataza.app.network;

import android.util.Log;

import com.google.gson.JsonObject;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.models.Person;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API for login related operations
 */
public class QuatazaLoginApi {
    protected static final String TAG = QuatazaLoginApi.class.getSimpleName();

    public interface AccountResponseHandler {
        public void callEnded(boolean isSuccess, String accountId);
    }

    public static void createOrUpdatePersonAccount(Person person, final AccountResponseHandler handler) {
        try {
            JsonObject newPerson = person.buildNewAccountJSONObject();
            JSONObject jsonObjectParam = getAccountWrapper(newPerson);

            ResponseHandler responseHandler = new ResponseHandler() {
                @Override
                public void callEnded(boolean isSuccess, JSONObject response, int statusCode) {
                    handleAccountResponse(isSuccess, response, handler);
                }
            };

            JsonHttpResponseHandler responseHandlerWrapper = BaseRestClient.getJsonResponseHandler(TAG, responseHandler);
            BaseRestClient.post(QuatazaApplication.getContext(), HttpHelper.getHttpClient(), "", jsonObjectParam, responseHandlerWrapper);
        } catch (JSONException e) {
            // A body that cannot be built is reported at once as callEnded(false, null), and no
            // request is sent.
            e.printStackTrace();
            handler.callEnded(false, null);
        }
    }

    private static void handleAccountResponse(boolean isSuccess, JSONObject response, AccountResponseHandler handler) {
        try {
            // Success needs every one of: the call succeeded, a body came back, its status equals
            // ok ignoring case, and the first account has a guId; anything else ends at the
            // callEnded(false, null) after the catch.
            if (isSuccess && response != null && "ok".equalsIgnoreCase(response.getString("status"))) {
                JSONArray jsonAccountsArray = response.getJSONArray("accounts");

                if (jsonAccountsArray != null && jsonAccountsArray.length() > 0) {
                    JSONObject firstAccountJson = (JSONObject) jsonAccountsArray.get(0);
                    Log.d(TAG, "firstAccountJson: " + firstAccountJson);

                    if (firstAccountJson.has("guId")) {
                        // String.valueOf yields text whether the server sends guId as a string or
                        // as a number, for example 42 becomes "42".
                        handler.callEnded(true, String.valueOf(firstAccountJson.get("guId")));
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        handler.callEnded(false, null);
    }

    private static JSONObject getAccountWrapper(JsonObject newPerson) throws JSONException {
        JSONArray accountsList = new JSONArray();
        // Converts the Gson object to an org.json one by round-tripping through its JSON text.
        accountsList.put(new JSONObject(newPerson.toString()));

        // null omits account_id, so the body holds app_id, udid when set, and the accounts array.
        JSONObject accountsWrapper = HttpHelper.getDefaultJSONReqParams(null);
        accountsWrapper.put("accounts", accountsList);
        return accountsWrapper;
    }
}
