// Stand-in for the Crashlytics crash-reporting SDK (com.crashlytics.android.Crashlytics), which no
// registry serves. Only the member the app calls; it reports nothing.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "setUserEmail " + email);
    }
}
