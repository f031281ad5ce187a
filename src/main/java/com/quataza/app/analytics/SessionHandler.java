/*
 * There are two kinds of counts. The fields count the current session and are reset by
 * startSession; the SharedPreferences totals build up across sessions and restarts. appLaunched
 * and appForeGrounded each start a session, and appBackGrounded reports that session's duration
 * and counts. appBackGrounded takes its start time from the latest start call. videoPlayed and
 * videosImportedOrRecorded add to both the session fields and the stored totals.
 */
package com.quataza.app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the app's sessions: a session starts when the app is launched or comes back to the
 * foreground and ends when it goes to the background. Counts are kept in the
 * QuatazaSessionPreferences file and each session is reported to Analytics when it ends.
 */
public class SessionHandler {

    protected static final String TAG = SessionHandler.class.getSimpleName();

    private static SessionHandler sharedInstance;

    private long sessionStartTime;
    private int videosPlayed;
    private int videosAdded;

    /**
     * One handler for the whole app, whichever context asks for it.
     */
    public static synchronized SessionHandler getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new SessionHandler();
        }
        return sharedInstance;
    }

    private SharedPreferences getPreferences() {
        // The file is always opened through the application context, so every caller gets the same
        // preferences.
        return QuatazaApplication.getContext().getSharedPreferences("QuatazaSessionPreferences",
                Context.MODE_PRIVATE);
    }

    public void appLaunched() {
        SharedPreferences preferences = getPreferences();
        // On the first launch the missing key reads as 0, so the count stored and reported is 1.
        int launchCount = preferences.getInt("launch_count", 0) + 1;
        preferences.edit().putInt("launch_count", launchCount).apply();

        Map<String, String> params = new HashMap<>();
        params.put("LaunchCount", String.valueOf(launchCount));
        params.put("Age", Utils.appAgeForTenure(QuatazaApplication.daysSinceInstall()));
        Analytics.logEvent("AppLaunched", params);

        startSession();
    }

    public void appForeGrounded() {
        Analytics.logEvent("AppForegrounded", null);
        startSession();
    }

    public void appBackGrounded() {
        // Integer division drops the part second, so 90,500 ms is reported as 90.
        long duration = (System.currentTimeMillis() - sessionStartTime) / 1000;

        Map<String, String> params = new HashMap<>();
        params.put("Duration", String.valueOf(duration));
        params.put("VideosPlayed", String.valueOf(videosPlayed));
        params.put("VideosAdded", String.valueOf(videosAdded));
        Analytics.logEvent("AppBackgrounded", params);

        SharedPreferences preferences = getPreferences();
        // session_count grows when a session ends, not when it starts.
        preferences.edit()
                .putInt("session_count", preferences.getInt("session_count", 0) + 1)
                .putLong("last_session_end", System.currentTimeMillis())
                .putBoolean("in_session", false)
                .apply();
    }

    public void videoPlayed() {
        // This adds to both the current session's count and the lifetime total.
        videosPlayed++;
        SharedPreferences preferences = getPreferences();
        preferences.edit().putInt("videos_played", preferences.getInt("videos_played", 0) + 1).apply();
    }

    public void videosImportedOrRecorded(int count) {
        // The count is added as given; importing 3 videos adds 3 to both counts.
        videosAdded += count;
        SharedPreferences preferences = getPreferences();
        preferences.edit().putInt("videos_added", preferences.getInt("videos_added", 0) + count).apply();
    }

    /**
     * Reported once per install.
     */
    public void logPushRegistered() {
        SharedPreferences preferences = getPreferences();
        // The flag is stored right after the event, so later calls find it true and report nothing
        // more.
        if (!preferences.getBoolean("push_registered", false)) {
            Analytics.logEvent("PushRegistered", null);
            preferences.edit().putBoolean("push_registered", true).apply();
        }
    }

    private void startSession() {
        // The counters are reset here so that each session reports only its own plays and
        // additions.
        sessionStartTime = System.currentTimeMillis();
        videosPlayed = 0;
        videosAdded = 0;
        getPreferences().edit()
                .putLong("last_session_start", sessionStartTime)
                .putBoolean("in_session", true)
                .apply();
    }
}
