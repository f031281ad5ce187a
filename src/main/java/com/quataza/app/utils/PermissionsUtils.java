package com.quataza.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quataza.app.application.QuatazaApplication;

/*
 * This is an interaction DB with the Shared Prefs used to persists
 * the User's Permissions response.
 */

public class PermissionsUtils {

    /**
     * Answers live in their own private prefs file, keyed by permission name. This needs the
     * application context to be set.
     */
    private static SharedPreferences getSharedPreferences() {
        return QuatazaApplication.getContext().getSharedPreferences("QuatazaPreferencesPermissions", Context.MODE_PRIVATE);
    }

    public static void savePermissionResponse(String permission, boolean response) {
        getSharedPreferences().edit().putBoolean(permission, response).apply();
    }

    /**
     * Returns null when no answer was ever stored, which is distinct from a stored false.
     */
    public static Boolean getPermissionStatus(String permission) {
        SharedPreferences prefs = getSharedPreferences();
        if(prefs.contains(permission)) {
            return prefs.getBoolean(permission, false);
        } else {
            return null;
        }
    }

    /**
     * Alert the user if the user denies the permission
     */
    public static void showMissingPermissionAlert(Context context, int titleId, int messageId) {
        String title = context.getResources().getString(titleId);
        String message = context.getResources().getString(messageId);
        DialogHelper.showDialog(context, title, message, null, null, null, null);
    }

}
