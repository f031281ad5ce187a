package com.quataza.app.analytics;

import com.localytics.android.Localytics;
import com.quataza.app.models.Person;

import java.util.Map;

/**
 * The app's one way into the analytics service: named events with optional attributes, and the
 * identity they are recorded under.
 */
public class Analytics {

    public static void logEvent(String eventName, Map<String, String> attributes) {
        if (attributes == null) {
            Localytics.tagEvent(eventName);
        } else {
            Localytics.tagEvent(eventName, attributes);
        }
    }

    /**
     * A null person clears the identity, as on log out.
     */
    public static void updateUser(Person person) {
        Localytics.setCustomerId(person != null ? person.getAccountId() : null);
    }
}
