/*
 * Shows the app's settings screen from R.xml.preferences, applying its defaults and removing the
 * debug entry. Log out clears the logged-in person and both sync-manager instances, then starts
 * the login flow. "What's new" shows the app version text in its title and opens a configured URL
 * with an ACTION_VIEW intent. Opening the screen also records in QuatazaPreferences that the
 * settings have been seen.
 */
package com.quataza.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.utils.LoginUtils;
import com.quataza.app.utils.Utils;

public class SettingsFragment extends PreferenceFragment {

    protected static final String TAG = "SettingsFragment";

    public SettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With readAgain false, the XML defaults are written only the first time, so values the
        // user already set are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.preferences, false);
        Log.i(TAG, "Arguments: " + getArguments());

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Remove the debug settings
        getPreferenceScreen().removePreference(getPreferenceManager().findPreference("pref_key_debug_settings"));

        setupLogoutButton();
        setupWhatsNewButton();
        markSettingsAsSeen();
    }

    private void setupLogoutButton() {
        Preference preference = findPreference("pref_key_log_out");
        if(preference != null) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Session and sync state are cleared before the login flow starts, so the next
                    // user does not inherit the previous user's managers.
                    LoginUtils.clearCurrentLoggedInPerson();
                    VideosSyncManager.clearInstance();
                    AthleteSyncManager.clearInstance();
                    showLoginFlow();
                    return true;
                }
            });
        }
    }

    private void setupWhatsNewButton() {
        final Preference preference = findPreference("pref_key_app_whats_new");
        if (preference != null) {
            String version = Utils.getAppVersionText();
            // The version text is appended directly to the "what's new" string without a
            // separator.
            preference.setTitle(getActivity().getResources().getString(R.string.whats_new) + version);
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String whatsNewUrl = getResources().getString(R.string.whats_new_url);
                    Intent whatsNewIntent = new Intent(Intent.ACTION_VIEW);
                    whatsNewIntent.setData(Uri.parse(whatsNewUrl));
                    startActivity(whatsNewIntent);
                    // Returning false reports the click as unhandled, so the preference's default
                    // click handling still runs after the browser intent.
                    return false;
                }
            });
        }
    }

    private void markSettingsAsSeen() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
                "QuatazaPreferences", Context.MODE_PRIVATE);
        // A missing key counts as the first visit. The first opening writes false, and later
        // openings find false and skip the write.
        boolean isFirstTime = sharedPreferences.getBoolean(
                "show_settings_notification", true);
        if(isFirstTime) {
            sharedPreferences.edit().putBoolean("show_settings_notification", false).apply();
        }
    }

    private void showLoginFlow() {
        QuatazaApplication.startLoginFlow(getActivity());
    }
}
