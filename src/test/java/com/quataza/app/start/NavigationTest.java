/*
 * Drives CentralActivity's navigation drawer, action bar and settings screen under Robolectric,
 * and checks what each tap leads to. Every test starts from setUp, which signs in a new account,
 * launches the activity as from the launcher and clears its start-up intents, so nextStarted
 * returns only intents caused by the test's own taps. Rows that swap screens are checked through
 * the fragment in the content frame and the action-bar title. Rows that leave the app are checked
 * through the started intent. The settings test also flips a static background flag shared with
 * the app, and resets it in finally.
 */
package com.quataza.app.start;

import static com.quataza.app.testing.TestEnv.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.adapters.CustomDrawerAdapter;
import com.quataza.app.fragments.SettingsFragment;
import com.quataza.app.fragments.TeamFragment;
import com.quataza.app.fragments.VideoListFragment;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.NotificationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

/** J5 drawer navigation, J6 support e-mail, J7 what's new, J40 settings. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Recreated by setUp before every test, so no test sees another test's screens.
     */
    private CentralActivity activity;

    @Before
    public void setUp() {
        // Signs in before launching, so the activity starts with a logged-in person already
        // stored.
        TestEnv.loginTestUser();
        activity = TestEnv.launch().get();
        // Launching can start other activities; draining them here makes nextStarted's first
        // result the one the test caused.
        TestEnv.clearStarted(activity);
    }

    private void clickDrawerRow(int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        // The row view is built fresh from the adapter with no recycled view, and the position
        // also serves as the item id. idle then runs the fragment transactions and other work the
        // click posts to the main looper, so the assertions that follow see the new screen.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        TestEnv.idle();
    }

    private Fragment content() {
        // The fragment shown in the content frame, which is what drawer rows replace.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String title() {
        return activity.getActionBar().getTitle().toString();
    }

    private Intent nextStarted() {
        // Each call consumes the oldest started intent not yet read and returns null when none is
        // left, so two calls in a row see two different starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerRowsOpenTheirScreens() {
        clickDrawerRow(2);
        assertTrue(content() instanceof TeamFragment);
        assertEquals("Athletes", title());

        CustomDrawerAdapter rows = (CustomDrawerAdapter) ((ListView) activity.findViewById(R.id.left_drawer_list)).getAdapter();
        // Row 3 starts with one pending notification; opening its screen in the next step resets
        // the count to zero.
        assertEquals(1, rows.getItem(3).getNotificationCount());
        clickDrawerRow(3);
        assertTrue(content() instanceof SettingsFragment);
        assertEquals(0, rows.getItem(3).getNotificationCount());

        clickDrawerRow(0);
        assertTrue(content() instanceof VideoListFragment);
        assertEquals("Videos", title());
        // The video list is shown as a root screen: the fragment back stack is empty after the
        // switch.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // The device's part: import is offered on the architectures Android runs on.
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "x86_64");
        try {
            clickDrawerRow(1);
        } finally {
            // Restored in finally because system properties are JVM-wide and would otherwise carry
            // the faked value into later tests.
            System.setProperty("os.arch", arch);
        }
        // The import row starts a system picker for video content instead of changing the screen,
        // which is why the title stays the video list's.
        Intent picker = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        assertEquals("Videos", title());

        clickDrawerRow(4);
        // Rows 4 and 6 open web pages from string resources, and neither replaces the shown
        // fragment.
        assertEquals(activity.getString(R.string.user_faq_url), nextStarted().getDataString());
        clickDrawerRow(6);
        assertEquals(activity.getString(R.string.user_voice_url), nextStarted().getDataString());
        assertTrue(content() instanceof VideoListFragment);
    }

    @Test
    public void contactSupportWritesAnEmailToSupport() {
        clickDrawerRow(5);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual e-mail intent as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("support@mail.example", email.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.support_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must start with the support text resource followed directly by the version
        // text; the body is passed as the message so a failure prints it whole.
        assertTrue(body, body.startsWith(activity.getString(R.string.support_email_text) + " 2 Beta(2000017)"));
        // Device details follow on later lines, each starting with a label such as "OS: ".
        assertTrue(body, body.contains("\nOS: "));
    }

    // J5: a tap on the action bar's icon opens the drawer, a second tap closes it.
    @Test
    public void actionBarIconOpensAndClosesTheDrawer() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        tapActionBarIcon(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        tapActionBarIcon(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** A tap on the icon, then the drawer's slide frame by frame (a drawn frame calls computeScroll). */
    private void tapActionBarIcon(DrawerLayout drawer) {
        // The icon is looked up through the decor view because the action bar lives in the
        // window's decor, outside the activity's content view.
        View decor = activity.getWindow().getDecorView();
        View icon = decor.findViewById(android.R.id.home);
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        // The touch lands on the icon's centre in window coordinates; for example, an icon at (0,
        // 24) sized 48x48 is tapped at (24, 48).
        float x = at[0] + icon.getWidth() / 2f;
        float y = at[1] + icon.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share one down time and are 50 ms apart, so they count as a tap rather than
        // a long press.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Forty frames of 20 ms give the slide 800 ms of looper time. Since nothing is drawn,
        // nothing would call computeScroll, so each frame calls it by hand to advance the drawer's
        // settling.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        TestEnv.idle();
    }

    private SettingsFragment openSettings() {
        // Selects the screen through the activity's own method rather than a row click, so this
        // path does not depend on row order.
        activity.selectDrawerItem(CentralActivity.MenuOption.SETTINGS);
        TestEnv.idle();
        return (SettingsFragment) content();
    }

    @Test
    public void whatsNewOpensTheReleaseNotes() {
        SettingsFragment settings = openSettings();
        // The flag is read with a default of true, so reading false proves that opening settings
        // stored it as off.
        assertFalse(context().getSharedPreferences("QuatazaPreferences", 0)
                .getBoolean("show_settings_notification", true));

        Preference whatsNew = settings.findPreference("pref_key_app_whats_new");
        assertEquals("What's new in version 2 Beta", whatsNew.getTitle().toString());
        // The listener is invoked directly instead of through a click in the preference list.
        whatsNew.getOnPreferenceClickListener().onPreferenceClick(whatsNew);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.whats_new_url), view.getDataString());
    }

    @Test
    public void settingsHoldTheTogglesAndNotificationsFollowTheirs() {
        SettingsFragment settings = openSettings();
        // The debug settings entry is not offered, while the toggles checked below are.
        assertNull(settings.findPreference("pref_key_debug_settings"));
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(context());
        // Checks the stored defaults: notifications on, reviews off and left-hand usage off.
        assertTrue(defaults.getBoolean("pref_key_notifications", false));
        assertFalse(defaults.getBoolean("pref_key_enable_reviews", true));
        assertFalse(defaults.getBoolean("pref_left_hand_usage", true));
        assertNotNull(settings.findPreference("pref_key_enable_reviews"));
        assertNotNull(settings.findPreference("pref_left_hand_usage"));

        // A download finishing while the app is in the background posts a notification on its
        // channel, unless the user turned notifications off.
        android.app.NotificationManager system = (android.app.NotificationManager)
                context().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(system);
        // The flag is static and shared with the app; the finally block puts it back so later
        // tests start in the foreground.
        CentralActivity.isAppBackGrounded = true;
        try {
            ((TwoStatePreference) settings.findPreference("pref_key_notifications")).setChecked(false);
            // With the notifications toggle off, posting a download-success notification must
            // leave the shadow manager empty.
            NotificationManager.getInstance().postDownloadSuccessNotification(context(), null, 7);
            assertEquals(0, notifications.size());

            ((TwoStatePreference) settings.findPreference("pref_key_notifications")).setChecked(true);
            NotificationManager.getInstance().postDownloadSuccessNotification(context(), null, 7);
            // Once the toggle is back on, the same call posts exactly one notification.
            assertEquals(1, notifications.size());
            Notification posted = notifications.getAllNotifications().get(0);
            // The posted notification's channel must have been created with the system, not merely
            // named.
            assertNotNull(system.getNotificationChannel(posted.getChannelId()));
            assertEquals("DOWNLOAD_SUCCESS", posted.getChannelId());
        } finally {
            CentralActivity.isAppBackGrounded = false;
        }
    }
}
