// Stand-in for the Localytics analytics SDK (com.localytics.android.Localytics), which no registry
// serves. Only the members the app calls; events are logged, not sent.
package com.localytics.android;

import android.util.Log;

import java.util.Map;

public final class Localytics {
    private static final String TAG = "Localytics";

    private Localytics() {
    }

    public static void tagEvent(String eventName) {
        Log.d(TAG, "tagEvent " + eventName);
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Log.d(TAG, "tagEvent " + eventName + " " + attributes);
    }

    public static void setCustomerId(String customerId) {
        Log.d(TAG, "setCustomerId " + customerId);
    }
}
