/*
 * These tests store videos and athletes through LibrarySupport, launch the central activity and
 * drive its filter screen with menu items, clicks and chooser rows, then compare the database ids
 * the video grid's adapter lists with the expected videos. The main looper is paused, so every
 * helper here calls idle() after its action and before the caller asserts. content() tells each
 * step which screen is shown, pickRow and pickDay act on the current chooser or its date dialog,
 * and apply() builds the menu afresh to reach the apply action. One test instead looks a tag up
 * directly through VideoTagDAO.
 */
package com.quataza.app.library;

import static com.quataza.app.library.LibrarySupport.choose;
import static com.quataza.app.library.LibrarySupport.athlete;
import static com.quataza.app.library.LibrarySupport.grid;
import static com.quataza.app.library.LibrarySupport.storeVideo;
import static com.quataza.app.testing.TestEnv.idle;
import static com.quataza.app.testing.TestEnv.launch;
import static com.quataza.app.testing.TestEnv.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.ListView;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.daos.VideoTagDAO;
import com.quataza.app.fragments.AthleteChooserFragment;
import com.quataza.app.fragments.FilterOptionsFragment;
import com.quataza.app.fragments.TechniqueChooserFragment;
import com.quataza.app.fragments.VideoListFragment;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** J9 narrowing the Videos grid by athlete, technique and date. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FilterTest {

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000; the 24L makes the product a long,
     * so sums such as now - 10 * DAY are also long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private CentralActivity activity;

    /**
     * The fragment in content_frame; steps assert its class to know which screen the last action
     * left open, and pickRow reads its list.
     */
    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The action bar as the activity builds it: every shown fragment adds its items. */

    private void apply() {
        // A fresh menu each time, filled by onCreatePanelMenu, so the items match the fragments
        // shown at this moment.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(0, menu);
        MenuItem apply = menu.findItem(R.id.action_apply);
        // The item is selected directly below, so this assertion is the only check that the filter
        // screen has enabled it.
        assertTrue(apply.isEnabled());
        activity.onMenuItemSelected(0, apply);
        idle();
    }

    /**
     * Looks the id up in the whole activity; an id missing from the shown views gives a
     * NullPointerException here.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Taps the chooser row whose name is shown. */
    private void pickRow(String name) {
        // Both the athlete and the technique chooser keep their rows in a list with this id, so
        // one helper serves both.
        ListView list = (ListView) content().getView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row from the adapter with no recycled view, so a row counts even when it
            // is not laid out on screen.
            android.view.View row = list.getAdapter().getView(i, null, list);
            android.widget.TextView label = row.findViewById(R.id.contact_name);
            // Athlete rows label the name in contact_name and technique rows in tag_text; the
            // second is tried when the first is absent.
            if (label == null) {
                label = row.findViewById(R.id.tag_text);
            }
            // The first row whose text matches is clicked, so with duplicate names the earliest
            // position wins.
            if (name.contentEquals(label.getText())) {
                // Passes the adapter's own id, as a real tap would, to the list's item-click
                // handling.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Fails at once if the last step left a screen other than the grid.
     */
    private Set<Long> shownVideos() {
        assertTrue(content() instanceof VideoListFragment);
        Set<Long> ids = new HashSet<>();
        // A set ignores order; equality with ids() only holds because the adapter's item ids are
        // the videos' database ids.
        for (int i = 0; i < grid(activity).getAdapter().getCount(); i++) {
            ids.add(grid(activity).getAdapter().getItemId(i));
        }
        return ids;
    }

    private static Set<Long> ids(Video... videos) {
        Set<Long> ids = new HashSet<>();
        for (Video video : videos) {
            ids.add(video.getDatabaseId());
        }
        return ids;
    }

    // J9: athlete and technique chosen on the filter screen narrow the grid; a chip removes a
    // filter again, and "yesterday" keeps only yesterday's videos.
    @Test
    public void filtersNarrowTheGrid() {
        // Log in first: athlete() builds guIds from the logged-in account id and storeVideo stores
        // for the logged-in person.
        TestEnv.loginTestUser();
        Person ann = athlete("Ann", "Lee");
        Person bob = athlete("Bob", "Ray");
        long now = System.currentTimeMillis();
        // Three videos ten days old that differ by athlete or technique; only bobServe matches
        // both Bob and Serve.
        Video annServe = storeVideo("Serve", "Tennis", ann, new Date(now - 10 * DAY), false);
        Video bobSmash = storeVideo("Smash", "Tennis", bob, new Date(now - 10 * DAY), false);
        Video bobServe = storeVideo("Serve", "Tennis", bob, new Date(now - 10 * DAY), false);
        // Noon yesterday in local time, well inside yesterday whatever the current hour.
        Calendar noonYesterday = Calendar.getInstance();
        noonYesterday.add(Calendar.DAY_OF_MONTH, -1);
        noonYesterday.set(Calendar.HOUR_OF_DAY, 12);
        Video annServeYesterday = storeVideo("Serve", "Tennis", ann, noonYesterday.getTime(), false);

        activity = launch().get();
        // With no filter, all four videos are listed.
        assertEquals(ids(annServe, bobSmash, bobServe, annServeYesterday), shownVideos());

        choose(activity, "Filter");
        assertTrue(content() instanceof FilterOptionsFragment);

        click(R.id.athletes_filter);
        assertTrue(content() instanceof AthleteChooserFragment);
        pickRow("Bob Ray");
        assertTrue(content() instanceof FilterOptionsFragment);

        click(R.id.tag_filter);
        assertTrue(content() instanceof TechniqueChooserFragment);
        pickRow("Serve");

        apply();
        // Bob plus Serve: bobSmash fails the technique and both of Ann's videos fail the athlete.
        assertEquals(ids(bobServe), shownVideos());

        // Remove the athlete chip, keep the technique, add "yesterday"
        choose(activity, "Filter");
        FlowLayout chips = activity.findViewById(R.id.active_filters);
        // One chip per active filter: the athlete and the technique.
        assertEquals(2, chips.getChildCount());
        // Tapping the first chip removes the athlete filter, leaving Serve.
        chips.getChildAt(0).performClick();
        idle();
        click(R.id.date_filter);
        click(R.id.yesterday);
        apply();
        // Serve plus yesterday: the other Serve videos are ten days old, so only annServeYesterday
        // is left.
        assertEquals(ids(annServeYesterday), shownVideos());
    }

    // J9: the filter screen looks its saved tag up by technique and sport; a sport with no
    // technique names no stored tag.
    @Test
    public void aSportWithoutATechniqueFindsNoTag() {
        TestEnv.loginTestUser();
        // Storing a tagged video also stores the Serve/Tennis tag row that the lookup finds.
        storeVideo("Serve", "Tennis", null, new Date(), false);

        assertEquals("Serve", VideoTagDAO.findVideoTag(resolver(), "Serve", "Tennis").getTag());
        // A null technique with a known sport finds nothing and returns null.
        assertNull(VideoTagDAO.findVideoTag(resolver(), null, "Tennis"));
    }

    /** Picks the day in the date picker that the start or end row of the date chooser opens. */
    private void pickDay(int rowId, Calendar day) {
        click(rowId);
        // The row opens a dialog fragment tagged "dialog" in the content fragment's child manager;
        // its dialog is a DatePickerDialog.
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment)
                content().getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
        // Calendar.MONTH is zero-based, the same as DatePicker expects, so it passes through
        // unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button confirms the date as a user's OK would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // J9: a custom range from a day to the same day keeps all of that day's videos, from its
    // first to its last hour, and none of the days around it.
    @Test
    public void customRangeKeepsWholeDays() {
        TestEnv.loginTestUser();
        Person ann = athlete("Ann", "Lee");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        // 00:30 two days ago, in that day's first hour.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 30);
        Video early = storeVideo("Serve", "Tennis", ann, day.getTime(), false);
        // Same day, now 23:30, in its last hour.
        day.set(Calendar.HOUR_OF_DAY, 23);
        Video late = storeVideo("Serve", "Tennis", ann, day.getTime(), false);
        // 23:30 three days ago and 23:30 yesterday, each outside the chosen day.
        storeVideo("Serve", "Tennis", ann, new Date(day.getTimeInMillis() - DAY), false);
        storeVideo("Serve", "Tennis", ann, new Date(day.getTimeInMillis() + DAY), false);

        activity = launch().get();
        choose(activity, "Filter");
        click(R.id.date_filter);
        pickDay(R.id.start_layout, day);
        // The end day equals the start day, giving a one-day range.
        pickDay(R.id.end_layout, day);
        click(R.id.save_range);
        apply();
        // Both ends of the day are kept and the neighbouring days dropped.
        assertEquals(ids(early, late), shownVideos());
    }
}
