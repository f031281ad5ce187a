/*
 * Tracks, across all activities that extend this class, whether the whole app has just launched,
 * returned to the foreground or left the screen, and reports those transitions to the shared
 * SessionHandler. The state lives in static fields shared by every instance. onStart marks a
 * launch or a return. onStop and onWindowFocusChanged together decide when the app has really gone
 * to the background. finish and onBackPressed flag back navigation so that the focus loss
 * following it is not read as leaving the app. Helpers for orientation locking, a low-profile
 * navigation bar and an overlay action bar are also provided.
 */
package com.quataza.app.activities;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.quataza.app.analytics.SessionHandler;
import com.quataza.app.utils.UIUtils;

/**
 * Base class for all Activities in QuataZa.
 * This basically contains some Helper functions to set things up and tracks
 * whether the app is launched, in the foreground or in the background.
 */
public class QuatazaActivity extends FragmentActivity {

    /**
     * Code in this class always logs under this base tag, even when a subclass declares its own
     * TAG, because static fields are resolved by the class that uses them.
     */
    protected static final String TAG = QuatazaActivity.class.getSimpleName();
    protected static final String APP_STATE_TAG = TAG + ".appState";

    private static boolean VERBOSE = false; //Set this to true for debugging purposes
    private static boolean SHOW_DEBUG_TOAST = false;//This is for debugging app launched and background states

    /**
     * Set by applicationDidEnterBackground and cleared in onStart, so each background and
     * foreground transition is reported to SessionHandler once.
     */
    public static boolean isAppBackGrounded = false;//If app is going to Background
    /**
     * Once the first onStart has run it stays true for the rest of the process, so later starts
     * are treated as returns to the foreground and not as launches.
     */
    public static boolean isLaunched = false;
    /**
     * Set when a non-central activity finishes or handles back, so the next focus loss is read as
     * moving within the app; that focus loss or a background report clears it.
     */
    public static boolean isBackPressed = false;
    /**
     * While this is true, applicationDidEnterBackground does nothing, so a stop that happens while
     * a window holds focus (one activity replacing another) is not counted as leaving the app.
     */
    public static boolean isWindowFocused = false;
    /**
     * The last activity whose onStop ran without backgrounding the app; every onStart clears it. A
     * later focus loss in that same activity is then taken as the app leaving the screen.
     */
    private static Object lastStoppedActivity = null;

    /**
     * WebLoginActivity compares CentralActivity's state against RESUMED before reusing it.
     */
    public enum ActivityState {
        RESUMED,
        PAUSED,
        DESTROYED
    }

    private SessionHandler getSessionHandler() {
        return SessionHandler.getSharedInstance(this);
    }

    protected void lockActivityOrientation() {
        UIUtils.lockOrientation(this);
    }

    protected void unlockActivityOrientation() {
        UIUtils.unlockFullSensorOrientation(this);
    }

    /**
     * The flag is toggled with XOR rather than set, so a second call turns low-profile mode off
     * again; before Ice Cream Sandwich nothing changes.
     */
    public void lowProfileNavBar() {

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            int newUiOptions = uiOptions ^ View.SYSTEM_UI_FLAG_LOW_PROFILE;

            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    /**
     * Must run before the content view is set, since Window.requestFeature is rejected once
     * content exists. A null customViewResId keeps the current custom view. The same drawable goes
     * to the main, stacked and split bars so all three match.
     */
    protected void setupTransparentOverlayActionBar(Integer customViewResId,
                                                    ColorDrawable backgroundDrawable) {
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (customViewResId != null) {
                actionBar.setCustomView(
                        (ViewGroup) getLayoutInflater().inflate(customViewResId, null),
                        new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                                ActionBar.LayoutParams.WRAP_CONTENT));
            }
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setBackgroundDrawable(backgroundDrawable);
            actionBar.setStackedBackgroundDrawable(backgroundDrawable);
            actionBar.setSplitBackgroundDrawable(backgroundDrawable);
        }
    }

    /**
     * onStart calls this only on the first start in the process; a subclass may also call it
     * directly to report a launch.
     */
    protected void forceAppLaunch() {

        if (VERBOSE) Log.i(TAG, "AppLaunched");

        isLaunched = true;

        applicationLaunched();
    }

    protected boolean isAppLaunched() {
        return isLaunched;
    }

    @Override
    protected void onStart() {

        if (VERBOSE) Log.i(TAG, "onStart: " + getClass().getSimpleName() +
                " isAppBackGrounded " + isAppBackGrounded);

        // The first start counts as a launch. Any later start reports foreground only if the
        // background flag is still set, so moving between activities while the app is in front
        // sends nothing.
        if (!isLaunched) {
            forceAppLaunch();
        } else {
            applicationWillEnterForeground();
        }

        // Cleared only after the foreground check above, because applicationWillEnterForeground
        // reads this flag.
        isAppBackGrounded = false;

        lastStoppedActivity = null;

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (VERBOSE)
            Log.i(TAG, "onStop: " + getClass().getSimpleName() + " isAppBackGrounded "
                    + isAppBackGrounded);

        // Tried on every stop, but it only goes through once the window has lost focus. When
        // another activity has taken focus, this stop is ignored.
        applicationDidEnterBackground();

        // Kept only when this stop did not background the app, so a later focus loss in this same
        // activity can still trigger the background report.
        if (!isAppBackGrounded)
            lastStoppedActivity = this;

    }

    //Closing any activity other than CentralActivity counts as a back navigation
    @Override
    public void finish() {

        isBackPressed = !(this instanceof CentralActivity);

        if (VERBOSE)
            Log.i(TAG, "finish: " + getClass().getSimpleName() + " BackPressed = " +
                    isBackPressed);

        super.finish();
    }

    //Back press on any activity other than CentralActivity counts as a back navigation
    @Override
    public void onBackPressed() {

        isBackPressed = !(this instanceof CentralActivity);

        if (VERBOSE)
            Log.i(TAG, "onBackPressed: " + getClass().getSimpleName() + " BackPressed = " +
                    isBackPressed);

        super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        isWindowFocused = hasFocus;

        // A focus loss right after back navigation is treated as staying in the app: the flag is
        // used up and focus stays true, so the stop that follows does not background the app.
        if (isBackPressed && !hasFocus) {
            isBackPressed = false;
            isWindowFocused = true;
        }

        // Losing focus in an activity that was already stopped means the app is leaving, so focus
        // is forced false and the background report is made here.
        if (!hasFocus && equals(lastStoppedActivity)) {
            isWindowFocused = false;
            applicationDidEnterBackground();
        }

        // Example: pressing Home on CentralActivity gives hasFocus false with no stopped activity;
        // focus stays false, and the onStop that follows reports the background.
        if (!hasFocus && lastStoppedActivity == null && this instanceof CentralActivity) {
            isWindowFocused = false;
        }

        if (VERBOSE)
            Log.i(TAG, "onWindowFocusChanged: " + getClass().getSimpleName() +
                    " WindowFocused = " + isWindowFocused);

        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button acts as back, so it also sets isBackPressed through
        // onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Other items are left to the fragments and subclasses that added them.
        return super.onOptionsItemSelected(item);
    }

    private void applicationLaunched() {

        getSessionHandler().appLaunched();

        if (VERBOSE) Log.i(APP_STATE_TAG, "App in Launched : " + getClass().getSimpleName());

        if (SHOW_DEBUG_TOAST) Toast.makeText(getApplicationContext(),
                "App is Launched", Toast.LENGTH_SHORT).show();
    }

    private void applicationWillEnterForeground() {

        if (QuatazaActivity.isAppBackGrounded) {

            if (VERBOSE) Log.i(APP_STATE_TAG, "App in Foreground : " + getClass().getSimpleName());

            getSessionHandler().appForeGrounded();

            if (SHOW_DEBUG_TOAST) Toast.makeText(this,
                    "App is in foreground", Toast.LENGTH_SHORT).show();


        }
    }

    public void applicationDidEnterBackground() {

        // Reports at most once until the next onStart clears the flag, and never while a window
        // reported focus.
        if (QuatazaActivity.isAppBackGrounded)
            return;

        if (isWindowFocused) return;

        if (VERBOSE)
            Log.i(APP_STATE_TAG, "App is Going to Background : " + getClass().getSimpleName());

        QuatazaActivity.isAppBackGrounded = true;
        // Clears any back flag left over, so it does not carry past this trip out of the app.
        QuatazaActivity.isBackPressed = false;

        getSessionHandler().appBackGrounded();

        if (SHOW_DEBUG_TOAST) {
            Toast.makeText(this, "App is Going to Background", Toast.LENGTH_SHORT).show();
        }
    }
}
