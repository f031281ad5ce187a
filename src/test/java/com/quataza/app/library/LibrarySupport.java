package com.quataza.app.library;

import static com.quataza.app.testing.TestEnv.idle;
import static com.quataza.app.testing.TestEnv.resolver;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.quataza.app.activities.CentralActivity;
import com.quataza.app.daos.CommentDAO;
import com.quataza.app.daos.PersonDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Person;
import com.quataza.app.models.UBActivity;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoTag;
import com.quataza.app.production.R;
import com.quataza.app.testing.TestEnv;
import com.quataza.app.utils.LoginUtils;

import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared steps of the library tests: videos and people stored, the Videos screen, gestures. */
final class LibrarySupport {

    private LibrarySupport() {
    }

    /**
     * Runs the main looper until the condition holds (other threads post their results to it); its
     * clock moves on too, so animations and delayed posts run.
     */
    static void idleUntil(String what, Callable<Boolean> condition) {
        TestEnv.idleUntil(what, 30000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            TestEnv.sleep(20);
        }, condition);
    }

    /** Picks the options-menu item with this title, as a tap in the action bar does. */
    static void choose(Activity activity, String title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(0, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(0, item);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    // ---- local rows ----

    /** An athlete of the logged-in person's team, stored as the team screen stores one. */
    static Person athlete(String first, String last) {
        Person person = new Person();
        person.setFirstName(first);
        person.setLastName(last);
        person.setGuId(LoginUtils.getLoggedInAccountId() + ":" + first + " " + last);
        person.persistToDatabase(resolver());
        PersonDAO.addPersonAsAthlete(resolver(), person);
        return person;
    }

    /** A video stored for the logged-in person as a recording is, tagged and dated as given. */
    static Video storeVideo(String technique, String sport, Person athlete, Date recorded, boolean withFile) {
        Video video = Video.createVideoForRecording();
        if (technique != null) {
            VideoTag tag = new VideoTag();
            tag.setTag(technique);
            tag.setSubTag(sport);
            video.setVideoTag(tag);
        }
        if (athlete != null) {
            video.setTaggedPerson(athlete);
        }
        video.setRecordingDate(recorded);
        video.stageDirectory();
        if (withFile) {
            write(new File(video.getVideoFilePath()), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        VideoDAO.persistToDatabase(resolver(), video);
        return video;
    }

    static void setStatus(Video video, Video.VideoStatus status) {
        video.setVideoStatus(status);
        VideoDAO.updateVideo(resolver(), video);
    }

    static void comment(Video video, String text) {
        CommentDAO.saveCommentForVideo(resolver(), UBActivity.createCommentActivity(video,
                LoginUtils.getLoggedInPerson(), text), video);
    }

    static void write(File file, byte[] bytes) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the Videos screen ----

    static GridView grid(CentralActivity activity) {
        return (GridView) activity.findViewById(R.id.video_grid);
    }

    /** The grid's tiles, laid out tall enough for all of them. */
    static List<View> tiles(GridView grid) {
        int height = Math.max(grid.getHeight(), 4000);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getTop() + height);
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            tiles.add(grid.getChildAt(i));
        }
        return tiles;
    }

    /** The tile bound to the video, or null. */
    static View tile(GridView grid, Video video) {
        for (View tile : tiles(grid)) {
            if (video.getDatabaseId().equals(tile.getTag(R.string.video_tile_id))) {
                return tile;
            }
        }
        return null;
    }

    /** A finger drags from one point to another over the view (coordinates local to it). */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int step = 1; step <= 8; step++) {
            touch(view, MotionEvent.obtain(t, t + 30 * step, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * step / 8, y0 + (y1 - y0) * step / 8, 0));
        }
        touch(view, MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    /** Delivers the event as the window does: raw coordinates on the screen, x and y local. */
    private static void touch(View view, MotionEvent local) {
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        MotionEvent event = MotionEvent.obtain(local.getDownTime(), local.getEventTime(), local.getAction(),
                local.getX() + origin[0], local.getY() + origin[1], 0);
        event.offsetLocation(-origin[0], -origin[1]);
        view.dispatchTouchEvent(event);
        local.recycle();
        event.recycle();
    }

    /** A pull down over most of the view's height, as a user refreshes a list. */
    static void pullDown(ViewGroup ptrLayout) {
        float x = ptrLayout.getWidth() / 2f;
        drag(ptrLayout, x, 10, x, ptrLayout.getHeight() * 0.9f);
    }
}
