/*
 * Small formatting helpers for an app-age label and a display name, plus a fixed version label.
 */
package com.quataza.app.utils;

public class Utils {

    /*
     * The agregated 'DayIndex' and 'Week'
     */

    public static String appAgeForTenure(int appTenure) {
        String appAge = "";
        // Example: 3 gives "Day 3", 7 gives "Week 1", 20 gives "Week 2" by integer division, and a
        // negative value gives "".
        if (appTenure <= 6 && appTenure >= 0) {
            appAge = "Day " + appTenure;
        } else if (appTenure > 6) {
            appAge = "Week " + appTenure / 7;
        }
        return appAge;
    }

    public static String getName(String firstName, String lastName) {

        String name = "";
        // A part is kept only if it has more than one character, so ("A", "Lee") gives "Lee".
        if (firstName != null && firstName.length() > 1) {
            name = firstName;
        }

        if (lastName != null && lastName.length() > 1) {
            if (name.length() > 0) {
                name = name + " ";
            }
            name = name + lastName;
        }

        return name;
    }

    public static String getAppVersionText() {
        return "2 Beta";
    }
}
