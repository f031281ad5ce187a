/*
 * Records who is signed in. saveAsCurrentlyLoggedIn matches the person to a database row by
 * account id, then by guid, and updates or inserts it with the new token. It then writes the ids
 * to preferences and installs the person as current. setLoggedInPerson is the one place the
 * in-memory person changes. It pushes the token to the REST client and the identity to the
 * analytics and crash services, or resets them for null. The in-memory person is a static field,
 * while the preference ids outlast the process.
 */
package com.quataza.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import com.appsee.Appsee;
import com.crashlytics.android.Crashlytics;
import com.quataza.app.analytics.Analytics;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.models.Person;
import com.quataza.app.network.BaseRestClient;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the logged-in person in memory and mirrors their ids in the QuatazaPreferences file.
 */
public class LoginUtils {

    public static Context getContext() {
        return QuatazaApplication.getContext();
    }

    private static Person loggedInPerson;

    public static void saveAsCurrentlyLoggedIn(Person person, String authToken) {
        ContentResolver cr = getContext().getContentResolver();
        String accountId = person.getAccountId();

        Person dbPerson = null;
        if (accountId != null) {
            dbPerson = PersonDAO.findPersonByAccountId(cr, accountId);
        }
        if (dbPerson == null && person.getGuId() != null) {
            dbPerson = PersonDAO.findPersonByGuId(cr, person.getGuId());
        }
        // The token is set before saving so the stored record carries it and setLoggedInPerson
        // then accepts the person.
        person.setAuthToken(authToken);
        if (dbPerson != null) {
            // The returned object replaces the argument, so later steps use the saved record and
            // its database id.
            person = (Person) person.updateInDatabase(cr, dbPerson);
        } else {
            person = (Person) person.persistToDatabase(cr);
        }

        saveLoginPersonPreferences(person);
        setLoggedInPerson(person);
    }

    private static void saveLoginPersonPreferences(Person person) {
        SharedPreferences prefs = getContext().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);

        Set<String> personIdSet = prefs.getStringSet("loggedInPeopleSet", null);

        if (personIdSet == null) {
            personIdSet = new HashSet<>();
        }

        // Ids are added here and never removed by this class, so the set grows with each person
        // who logs in; DebugUtils.deleteAllContent reads it.
        personIdSet.add(person.getDatabaseId().toString());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("loggedInPersonDBId", person.getDatabaseId());
        editor.putString("loggedInPersonAccountId", person.getAccountId());
        editor.putStringSet("loggedInPeopleSet", personIdSet);
        editor.apply();
    }

    /**
     * Removes the current-person keys and the push token but keeps loggedInPeopleSet, then resets
     * the services through setLoggedInPerson(null).
     */
    public static void clearCurrentLoggedInPerson() {
        SharedPreferences prefs = getContext().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("loggedInPersonDBId");
        editor.remove("loggedInPersonAccountId");
        editor.remove("pushToken");
        editor.apply();
        setLoggedInPerson(null);
    }

    public static String getLoggedInAccountId() {
        SharedPreferences prefs = getContext().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        return prefs.getString("loggedInPersonAccountId", null);
    }

    public static Long getLoggedInPersonDBId() {
        SharedPreferences prefs = getContext().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
        // Defaults to 0 when no person was saved, so the result is never null.
        return prefs.getLong("loggedInPersonDBId", 0);
    }

    public static Person getLoggedInPerson() {
        return loggedInPerson;
    }

    public static void setLoggedInPerson(Person person) {
        if (person != null) {
            String authToken = person.getAuthToken();
            // A person with a missing or empty token counts as logged out: the stored keys are
            // cleared and null is installed instead.
            if (authToken == null || authToken.isEmpty()) {
                clearCurrentLoggedInPerson();
                person = null;
            }
        }
        loggedInPerson = person;

        if (loggedInPerson != null) {
            BaseRestClient.setAuthToken(loggedInPerson.getAuthToken());
            Analytics.updateUser(loggedInPerson);
            Appsee.setUserId(loggedInPerson.getAccountId());
            // The crash reporter gets an address built from the account id and a fixed domain, not
            // the person's real email.
            Crashlytics.setUserEmail(loggedInPerson.getAccountId() + "@users.example");
        } else {
            BaseRestClient.setAuthToken(null);
            Appsee.setUserId(null);
            Analytics.updateUser(null);
            Crashlytics.setUserEmail(null);
        }
    }
}
