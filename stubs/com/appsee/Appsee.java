// Stand-in for the Appsee session-analytics SDK (com.appsee.Appsee), which no registry serves.
// Only the member the app calls; it records nothing and sends nothing.
package com.appsee;

import android.util.Log;

public final class Appsee {
    private static final String TAG = "Appsee";

    private Appsee() {
    }

    public static void setUserId(String userId) {
        Log.d(TAG, "setUserId " + userId);
    }
}
