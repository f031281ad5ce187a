/*
 * These tests cover the team screen: each starts logged in, seeds the server's team through the
 * REST helper, opens Team from the drawer and checks three places. Those are the names in the
 * teammate list's adapter, SQL counts over people and athlete_map_table, and the guIds the server
 * lists. Syncs and removals finish later, so results are awaited with idleUntil, and gestures use
 * drag and pullDown from LibrarySupport. One test calls AthleteSyncManager directly to check what
 * a sync records between two pulls.
 */
package com.quataza.app.library;

import static com.quataza.app.library.LibrarySupport.drag;
import static com.quataza.app.library.LibrarySupport.idleUntil;
import static com.quataza.app.library.LibrarySupport.pullDown;
import static com.quataza.app.testing.TestEnv.count;
import static com.quataza.app.testing.TestEnv.idle;
import static com.quataza.app.testing.TestEnv.launch;
import static com.quataza.app.testing.TestEnv.resolver;
import static com.quataza.app.testing.TestEnv.rest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quataza.app.activities.CentralActivity;
import com.quataza.app.contentproviders.AthleteMapContentProvider;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.fragments.TeamFragment;
import com.quataza.app.models.Person;
import com.quataza.app.network.AthleteSyncManager;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

/** J33 athlete sync and its pull-to-refresh, J34 swipe to remove an athlete, J20 add an athlete. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TeamTest {

    /**
     * Set in setUp; its account id builds teammates' guIds (account id, a colon, then the name)
     * and its database id is the owner_id of its team links.
     */
    private Person me;
    private CentralActivity activity;

    @Before
    public void setUp() {
        me = TestEnv.loginTestUser();
    }

    private void openTeam() {
        // Selects Team from the drawer and fails unless the TeamFragment is what the content frame
        // shows.
        activity = launch().get();
        activity.selectDrawerItem(CentralActivity.MenuOption.TEAM);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TeamFragment);
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.teammate_listview);
    }

    /**
     * Names come from the adapter's Person items in adapter order, so order-sensitive assertions
     * depend on the list's sort.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Person) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void serverAddsTeammate(String name, String email, String guId) {
        // Name, email and guId are spliced into the JSON as they are, so they must not contain
        // quotes or backslashes; a null email leaves contactInfo empty.
        JsonObject answer = rest("POST", "{\"teammates\":[{\"name\":\"" + name + "\",\"contactInfo\":{"
                + (email == null ? "" : "\"email\":\"" + email + "\"") + "},\"guId\":\"" + guId + "\"}]}");
        assertEquals("ok", answer.get("status").getAsString());
    }

    /** The guIds of the account's teammates as the server lists them. */
    private static List<String> serverTeam() {
        // Empty teammates with updated_after at the epoch asks for every teammate, not just recent
        // ones.
        JsonObject answer = rest("GET", "{\"teammates\":[],\"updated_after\":\"1970-01-01 00:00:00 +0000\"}");
        List<String> guIds = new ArrayList<>();
        for (JsonElement teammate : answer.getAsJsonArray("teammates")) {
            guIds.add(teammate.getAsJsonObject().get("guId").getAsString());
        }
        return guIds;
    }

    // J33: opening the Athletes screen pulls the team from the server (an account-backed teammate
    // is fetched as a person); pulling the list down fetches the ones added since.
    @Test
    public void athletesSyncAndPullToRefresh() {
        // A nanoTime suffix gives each run an address no earlier account uses.
        JSONObject carl = TestEnv.signIn("Carl Coach", "carl_" + System.nanoTime() + "@example.com");
        serverAddsTeammate("Dana Fox", null, me.getAccountId() + ":Dana Fox");
        // This teammate's guId is the other account's id, so the sync must fetch him as a person
        // with that account.
        serverAddsTeammate("Carl Coach", null, carl.optString("accountId"));

        openTeam();
        idleUntil("both teammates listed", () -> shownNames().size() == 2);
        assertEquals(List.of("Carl Coach", "Dana Fox"), shownNames());
        // Carl is stored once with his account id and linked to this owner.
        assertEquals(1, count("SELECT COUNT(*) FROM people p JOIN athlete_map_table m ON m.athlete_id = p._id"
                + " WHERE p.account_id = ? AND m.owner_id = ?", carl.optString("accountId"), String.valueOf(me.getDatabaseId())));

        // Added after the first sync, so only a refresh brings it.
        serverAddsTeammate("Eve Ng", "eve@example.com", "email:eve@example.com");
        pullDown((ViewGroup) activity.findViewById(R.id.ptr_layout));
        idleUntil("the new teammate listed", () -> shownNames().contains("Eve Ng"));
        // Exactly three: the refresh adds Eve without duplicating the earlier two.
        assertEquals(3, shownNames().size());
        // The refresh indicator has stopped once the sync is done.
        assertFalse(((uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout)
                activity.findViewById(R.id.ptr_layout)).isRefreshing());
    }

    // J33: a teammate the server gets while a sync's answer is on its way comes with the next sync.
    @Test
    public void aTeammateAddedWhileASyncIsAnsweredComesWithTheNextSync() {
        // Waits for any pull still running from login, then drops the shared manager so this
        // test's sync starts on a fresh one.
        idleUntil("no sync running", () -> !AthleteSyncManager.getSharedInstance().areAthletesPulling());
        AthleteSyncManager.clearInstance();
        serverAddsTeammate("Dana Fox", null, me.getAccountId() + ":Dana Fox");
        // Per-owner preference key that the sync sets when its answer is handled; it is 0 before.
        String syncKey = me.getDatabaseId() + "_athlete_sync_key";
        SharedPreferences prefs = TestEnv.context().getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);

        // the answer waits on the main looper until idled: the server gets a teammate meanwhile, in a later second
        AthleteSyncManager.getSharedInstance().getAthletes();
        // Each 1.1 s pause puts Eve's addition in a later second than the first request.
        TestEnv.sleep(1100);
        serverAddsTeammate("Eve Ng", null, me.getAccountId() + ":Eve Ng");
        TestEnv.sleep(1100);
        // The first sync is only handled now, when idleUntil runs the looper.
        idleUntil("the first sync ended", () -> prefs.getLong(syncKey, 0L) != 0L);

        AthleteSyncManager.getSharedInstance().getAthletes();
        // The second sync must still bring Eve although she was added while the first answer was
        // pending.
        idleUntil("the new teammate stored", () -> count("SELECT COUNT(*) FROM people p JOIN athlete_map_table m"
                + " ON m.athlete_id = p._id WHERE p.g_id = ?", me.getAccountId() + ":Eve Ng") == 1);
    }

    // J34: a row swiped sideways leaves the list, the local team and the server's team.
    @Test
    public void swipeRemovesAnAthlete() {
        serverAddsTeammate("Dana Fox", null, me.getAccountId() + ":Dana Fox");
        serverAddsTeammate("Gil Moss", null, me.getAccountId() + ":Gil Moss");
        openTeam();
        idleUntil("the team listed", () -> shownNames().size() == 2);

        ListView list = list();
        // The child index equals the adapter position only because the short list shows from
        // position 0.
        View gilRow = list.getChildAt(shownNames().indexOf("Gil Moss"));
        assertNotNull(gilRow);
        float y = gilRow.getTop() + gilRow.getHeight() / 2f;
        // A sideways drag from x = 10 to nearly the full width, through the middle of the row.
        drag(list, 10, y, list.getWidth() - 5, y);
        idleUntil("the row dismissed", () -> shownNames().size() == 1);

        assertEquals(List.of("Dana Fox"), shownNames());
        // The swipe removes the local team link as well as the row.
        assertEquals(0, count("SELECT COUNT(*) FROM people p JOIN athlete_map_table m ON m.athlete_id = p._id"
                + " WHERE p.g_id = ?", me.getAccountId() + ":Gil Moss"));
        // The removal reaches the server asynchronously, while Dana stays on the server's team.
        idleUntil("the server dropped the teammate", () -> !serverTeam().contains(me.getAccountId() + ":Gil Moss"));
        assertTrue(serverTeam().contains(me.getAccountId() + ":Dana Fox"));
    }

    // J20: an athlete added with the e-mail of an existing account is that account: the person is
    // stored, linked to the team and posted to the server's team.
    @Test
    public void addAthleteWithEmailOfAnAccount() {
        String email = "fay_" + System.nanoTime() + "@example.com";
        JSONObject fay = TestEnv.signIn("Fay Kim", email);
        openTeam();

        // The add button opens a dialog tagged "dialog2".
        activity.findViewById(R.id.addAthleteButton).performClick();
        idle();
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog2");
        assertNotNull(dialog);
        View form = dialog.getView();
        ((EditText) form.findViewById(R.id.athlete_name)).setText("Fay K");
        ((EditText) form.findViewById(R.id.athlete_email)).setText(email);
        form.findViewById(R.id.addAthleteButton).performClick();

        String accountId = fay.optString("accountId");
        idleUntil("the athlete listed", () -> shownNames().contains("Fay Kim"));
        // The person carries the account id and the e-mail and is linked to this owner.
        assertEquals(1, count("SELECT COUNT(*) FROM people p JOIN athlete_map_table m ON m.athlete_id = p._id"
                + " WHERE p.account_id = ? AND p.email = ? AND m.owner_id = ?", accountId, email,
                String.valueOf(me.getDatabaseId())));
        idleUntil("the teammate posted", () -> serverTeam().contains(accountId));
    }

    // J34: the swipe takes the athlete off this owner's team only; another owner on the device who
    // has the same athlete keeps it.
    @Test
    public void swipeLeavesTheAthleteOnAnotherOwnersTeam() {
        serverAddsTeammate("Gil Moss", null, me.getAccountId() + ":Gil Moss");
        openTeam();
        idleUntil("the team listed", () -> shownNames().size() == 1);
        // Gil was stored by the sync that filled the list.
        Person gil = PersonDAO.findPersonByGuId(resolver(), me.getAccountId() + ":Gil Moss");
        Person coach = new Person();
        coach.setFirstName("Cole");
        coach.setGuId("coach_" + System.nanoTime());
        coach.persistToDatabase(resolver());
        // Links Gil to a second local owner directly through the content provider.
        ContentValues link = new ContentValues();
        link.put("athlete_id", gil.getDatabaseId());
        link.put("owner_id", coach.getDatabaseId());
        resolver().insert(AthleteMapContentProvider.CONTENT_URI, link);

        // The only row, at position 0.
        View gilRow = list().getChildAt(0);
        float y = gilRow.getTop() + gilRow.getHeight() / 2f;
        drag(list(), 10, y, list().getWidth() - 5, y);
        idleUntil("the row dismissed", () -> shownNames().isEmpty());

        String athleteId = String.valueOf(gil.getDatabaseId());
        assertEquals(0, count("SELECT COUNT(*) FROM athlete_map_table WHERE athlete_id = ? AND owner_id = ?",
                athleteId, String.valueOf(me.getDatabaseId())));
        // The other owner's link to Gil is left in place.
        assertEquals(1, count("SELECT COUNT(*) FROM athlete_map_table WHERE athlete_id = ? AND owner_id = ?",
                athleteId, String.valueOf(coach.getDatabaseId())));
    }
}
