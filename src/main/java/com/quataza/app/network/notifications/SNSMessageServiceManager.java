/*
 * Registers the device for push notifications through Amazon SNS. register first checks Google
 * Play Services, then looks for a cached push token in the private QuatazaPreferences store. Only
 * when no token is usable does it start a background task that fetches the Firebase token and
 * creates an SNS platform endpoint for it. On success the endpoint ARN and the token go into the
 * same preferences and the session handler records the registration, so later register calls find
 * the token and do nothing. A failed endpoint call stores nothing, so the next register call tries
 * again.
 */
package com.quataza.app.network.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quataza.app.analytics.SessionHandler;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.utils.AssetsPropertyReader;

public class SNSMessageServiceManager {

    public static final String TAG = SNSMessageServiceManager.class.getCanonicalName();

    public void register(Activity appDelegate) {
        // When Play Services are missing, no registration starts; checkPlayServices may already
        // have shown a recovery dialog.
        if (checkPlayServices(appDelegate)) {
            String registrationId = getPushToken(appDelegate);

            // A non-null token means an earlier registration succeeded under the current version
            // constant, so nothing more is needed.
            if (registrationId == null) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Returns null in two cases. The first is when nothing is stored, since the default empty
     * string counts as absent. The second is when the stored app_version_code differs from the
     * fixed version constant. A missing version key reads as Integer.MIN_VALUE, which never equals
     * that constant, so it also yields null.
     */
    public static String getPushToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "QuatazaPreferences", Context.MODE_PRIVATE);
        String pushToken = prefs.getString("pushToken", "");
        if (pushToken.isEmpty()) {
            return null;
        }

        int registeredVersion = prefs.getInt("app_version_code", Integer.MIN_VALUE);
        int currentVersion = 2000017;
        if (registeredVersion != currentVersion) {
            return null;
        }
        return pushToken;
    }

    private static void saveDeviceAndPushToken(String pushToken) {
        //save push token
        final SharedPreferences prefs = QuatazaApplication.getContext().getSharedPreferences(
                "QuatazaPreferences", Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // getPushToken sees the new token straight away.
        prefs.edit().putString("pushToken", pushToken).apply();
    }

    public static String getPushEndpoint(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "QuatazaPreferences", Context.MODE_PRIVATE);
        // Returns the empty string, not null, when no endpoint has been stored.
        return prefs.getString("endpointId", "");
    }

    private static void setPushEndpoint(String endpoint) {
        final SharedPreferences prefs = QuatazaApplication.getContext().getSharedPreferences(
                "QuatazaPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("endpointId", endpoint).apply();
    }

    /**
     * Blocks on a network call to SNS, so it runs on the worker thread started by
     * registerInBackground. The token is saved only after createPlatformEndpoint returns, so a
     * failure leaves getPushToken returning null.
     */
    public static void updateAmazonEndpoint(String pushToken) {
        // Create an Amazon endpoint
        // Access Key ID
        // Secret Key
        BasicAWSCredentials credentials = new BasicAWSCredentials("YOUR_AWS_ACCESS_KEY_ID", "YOUR_AWS_SECRET_ACCESS_KEY");
        AmazonSNSClient client = new AmazonSNSClient(credentials);
        // SNS endpoint from the app's server settings.
        String snsEndpoint = new AssetsPropertyReader(QuatazaApplication.getContext()).getPropertiesForFile("server.properties").getProperty("sns_endpoint");
        // When server.properties has no sns_endpoint entry, the client keeps its default endpoint.
        if (snsEndpoint != null) client.setEndpoint(snsEndpoint);

        CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest();
        request.setToken(pushToken);
        request.setPlatformApplicationArn("YOUR_SNS_PLATFORM_APPLICATION_ARN");

        // Get endpoint ARN
        try {
            CreatePlatformEndpointResult result = client.createPlatformEndpoint(request);
            String endpointArn = result.getEndpointArn();

            //save endpoint in prefs
            setPushEndpoint(endpointArn);


            //save push token
            saveDeviceAndPushToken(pushToken);

            //log push registered
            Context context = QuatazaApplication.getContext();
            // Logged only after both preference writes, so the analytics event marks a completed
            // registration.
            SessionHandler sessionHandler = SessionHandler.getSharedInstance(context);
            sessionHandler.logPushRegistered();

        } catch (AmazonClientException exception) {
            // The exception is logged without its details and swallowed; nothing is saved, so a
            // later register call retries.
            Log.e(TAG, "This device couldn't update amazon endpoint for push");
        }
    }


    /**
     * Registers the push token with Amazon in the background
     */
    private void registerInBackground() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // Fetches the current Firebase token on the worker thread and passes it straight
                // to the endpoint call.
                updateAmazonEndpoint(FirebaseInstanceId.getInstance().getToken());

                return null;
            }
        };

        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
        // tasks on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices(Activity appDelegate) {
        // Any result other than SUCCESS returns false. A user-recoverable error also shows the
        // Play Services error dialog with request code 1 on the given activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appDelegate.getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, appDelegate, 1).show();
                Log.i(TAG, "This device is supported");
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

}
