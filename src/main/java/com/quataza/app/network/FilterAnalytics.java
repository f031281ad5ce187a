/*
 * Sends filter and selection events to Analytics: each method fills a fresh string map with its
 * fields and logs it under a fixed event name.
 */
package com.quataza.app.network;

import com.quataza.app.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

public class FilterAnalytics {

    public static Map<String, String> getEmptyParams() {
        // A new map on every call, so one event's fields never carry into another event.
        return new HashMap();
    }

    public static void logVideoFilter(String filterBy) {
        Map<String, String> params = getEmptyParams();
        params.put("FilterBy", filterBy);
        Analytics.logEvent("Filter", params);
    }

    public static void logSetAthleteSelectedSource(String source, String athleteId) {
        Map<String, String> params = getEmptyParams();
        params.put("Source", source);
        params.put("User", athleteId);
        Analytics.logEvent("SetAthlete", params);
    }

    public static void logSetTagSelectedSource(String tag) {
        Map<String, String> params = getEmptyParams();
        params.put("Source", tag);
        Analytics.logEvent("SetTag", params);
    }

    public static void logAddAthleteSource(String source, boolean isWithEMail) {
        Map<String, String> params = getEmptyParams();
        // The boolean goes in as the text true or false, since every value in the map is a string.
        params.put("WithEmail", Boolean.toString(isWithEMail));
        params.put("Source", source);
        Analytics.logEvent("AddAthlete", params);
    }

    public static void logAddTagSource(String selectedSource) {
        Map<String, String> params = getEmptyParams();
        params.put("Source", selectedSource);
        Analytics.logEvent("AddTag", params);
    }
}
