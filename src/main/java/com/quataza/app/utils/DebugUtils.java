/*
 * Wipes the app's local data in three stages. First each video and its files go through VideoDAO.
 * Then every row goes under the video, tag, tag-map, person-map, activity and activity-map
 * providers. Last, per-person preference entries are removed. Each provider is cleared by querying
 * all rows and deleting them one at a time by the id in the first column, counting deletions for
 * the log. Person ids come from the loggedInPeopleSet that LoginUtils keeps; that set and the
 * login keys are left in place.
 */
package com.quataza.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.quataza.app.contentproviders.ActivityContentProvider;
import com.quataza.app.contentproviders.ActivityParentMapContentProvider;
import com.quataza.app.contentproviders.VideoContentProvider;
import com.quataza.app.contentproviders.VideoPersonMapContentProvider;
import com.quataza.app.contentproviders.VideoTagContentProvider;
import com.quataza.app.contentproviders.VideoTagMapContentProvider;
import com.quataza.app.daos.QuatazaDAO;
import com.quataza.app.daos.VideoDAO;
import com.quataza.app.models.Video;

import java.util.HashSet;
import java.util.Set;

public class DebugUtils {

  protected static final String TAG = DebugUtils.class.getSimpleName();

  /**
   * Wipes all local content (see deleteAllContent) off the main thread.
   */
  public static void deleteAllContentInBackground(final Context context) {
    // Runs on AsyncTask's default serial executor and gives no completion signal, so callers can't
    // tell when the wipe has finished.
    new AsyncTask<Void, Long, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        deleteAllContent(context);
        return null;
      }
    }.execute();
  }

  static void deleteAllContent(Context context) {
    int counter = 0;
    ContentResolver cr = context.getContentResolver();

    // Delete videos and their files first
    for (Video nextVideo : VideoDAO.getAllVideos(context.getContentResolver())) {
      counter++;
      nextVideo.deleteVideoFiles();
      // Deletions are attributed to the logged-in person's database id, which is 0 when no person
      // is saved.
      VideoDAO.deleteVideoById(context.getContentResolver(), nextVideo.getDatabaseId(),
                               LoginUtils.getLoggedInPersonDBId());
    }
    Log.d(TAG, counter + " videos + files deleted");

    // The provider pass then deletes whatever video rows still remain after the DAO loop.
    counter = deleteAllContent(VideoContentProvider.CONTENT_URI, cr);
    Log.d(TAG, counter + " videos deleted");

    counter = deleteAllContent(VideoTagContentProvider.CONTENT_URI, cr);
    Log.d(TAG, counter + " tags deleted");

    counter = deleteAllContent(VideoTagMapContentProvider.CONTENT_URI, cr);
    Log.d(TAG, counter + " video tag maps deleted");

    counter = deleteAllContent(VideoPersonMapContentProvider.CONTENT_URI, cr);
    Log.d(TAG, counter + " video person maps deleted");

    counter = deleteAllContent(ActivityContentProvider.CONTENT_URI, cr);
    Log.d(TAG, counter + " activities deleted");

    counter = deleteAllContent(ActivityParentMapContentProvider.CONTENT_URI, cr);
    Log.d(TAG, counter + " activity maps deleted");

    // Perform SharedPreference cleanup
    // 1. Delete the video sync key from prefs for each person
    // 2. Clear each person's contact filter prefs
    SharedPreferences prefs = context.getSharedPreferences("QuatazaPreferences", Context.MODE_PRIVATE);
    Set<String> personIdSet = prefs.getStringSet("loggedInPeopleSet", null);
    // A missing set is treated as empty, so no per-person cleanup happens.
    if (personIdSet == null) {
      personIdSet = new HashSet<>();
    }

    SharedPreferences.Editor editor = prefs.edit();
    for (String personId : personIdSet) {
      editor.remove(personId + "_video_sync_key");

      // Delete each person's contact filter prefs
      SharedPreferences filterPrefs = context.getSharedPreferences(personId +
                                                                   "_QuatazaPrefShareContacts", Context.MODE_PRIVATE);
      // Each person's contact-filter file is cleared whole, and apply writes it asynchronously.
      filterPrefs.edit().clear().apply();
    }
    editor.apply();
  }

  private static int deleteAllContent(Uri uri, ContentResolver cr) {
    Cursor c = cr.query(uri, null, null, null, null);
    // A null cursor or one with zero rows reports 0 deletions.
    if (c != null && c.getCount() > 0) {
      return deleteAllCursorData(uri, cr, c);
    }
    return 0;
  }

  private static int deleteAllCursorData(Uri uri, ContentResolver cr, Cursor c) {
    int counter = 0;
    // The caller guarantees at least one row, so moveToFirst lands on a row and the do-while
    // deletes it before advancing.
    c.moveToFirst();
    try {
      do {
        QuatazaDAO.deleteFromDatabase(uri, cr, c.getLong(0));
        counter++;
      } while (c.moveToNext());
    } finally {
      // The cursor is closed even if a delete throws, and the running count is then lost with the
      // exception.
      c.close();
    }
    return counter;
  }


}
