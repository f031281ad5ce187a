/*
 * Helpers that set system UI visibility flags on a view and set an activity's requested screen
 * orientation.
 */
package com.quataza.app.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

public class UIUtils {

    protected static final String TAG = UIUtils.class.getSimpleName();
    /**
     * Layout flags that lay content out behind the status and navigation bars while those bars
     * stay visible.
     */
    public static int showRequest = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    /**
     * Hides the navigation and status bars in immersive mode, keeping the same stable layout.
     */
    public static int hideRequest =
            View.SYSTEM_UI_FLAG_VISIBLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    public static void showSystemUI(View contentView) {
        int flag = contentView.getSystemUiVisibility();
        // The value just read is overwritten, so this always clears every system UI flag.
        flag = 0;
        contentView.setSystemUiVisibility(flag);
    }

    public static void lockOrientation(Activity activity) {
        // Fixes the orientation the screen has at the moment of the call.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Allows all four orientations, including the reversed ones.
     */
    public static void unlockFullSensorOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Lets the system choose the orientation again.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
