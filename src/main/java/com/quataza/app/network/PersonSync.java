/*
 * Fetches one person by account id: it builds a JSON body naming the account, sends it as a GET
 * through BaseRestClient, and turns the server's reply into a Person or a failure for the caller's
 * PersonResponseHandler. A ResponseHandler adapter sits between the raw JSON callback and the
 * caller, so each reply reaches exactly one of callEnded or onFailure.
 */
package com.quataza.app.network;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.models.Person;
import com.quataza.app.models.deserializer.PersonDeSerializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonSync {
    protected static final String TAG = PersonSync.class.getSimpleName();

    public interface PersonResponseHandler {
        public void callEnded(boolean isSuccess, Person person);

        public void onFailure(int statusCode, JSONObject responseString);
    }

    public static void getPersonForAccountId(String accountId, boolean requestDetailedPersonData, final PersonResponseHandler personResponseHandler) {

        try {
            JSONArray accountsList = new JSONArray();
            JSONObject accountIdObj = new JSONObject();
            accountIdObj.put("guId", accountId);
            accountsList.put(accountIdObj);

            // Passing null leaves account_id out; the requested account is named only inside the
            // accounts array.
            JSONObject jsonObjectParam = HttpHelper.getDefaultJSONReqParams(null);
            // With the flag set the body asks for the detail template; otherwise no template key
            // is sent.
            if (requestDetailedPersonData)
                jsonObjectParam.put("template", "detail");
            jsonObjectParam.put("accounts", accountsList);

            ResponseHandler responseHandler = new ResponseHandler() {
                @Override
                public void callEnded(boolean isSuccess, JSONObject response, int statusCode) {
                    try {
                        // getString throws when status is missing, which lands in the catch below
                        // and ends as callEnded(false, null).
                        if (isSuccess && response != null && "ok".equalsIgnoreCase(response.getString("status"))) {
                            JsonParser parser = new JsonParser();
                            // The org.json reply is reparsed as a Gson tree because
                            // PersonDeSerializer takes a Gson JsonObject; only the first account
                            // is used.
                            JsonObject responseJson = (JsonObject) parser.parse(response.toString());
                            JsonArray jsonAccountsArray = responseJson.getAsJsonArray("accounts");

                            if (jsonAccountsArray != null && jsonAccountsArray.size() > 0) {
                                Person accountObj = PersonDeSerializer.buildFromJSON(jsonAccountsArray.get(0).getAsJsonObject());

                                personResponseHandler.callEnded(true, accountObj);
                                return;
                            }

                        } else if (!isSuccess && statusCode != 200) {
                            // Only a failure with a status other than 200 reaches onFailure; a
                            // non-ok status, an empty accounts array or a failure reported with
                            // 200 all fall through to callEnded(false, null).
                            personResponseHandler.onFailure(statusCode, response);
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    personResponseHandler.callEnded(false, null);
                }
            };
            JsonHttpResponseHandler responseHandlerWrapper = BaseRestClient.getJsonResponseHandler(TAG, responseHandler);
            // An empty relative URL sends the request to the base URL itself.
            BaseRestClient.get(QuatazaApplication.getContext(), HttpHelper.getHttpClient(), "", jsonObjectParam, responseHandlerWrapper);

        } catch (JSONException e) {
            e.printStackTrace();
            personResponseHandler.onFailure(200, null);
        }
    }
}
