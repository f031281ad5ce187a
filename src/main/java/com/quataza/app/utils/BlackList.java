/*
 * Tells whether the running device's model string matches, ignoring case, any entry in the
 * front-camera blacklist, returning at the first match and false otherwise.
 */
package com.quataza.app.utils;

import android.os.Build;

public class BlackList {

	public static boolean isDeviceInFrontCameraBlacklist() {
		String deviceModel = android.os.Build.MODEL;
		for (String blacklistedModel : FRONT_FACING_CAMERA) {
			// Whole-string comparison, so each model variant needs its own entry.
			if (deviceModel.equalsIgnoreCase(blacklistedModel)){
				return true;
			}
		}
		return false;
	}

    // Device models excluded from front-facing camera use
	public static String FRONT_FACING_CAMERA[] = {
            "GT-I9500", "SHV-E300K", "SHV-E300L", "SHV-E300S", "SHV-E330K", "SHV-E330L",
            "SHV-E330S", "GT-I9505", "GT-I9506", "GT-I9505G", "SGH-I337", "SGH-M919",
            "SCH-I545", "SPH-L720"};

}
