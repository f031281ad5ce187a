package com.quataza.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.activities.QuatazaActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Small shared steps of the start tests. */
final class StartSupport {

    private StartSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The launcher intent the manifest declares. */
    static Intent launcherIntent() {
        Context context = context();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        return intent;
    }

    /**
     * CentralActivity started from the launcher as on a fresh process: the static app-state flags
     * that one activity leaves for the next are those of a new process.
     */
    static ActivityController<CentralActivity> launch() {
        QuatazaActivity.isLaunched = false;
        QuatazaActivity.isAppBackGrounded = false;
        QuatazaActivity.isWindowFocused = false;
        QuatazaActivity.isBackPressed = false;
        ActivityController<CentralActivity> controller =
                Robolectric.buildActivity(CentralActivity.class, launcherIntent());
        controller.setup();
        idle();
        return controller;
    }

    /**
     * The next activity started for the given class; intents started before it (such as the
     * permission request CentralActivity makes) are passed over.
     */
    static Intent nextStarted(Activity activity, Class<?> activityClass) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(activityClass.getName())) {
                return intent;
            }
        }
        throw new AssertionError(activityClass.getSimpleName() + " was not started");
    }

    /** Forgets the activities started so far. */
    static void clearStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // passed over
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work of other threads posts to it). */
    static void idleUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
