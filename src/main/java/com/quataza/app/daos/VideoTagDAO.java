/*
 * Queries and deletes video tags, and the mappings between videos and tags, through content
 * providers. findVideoTag matches stored tags by name so they can be reused. The list methods read
 * tag columns from active joins filtered to the logged-in account. Each method builds VideoTag
 * models row by row from a cursor, which it closes before returning.
 */
package com.quataza.app.daos;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.quataza.app.contentproviders.VideoTagContentProvider;
import com.quataza.app.contentproviders.VideoTagMapContentProvider;
import com.quataza.app.models.Person;
import com.quataza.app.models.VideoTag;
import com.quataza.app.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoTagDAO extends QuatazaDAO {

    /**
     * Returns the video-tag mapping URI, not the tag table URI, so deleteVideoTagMapByVideoId and
     * its notification both act on mappings.
     */
    public static Uri getContentURI() {
        return VideoTagMapContentProvider.CONTENT_URI;
    }

    /**
     * Deletes every mapping row for the video, whichever tags they point to, and notifies mapping
     * observers even when nothing was deleted.
     */
    public static void deleteVideoTagMapByVideoId(ContentResolver resolver, long videoId) {
        Uri contentUri = getContentURI();

        String where = "video_id = ?";
        String selectionArgs[] = { "" };
        selectionArgs[0] = Long.toString(videoId);

        int rowsDeleted = resolver.delete(contentUri, where, selectionArgs);
        if(rowsDeleted > 0) {
            Log.d(TAG, "Video-Tag Mapping Deleted: " + rowsDeleted);
        }

        resolver.notifyChange(getContentURI(), null);
    }

    /**
     * Returns the first stored tag matching the names, or null. Values go into the where clause
     * through sqlEscapeString, since no selection args are passed. A null subTag leaves
     * sub_tag_name unconstrained, so any sub tag matches; a null tag matches no stored tag.
     */
    public static VideoTag findVideoTag(ContentResolver resolver, String tag, String subTag) {
        if(tag == null) {
            return null;
        }

        Uri contentUri = VideoTagContentProvider.CONTENT_URI;
        StringBuilder where = new StringBuilder();

        where.append("tag_name = " + DatabaseUtils.sqlEscapeString(tag));
        if(subTag != null) {
            where.append(" AND sub_tag_name = " + DatabaseUtils.sqlEscapeString(subTag));
        }

        Cursor cursor = resolver.query(contentUri, null, where.toString(), null, null);
        VideoTag tagModel = null;
        // Only the first matching row is read; other stored tags with the same names are ignored.
        if(cursor != null && cursor.moveToNext()) {
            tagModel = new VideoTag();
            tagModel.buildPrimaryModelFromCursor(cursor);
        }
        if(cursor != null) {
            cursor.close();
        }

        return tagModel;
    }

    /**
     * Returns tags from the person tag join for the logged-in account's mappings, most recently
     * used first. The account id is concatenated into the where clause, and the projection limits
     * rows to tag columns. A null cursor gives an empty list.
     */
    public static List<VideoTag> getAllVideoTagsByLastUsed(ContentResolver resolver) {
        List<VideoTag> tags = new ArrayList<VideoTag>();

        Uri contentUri = VideoTagContentProvider.PERSON_VIDEO_TAG_ACTIVE_JOIN_URI;
        String sortOrder = "tag_last_used DESC";
        String[] projection = { "video_tags.*" };
        String where = "videos_person_map.video_account_id = " + LoginUtils.getLoggedInPersonDBId();

        Cursor cursor = resolver.query(contentUri, projection, where, null, sortOrder);

        if (cursor == null) {
            return tags;
        }

        while (cursor.moveToNext()) {
            VideoTag tag = new VideoTag();
            tag.buildPrimaryModelFromCursor(cursor);
            tags.add(tag);
        }

        cursor.close();

        return tags;
    }

    /**
     * Applies the same account filter on the video-tag active join, sorted by tag name.
     */
    public static List<VideoTag> getActiveVideoTagsByName(ContentResolver resolver) {
        List<VideoTag> tags = new ArrayList<VideoTag>();


        Uri contentUri = VideoTagContentProvider.VIDEO_TAG_ACTIVE_JOIN_URI;
        String[] projection = { "video_tags.*" };
        String where = "videos_person_map.video_account_id = " + LoginUtils.getLoggedInPersonDBId();
        String sortOrder = "tag_name";

        Cursor cursor = resolver.query(contentUri, projection, where, null, sortOrder);

        if (cursor == null) {
            return tags;
        }

        while (cursor.moveToNext()) {
            VideoTag tag = new VideoTag();
            tag.buildPrimaryModelFromCursor(cursor);
            tags.add(tag);
        }

        cursor.close();

        return tags;
    }

    /**
     * Narrows the person join further to the given person's g_id, escaped with sqlEscapeString,
     * and sorts by sub tag name. associatedPerson must be non-null, since its id is read directly.
     */
    public static List<VideoTag> getActiveVideoTagsForPersonByName(ContentResolver resolver, Person associatedPerson) {
        List<VideoTag> tags = new ArrayList<VideoTag>();

        Uri contentUri = VideoTagContentProvider.PERSON_VIDEO_TAG_ACTIVE_JOIN_URI;
        String[] projection = { "video_tags.*" };
        String where = "people.g_id = " + DatabaseUtils.sqlEscapeString(associatedPerson.getGuId()) + " AND " +
                "videos_person_map.video_account_id = " + LoginUtils.getLoggedInPersonDBId();
        String sortOrder = "sub_tag_name";

        Cursor cursor = resolver.query(contentUri, projection, where, null, sortOrder);

        if (cursor == null) {
            return tags;
        }

        while (cursor.moveToNext()) {
            VideoTag tag = new VideoTag();
            tag.buildPrimaryModelFromCursor(cursor);
            tags.add(tag);
        }

        cursor.close();

        return tags;
    }

}
