/*
 * Robolectric tests that walk the app from launch through web login, log-out and server-side
 * account creation, checking the activities started, the stored session and the synced data.
 * loginPageFromLauncher builds the launcher while logged out, takes the intent it started for the
 * login page, and builds that page from it. pageFinishesWithCookie then plants an accountData
 * cookie and fires the WebView client's onPageFinished, which is the step that makes the page log
 * in. SyncEvents records what the video and athlete sync buses post, and it must be unregistered
 * afterwards because those buses are reached through static getters. Tests that sign in or post
 * data rely on TestEnv's server.
 */
package com.quataza.app.start;

import static com.quataza.app.testing.TestEnv.context;
import static com.quataza.app.testing.TestEnv.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.activities.WebLoginActivity;
import com.quataza.app.application.QuatazaApplication;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.fragments.SettingsFragment;
import com.quataza.app.fragments.VideoListFragment;
import com.quataza.app.models.Person;
import com.quataza.app.network.AthleteSyncEvent;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.network.BaseRestClient;
import com.quataza.app.network.PersonSync;
import com.quataza.app.network.QuatazaLoginApi;
import com.quataza.app.network.VideoSyncEvent;
import com.quataza.app.network.VideosSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J1 start and login gate, J2 web login, J3 log out, J4 account create/update. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launcherLeadsToLoginWhenLoggedOutAndToVideosWhenLoggedIn() {
        // No user is logged in yet, so the launcher is expected to start WebLoginActivity and
        // finish itself.
        CentralActivity loggedOut = TestEnv.launch().get();
        TestEnv.nextStarted(loggedOut, WebLoginActivity.class);
        assertTrue(loggedOut.isFinishing());

        // Once the test user is logged in, a fresh launch must stay open, show a drawer of seven
        // entries, put VideoListFragment in the content frame and title the bar "Videos".
        TestEnv.loginTestUser();
        CentralActivity activity = TestEnv.launch().get();
        assertFalse(activity.isFinishing());
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer_list);
        assertEquals(7, drawer.getAdapter().getCount());
        Fragment content = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(content instanceof VideoListFragment);
        assertEquals("Videos", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void webLoginStoresThePersonAndOpensTheVideosWithSyncStarted() throws Exception {
        WebLoginActivity login = loginPageFromLauncher();
        WebView webView = (WebView) login.findViewById(R.id.webView1);
        // The page must be loaded with the athlete user type in its query string.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("user_type=ATHLETE"));

        SyncEvents events = new SyncEvents();
        // Subscribers are registered before the sign-in so the first video event is caught; the
        // check on index 0 further down fails if registration comes later.
        VideosSyncManager.getVideoSyncBus().register(events);
        AthleteSyncManager.getAthleteSyncBus().register(events);
        try {
            // The page's part: the sign-in makes the account, sets the cookie, the page finishes.
            JSONObject account = TestEnv.signIn("Web Login", "web" + System.nanoTime() + "@example.com");
            // The account already has a teammate on the server (added on another device).
            addTeammateOnServer(account.getString("auth_token"), "Team Mate", "mate@example.com");
            // The cookie carries the full sign-in response, so the account id, token and any other
            // fields reach the page.
            pageFinishesWithCookie(webView, account);

            // The page is expected to finish itself and hand over to CentralActivity once it has
            // read the cookie.
            idleUntil("login ended", login::isFinishing);
            TestEnv.nextStarted(login, CentralActivity.class);

            // The stored person is looked up by the cookie's account id and must hold the cookie's
            // token, and the application must report that same account as logged in.
            Person person = PersonDAO.findPersonByAccountId(context().getContentResolver(),
                    account.getString("accountId"));
            assertNotNull(person);
            assertEquals(account.getString("auth_token"), person.getAuthToken());
            assertTrue(QuatazaApplication.isUserLoggedIn());
            assertEquals(account.getString("accountId"), QuatazaApplication.getLoggedInUserAccountId());

            try {
                // Two events per bus is the minimum wait, for example a start and an end; on
                // timeout the error is rethrown with both event lists so the failure shows what
                // did arrive.
                idleUntil("video and athlete sync ended", () -> events.video.size() >= 2 && events.athlete.size() >= 2);
            } catch (AssertionError e) {
                throw new AssertionError("sync events " + events.video + " " + events.athlete, e);
            }
            assertTrue(events.video.toString(),
                    events.video.contains(VideoSyncEvent.VideoSyncEventType.VIDEO_SYNC_COMPLETED_EVENT));
            assertTrue(events.athlete.toString(),
                    events.athlete.contains(AthleteSyncEvent.AthleteSyncEventType.ATHLETE_SYNC_ENDED));
            // The teammate posted to the server before login must come back through the athlete
            // sync into the local athlete list.
            List<Person> athletes = PersonDAO.getAllAthletes(context().getContentResolver());
            List<String> emails = new ArrayList<>();
            for (Person athlete : athletes) {
                emails.add(athlete.getEmailId());
            }
            assertTrue(emails.toString(), emails.contains("mate@example.com"));
            assertEquals(VideoSyncEvent.VideoSyncEventType.VIDEO_SYNC_START_EVENT, events.video.get(0));
        } finally {
            // Unregistering in finally keeps the subscriber off the static buses even when an
            // assertion fails, so later tests don't feed it events.
            VideosSyncManager.getVideoSyncBus().unregister(events);
            AthleteSyncManager.getAthleteSyncBus().unregister(events);
        }
    }

    // J2: an account cookie with its id and token but no account types still logs in.
    @Test
    public void webLoginNeedsOnlyTheAccountIdAndToken() throws Exception {
        WebLoginActivity login = loginPageFromLauncher();
        WebView webView = (WebView) login.findViewById(R.id.webView1);
        JSONObject account = TestEnv.signIn("Cookie Login", "cookie" + System.nanoTime() + "@example.com");
        // Only accountId and auth_token are copied from the sign-in response; every other field is
        // left out of the cookie.
        JSONObject cookie = new JSONObject().put("accountId", account.getString("accountId"))
                .put("auth_token", account.getString("auth_token"));
        pageFinishesWithCookie(webView, cookie);

        idleUntil("login ended", login::isFinishing);
        TestEnv.nextStarted(login, CentralActivity.class);
        assertEquals(account.getString("accountId"), QuatazaApplication.getLoggedInUserAccountId());
    }

    @Test
    public void logOutFromSettingsClearsTheSessionAndShowsTheLogin() {
        TestEnv.loginTestUser();
        CentralActivity activity = TestEnv.launch().get();
        activity.selectDrawerItem(CentralActivity.MenuOption.SETTINGS);
        TestEnv.idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);

        // The preference's click listener is called directly rather than through a click on its
        // view.
        Preference logOut = settings.findPreference("pref_key_log_out");
        logOut.getOnPreferenceClickListener().onPreferenceClick(logOut);

        // Log-out must leave no session behind: the application reports logged out, the REST
        // client has no token, and both stored person keys are gone from QuatazaPreferences.
        assertFalse(QuatazaApplication.isUserLoggedIn());
        assertNull(BaseRestClient.getAuthToken());
        SharedPreferences prefs = context().getSharedPreferences("QuatazaPreferences", 0);
        assertFalse(prefs.contains("loggedInPersonDBId"));
        assertFalse(prefs.contains("loggedInPersonAccountId"));
        TestEnv.nextStarted(activity, WebLoginActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createOrUpdatePersonAccountIsHeldByTheServer() {
        // The server is started here because this test neither signs in nor logs a user in.
        TestEnv.startServer();
        Person person = new Person();
        person.setFirstName("Ada");
        person.setLastName("Stone");
        person.setEmailId("ada" + System.nanoTime() + "@example.com");

        final AtomicReference<String> guId = new AtomicReference<>();
        // guId stays null until the callback runs, and the wait below polls for that; the id
        // handed back is later matched against the fetched person's guId.
        QuatazaLoginApi.createOrUpdatePersonAccount(person, (isSuccess, accountId) -> {
            assertTrue(isSuccess);
            guId.set(accountId);
        });
        idleUntil("account created", () -> guId.get() != null);

        final AtomicReference<Person> fetched = new AtomicReference<>();
        // onFailure throws so a failed fetch fails the test instead of leaving fetched null until
        // the wait gives up.
        PersonSync.getPersonForAccountId(guId.get(), true, new PersonSync.PersonResponseHandler() {
            @Override
            public void callEnded(boolean isSuccess, Person p) {
                fetched.set(p);
            }

            @Override
            public void onFailure(int statusCode, JSONObject response) {
                throw new AssertionError("fetch failed: " + statusCode);
            }
        });
        idleUntil("account fetched", () -> fetched.get() != null);
        assertEquals(guId.get(), fetched.get().getGuId());
        assertEquals(person.getEmailId(), fetched.get().getEmailId());
    }

    /** Logged out: the launcher hands over to the login page and closes; the page opens. */
    private static WebLoginActivity loginPageFromLauncher() {
        // Only create() is run, which is enough for the logged-out launcher to hand over; it is
        // destroyed once the login intent has been taken.
        ActivityController<CentralActivity> gate = Robolectric.buildActivity(CentralActivity.class,
                TestEnv.launcherIntent()).create();
        Intent loginIntent = TestEnv.nextStarted(gate.get(), WebLoginActivity.class);
        gate.destroy();
        // setup() runs the full start-up of the login page from the launcher's intent, so its
        // WebView already holds the URL checked by the caller.
        return Robolectric.buildActivity(WebLoginActivity.class, loginIntent).setup().get();
    }

    /** The page's end: it sets the account cookie and finishes loading. */
    private static void pageFinishesWithCookie(WebView webView, JSONObject accountData) throws Exception {
        // The cookie is set on the server's app_login URL for this account, with the account JSON
        // URL-encoded as the accountData value.
        String pageUrl = TestEnv.serverRoot() + "/app_login?account_id=" + accountData.getString("accountId");
        CookieManager.getInstance().setCookie(pageUrl, "accountData=" + URLEncoder.encode(accountData.toString(), "UTF-8"));
        // Calling the page's WebViewClient here stands in for the page finishing to load in a real
        // WebView.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, pageUrl);
    }

    private static void addTeammateOnServer(String token, String name, String email) throws Exception {
        // The teammate's guId is built as "email:" plus the address, and the address is also given
        // under contactInfo.
        JSONObject teammate = new JSONObject().put("name", name).put("guId", "email:" + email)
                .put("contactInfo", new JSONObject().put("email", email));
        JSONObject body = new JSONObject().put("app_id", "QuataZaAndroid")
                .put("teammates", new JSONArray().put(teammate));
        // The body is posted with the account's token, so the teammate belongs to that account
        // before the app syncs.
        TestEnv.rest("POST", token, body.toString());
    }

    /** Collects the sync managers' bus events. */
    public static class SyncEvents {
        /**
         * Event types are kept in arrival order, which the login test uses to check which video
         * event came first.
         */
        final List<VideoSyncEvent.VideoSyncEventType> video = new ArrayList<>();
        final List<AthleteSyncEvent.AthleteSyncEventType> athlete = new ArrayList<>();

        /**
         * Otto dispatches each posted event to the method whose parameter type matches it.
         */
        @Subscribe
        public void onVideoSync(VideoSyncEvent event) {
            video.add(event.eventType);
        }

        @Subscribe
        public void onAthleteSync(AthleteSyncEvent event) {
            athlete.add(event.eventType);
        }
    }
}
