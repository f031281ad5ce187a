/*
 * Reads, writes and deletes videos through content providers, joining each video row with its
 * account mapping, its tag and, on the people join, its owner and tagged-athlete columns. Query
 * methods pick a join URI and a matching projection built by getVideoProjection. The cursor
 * helpers hand back a cursor already moved to its first row, or null when the result is empty, and
 * loadVideosFromCursor relies on that. getVideoFromCursor turns one joined row into a Video,
 * reading nested tag and people columns by the same alias prefixes the projections use. Writes run
 * inside a DBAdapter database transaction that is marked successful only after the video and its
 * mappings have all been stored.
 */
package com.quataza.app.daos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.quataza.app.contentproviders.VideoContentProvider;
import com.quataza.app.contentproviders.VideoPersonMapContentProvider;
import com.quataza.app.contentproviders.VideoTagMapContentProvider;
import com.quataza.app.database.DBAdapter;
import com.quataza.app.database.Schema;
import com.quataza.app.exceptions.PersistenceException;
import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoTag;
import com.quataza.app.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoDAO extends QuatazaDAO {

    protected static final String TAG = "VideoDAO";
    /**
     * Schema helpers shared by the projection builders; the aliases passed to them ("video_map",
     * "owner", "tagged_athlete", "tag") are the prefixes later read back by the cursor helpers and
     * by the account filter in findMyVideoByDBId.
     */
    private static final Schema.VideoTable videoTable = new Schema.VideoTable();
    private static final Schema.PersonTable personTable = new Schema.PersonTable();
    private static final Schema.VideoTagTable videoTagTable = new Schema.VideoTagTable();
    private static final Schema.VideoPersonMappingTable videoPersonMapTable = new Schema.VideoPersonMappingTable();

    public static Uri getContentURI() {
        return VideoContentProvider.CONTENT_URI;
    }

    /**
     * Shortcut for the people join with no filter, sort order or id.
     */
    public static Cursor getVideosCursor(ContentResolver resolver) {
        return getVideosCursor(resolver, false);
    }

    public static Cursor getVideosCursor(ContentResolver resolver, boolean isUnfetchedVideo) {
        return getVideosCursor(resolver, isUnfetchedVideo, null, null, null, null);
    }

    /**
     * Unfetched videos use the tag join with the tag-only projection; other videos use the people
     * join with the combined projection. A databaseId is appended to the URI to narrow the query
     * to one video. The cursor comes back already positioned on its first row, and an empty result
     * is closed and reported as null, so callers must read the current row before calling
     * moveToNext.
     */
    public static Cursor getVideosCursor(ContentResolver resolver,
                                         boolean isUnfetchedVideo,
                                         String selection,
                                         String[] selectionArgs,
                                         String sortOrder,
                                         Long databaseId
    ) {
        Uri contentUri;
        String[] projection;

        if(isUnfetchedVideo) {
            contentUri = VideoContentProvider.VIDEO_TAG_JOIN_CONTENT_URI;
            projection = createdTagProjection();
        }
        else {
            contentUri = VideoContentProvider.VIDEO_PEOPLE_JOIN_CONTENT_URI;
            projection = createdCombinedProjection();
        }

        if(databaseId != null) {
            contentUri = ContentUris.withAppendedId(contentUri, databaseId.longValue());
        }

        Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, sortOrder);

        // moveToNext both tests for rows and leaves the cursor on row 0.
        if(cursor != null && !cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Queries the people join, limited to rows whose video_map account column equals accountId. A
     * Video is built only when exactly one row matches; zero or several rows give null, as does a
     * null accountId. Without a videoDatabaseId the URI is not narrowed, so the single-row rule
     * then applies across all of that account's rows.
     */
    public static Video findMyVideoByDBId(ContentResolver resolver, Long videoDatabaseId, Long accountId) {
        if(accountId == null) {
            return null;
        }

        Uri contentUri = VideoContentProvider.VIDEO_PEOPLE_JOIN_CONTENT_URI;
        String[] projection = createdCombinedProjection();

        if(videoDatabaseId != null) {
            contentUri = ContentUris.withAppendedId(contentUri, videoDatabaseId.longValue());
        }

        String videoPersonMapAlias = "video_map";
        String selection = Schema.VideoPersonMappingTable
                .getAliasPrefixedColumn(
                        videoPersonMapAlias,
                        "video_account_id"
                ) + " = ?";
        String[] selectionArgs = { Long.toString(accountId) };

        Cursor cursor = resolver.query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                null
        );

        // getCount is checked after the move, so a video that joins to two rows fails the == 1
        // test and yields null.
        if(cursor != null && cursor.moveToNext() && cursor.getCount() == 1) {
            Video video = getVideoFromCursor(cursor, true, true, true);
            cursor.close();
            return video;
        }
        else {
            if(cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    public static Video findVideoByDBId(ContentResolver resolver,
                                        long videoDatabaseId,
                                        boolean isUnfetchedVideo,
                                        boolean explodeComments
    ) {
        Cursor cursor = getVideosCursor(
                resolver,
                isUnfetchedVideo,
                null,
                null,
                null,
                Long.valueOf(videoDatabaseId)
        );

        // A non-null cursor from getVideosCursor already sits on its first row, so the Video is
        // built from that row without another move; explodeComments adds a CommentDAO lookup.
        if(cursor != null && cursor.getCount() > 0) {
            // Unfetched videos are queried without the people columns.
            boolean getVideoWithPeople = !isUnfetchedVideo;
            Video video = getVideoFromCursor(cursor, getVideoWithPeople, true, explodeComments);
            cursor.close();
            return video;
        }
        else {
            return null;
        }
    }

    /**
     * Maps a global video id (the video_id column) to the local _id, reading only the first
     * matching row. Returns null when nothing matches or when the query yields no cursor.
     */
    public static Long findVideoByGId(ContentResolver resolver, String guId) {
        Uri contentUri = VideoContentProvider.CONTENT_URI;
        String[] projection = { "_id" };
        String selection = "video_id = ?";
        String[] selectionArgs = { "" };
        selectionArgs[0] = guId;

        Cursor cursor = resolver.query(contentUri, projection, selection, selectionArgs, null);
        if(cursor != null && cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex("_id");
            long databaseId = cursor.getLong(columnIndex);
            cursor.close();
            return databaseId;
        }
        if(cursor != null) {
            cursor.close();
        }

        return null;
    }

    /**
     * Builds a Video from each row without people, tag or comment data. The do-while reads the
     * current row before advancing, so the cursor must already be on its first row, as the cursors
     * from getVideosCursor are. The finally block closes the cursor even if building a Video
     * throws. A null cursor, which getVideosCursor returns for an empty result, gives an empty
     * list.
     */
    public static List<Video> loadVideosFromCursor(Cursor cursor) {
        List<Video> videos = new ArrayList<Video>();

        if(cursor == null) {
            return videos;
        }

        try {
            do {
                videos.add(getVideoFromCursor(
                        cursor,
                        false,
                        false,
                        false
                ));
            } while (cursor.moveToNext());
        }
        finally {
            cursor.close();
        }

        return videos;
    }

    public static List<Video> getAllVideos(ContentResolver resolver) {
        Cursor cursor = getVideosCursor(resolver);
        return loadVideosFromCursor(cursor);
    }

    /**
     * Returns null when no person is logged in; otherwise it returns the videos owned by that
     * person's database id.
     */
    public static Cursor getCursorForAllLoggedInVideos(ContentResolver resolver) {
        Long personDatabaseId = LoginUtils.getLoggedInPersonDBId();
        if(personDatabaseId == null) {
            return null;
        }

        return getOwnedVideosCursorForPerson(resolver, personDatabaseId);
    }

    /**
     * Queries the owner join with the person id appended to the URI. It uses the tag-only
     * projection, so its rows carry no owner or tagged-athlete columns. As with getVideosCursor,
     * the cursor comes back on its first row, or as null when empty.
     */
    public static Cursor getOwnedVideosCursorForPerson(ContentResolver resolver, long personDatabaseId) {
        Uri contentUri = ContentUris.withAppendedId(VideoContentProvider.OWNER_JOIN_CONTENT_URI, personDatabaseId);
        String[] projection = createdTagProjection();

        Cursor cursor = resolver.query(contentUri, projection, null, null, null);

        if(cursor != null && !cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Reads only the current row and never moves the cursor. The primary video columns and the
     * person mapping are always read. Tag and people columns are read only when asked for, so the
     * people flag must be false for cursors built with the tag-only projection. explodeComments
     * adds a separate CommentDAO query keyed by the video's database id.
     */
    public static Video getVideoFromCursor(Cursor cursor,
                                           boolean captureVideoPeopleInformation,
                                           boolean captureVideoTagInformaion,
                                           boolean explodeComments
    ) {
        Video video = new Video();
        video.buildPrimaryModelFromCursor(cursor);
        video.updateFromPersonMapping(cursor);

        if(captureVideoTagInformaion) {
            getVideoTagsFromCursor(cursor, video);
        }

        if(captureVideoPeopleInformation) {
            getVideoPeopleFromCursor(cursor, video);
        }

        if(explodeComments) {
            video.setComments(CommentDAO.getCommentsForVideo(video.getDatabaseId()));
        }

        return video;
    }

    /**
     * Reads columns under the "tag" prefix. A database id of zero or less means the join found no
     * tag, so the video's tag is set to null rather than to an empty model.
     */
    public static void getVideoTagsFromCursor(Cursor cursor, Video video) {
        VideoTag tag = new VideoTag();
        tag.buildFromCursor(cursor, "tag");

        if(tag.getDatabaseId() <= 0) {
            tag = null;
        }

        video.setVideoTag(tag);
    }

    /**
     * Applies the same rule to the "owner" and "tagged_athlete" prefixes: each Person whose
     * database id is zero or less is replaced by null before it is set.
     */
    public static void getVideoPeopleFromCursor(Cursor cursor, Video video) {
        Person owner = new Person();
        owner.buildFromCursor(cursor, "owner");

        if(owner.getDatabaseId() <= 0) {
            owner = null;
        }

        video.setVideoOwner(owner);

        Person taggedPerson = new Person();
        taggedPerson.buildFromCursor(cursor, "tagged_athlete");

        if(taggedPerson.getDatabaseId() <= 0) {
            taggedPerson = null;
        }

        video.setTaggedPerson(taggedPerson);
    }

    /**
     * Saves the video, then its tag data if a tag is set, then inserts the video-person mapping,
     * all in one transaction. Any PersistenceException is logged, the video's id is invalidated,
     * and the transaction is ended without being marked successful. The returned value is the
     * video's database id after that handling, so callers see the invalidated id on failure.
     */
    public static Long persistToDatabase(ContentResolver resolver, Video video) {
        try {
            DBAdapter.getInstance().db.beginTransaction();

            // Save the video object first.
            video.persistToDatabase(resolver);
            // A non-positive id after persistToDatabase is treated as a failed insert.
            if(video.getDatabaseId() > 0L) {
                // If a video tag is present, save the tagging data as well.
                VideoTag tag = video.getVideoTag();
                if(tag != null) {
                    saveTaggingDataForVideo(resolver, video, tag);
                }

                // Save the mapping from the video to its person.
                Uri videoMappingContentUri = VideoPersonMapContentProvider.CONTENT_URI;
                ContentValues videoPersonMapContentValues = video.getContentValuesForPersonMapping();
                Uri resultURI = resolver.insert(videoMappingContentUri, videoPersonMapContentValues);

                // An insert result whose last path segment is "-1" counts as a failure, the same
                // as a null URI.
                if(resultURI != null && !resultURI.getLastPathSegment().equals("-1")) {
                    // The transaction is marked successful only here, after every step has stored
                    // its row; notifyChange follows so observers of the mapping URI reload.
                    DBAdapter.getInstance().db.setTransactionSuccessful();

                    // Notify the world
                    resolver.notifyChange(videoMappingContentUri, null);
                }
                else {

                    throw new PersistenceException("Video-Person Map Failed!");
                }
            }
            else {
                throw new PersistenceException("Video Save Failed");
            }
        }
        catch(PersistenceException exception) {
            Log.e(TAG, "Save Failed: " + exception.getMessage());
            video.invalidateDatabaseId();
        }
        finally {
            // Runs on every path, including the exceptions thrown above, so the transaction begun
            // at the top is always ended.
            DBAdapter.getInstance().db.endTransaction();
        }

        return video.getDatabaseId();
    }

    /**
     * When a stored tag with the same names exists, its last-used time is bumped and it is swapped
     * into the video before the tag mapping values are read from the video. Otherwise the given
     * tag is stored as a new tag. A video-tag map row is then inserted. Because findVideoTag
     * ignores a null sub tag, a tag without one reuses any stored tag with the same name. Each
     * failure throws PersistenceException, which leaves the caller's transaction unmarked.
     */
    private static void saveTaggingDataForVideo(ContentResolver resolver, Video video, VideoTag tag) throws PersistenceException {
        if(tag == null) {
            return;
        }

        // Try to find a tag with the same name
        VideoTag existingTag = VideoTagDAO.findVideoTag(resolver, tag.getTag(), tag.getSubTag());

        // If it exists, then update the time it was last used and save the tag mapping
        if(existingTag != null) {
            existingTag.setLastUsed(System.currentTimeMillis());
            existingTag.updateInDatabase(resolver);
            video.setVideoTag(existingTag);
        }
        else {
            tag.setLastUsed(System.currentTimeMillis());
            tag.persistToDatabase(resolver);

            if(tag.getDatabaseId() <= 0) {
                throw new PersistenceException("VideoTag Save Failed!!");
            }

            Log.d(TAG, "VideoTag Saved!!");
        }

        Uri videoTagContentUri = VideoTagMapContentProvider.CONTENT_URI;
        ContentValues videoTagMapContentValues = video.getContentValuesForTagMapping();
        Uri resultURI = resolver.insert(videoTagContentUri, videoTagMapContentValues);

        if(resultURI != null && !resultURI.getLastPathSegment().equals("-1")) {
            resolver.notifyChange(videoTagContentUri, null);
        }
        else {
            throw new PersistenceException("Video-Tag Map Save Failed!!");
        }
    }

    /**
     * Removes the given account's mapping to a video.
     *
     * The video itself and its tag mapping are deleted as well if fewer than
     * two accounts were mapped to it.
     */
    public static boolean deleteVideoById(ContentResolver resolver, long videoId, Long accountId) {

        /**
         * Retrieve the account mapping for that video.
         */
        Cursor accountsMapForVideo = getVideosMapCursorForAccount(resolver, videoId);

        /**
         * Delete the account mapping to anonymize the video.
         */
        deleteVideoPersonMapByVideoId(resolver, videoId, accountId);

        // The count is taken before the delete above, so a count of 1 means this account held the
        // only mapping. With two mappings the count is 2 and the video row stays for the other
        // account. A null cursor, meaning no mappings, also counts as last.
        boolean isLastMapping = accountsMapForVideo == null || accountsMapForVideo.getCount() < 2;
        if(accountsMapForVideo != null) {
            accountsMapForVideo.close();
        }

        /**
         * Delete the video if there is only one account attached to it.
         */
        if(isLastMapping) {

            // Delete the tag mapping for this video.
            VideoTagDAO.deleteVideoTagMapByVideoId(resolver, videoId);

            Uri videoContentUri = getContentURI();
            deleteFromDatabase(videoContentUri, resolver, videoId);
        }

        // Returns true whatever the deletes did.
        return true;
    }

    /**
     * Retrieve the account mapping for that video.
     */
    public static Cursor getVideosMapCursorForAccount(ContentResolver resolver, long videoId) {
        Uri mapContentURI = VideoPersonMapContentProvider.CONTENT_URI;
        String tableIdColumn = "_id";
        // Filters on video_id alone, so the cursor holds the mapping _id of every account for that
        // video. It comes back on its first row, or as null when none exist.
        String where = "video_id = ?";
        String[] selectionArgs = { Long.toString(videoId) };

        Cursor cursor = resolver.query(mapContentURI, new String[] { tableIdColumn }, where, selectionArgs, null);
        if(cursor != null && !cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Deletes the mapping row for this video and account pair, then notifies the mapping URI
     * whatever the row count.
     */
    private static void deleteVideoPersonMapByVideoId(ContentResolver resolver, long videoId, long accountId) {
        Uri contentUri = VideoPersonMapContentProvider.CONTENT_URI;
        String selection = "video_id = ? and video_account_id = ?";
        String[] selectionArgs = { Long.toString(videoId), Long.toString(accountId) };
        int rowsDeleted = resolver.delete(contentUri, selection, selectionArgs);
        if(rowsDeleted == 1) {
            Log.d(TAG, "Mapping Deleted: " + rowsDeleted);
        }
        else {
            Log.e(TAG, "More mappings deleted");
        }

        resolver.notifyChange(contentUri, null);
    }

    /**
     * Updates the video row by its database id, then updates or creates its person mapping, then
     * reconciles its tag, all in one transaction. Returns the same Video on success, or null when
     * a PersistenceException ends the transaction without marking it successful.
     */
    public static Video updateVideo(ContentResolver resolver, Video video) {
        boolean saveVideo = true;

        try {
            DBAdapter.getInstance().db.beginTransaction();

            Uri contentUri = getContentURI();
            long uniqueIdentifier = video.getDatabaseId();

            updateInDatabase(contentUri, resolver, uniqueIdentifier, video.contentValues());

            contentUri = createOrUpdatePersonMapWhileUpdatingVideos(resolver, video);

            updateVideoTags(resolver, video);

            DBAdapter.getInstance().db.setTransactionSuccessful();

            // contentUri now holds the mapping URI returned above, so observers of the mapping
            // provider are notified, not those of the video provider.
            resolver.notifyChange(contentUri, null);
        }
        catch(PersistenceException exception) {
            Log.e(TAG, "Save Failed: " + exception.getMessage());
            saveVideo = false;
        }
        finally {
            DBAdapter.getInstance().db.endTransaction();
        }

        return saveVideo ? video : null;
    }

    /**
     * Acts only when the video carries a tag, and looks up the stored tag by the same names. When
     * none exists, or its id differs from the video's tag id, the video's tag mappings are
     * deleted. The tag is then saved and mapped again through saveTaggingDataForVideo. A video
     * without a tag keeps whatever tag mapping it had.
     */
    private static void updateVideoTags(ContentResolver resolver,
                                        Video video
    ) throws PersistenceException {
        VideoTag currentVideoTag = video.getVideoTag();

        if(currentVideoTag != null) {
            VideoTag oldVideoTag = VideoTagDAO.findVideoTag(resolver, currentVideoTag.getTag(), currentVideoTag.getSubTag());

            if(oldVideoTag == null || !oldVideoTag.getDatabaseId().equals(currentVideoTag.getDatabaseId())) {
                VideoTagDAO.deleteVideoTagMapByVideoId(resolver, video.getDatabaseId());
                saveTaggingDataForVideo(resolver, video, currentVideoTag);
            }
        }
    }

    /**
     * Updates the mapping row that matches this video and account. When the update touches
     * anything other than exactly one row, a new mapping is inserted with the same values. Returns
     * the mapping URI for the caller's notifyChange.
     */
    private static Uri createOrUpdatePersonMapWhileUpdatingVideos(ContentResolver resolver, Video video) throws PersistenceException {
        Uri videoMappingContentUri = VideoPersonMapContentProvider.CONTENT_URI;
        String where = "video_id = ? and video_account_id = ?";
        String[] selectionArgs = { Long.toString(video.getDatabaseId()), Long.toString(video.getVideoAccountId()) };
        int rowsUpdated = resolver.update(videoMappingContentUri, video.getContentValuesForPersonMapping(), where, selectionArgs);
        if(rowsUpdated == 1) {
            Log.d(TAG, "Video Mapping Updated");
        }
        else {
            Uri resultURI = resolver.insert(videoMappingContentUri, video.getContentValuesForPersonMapping());

            if(resultURI != null && !resultURI.getLastPathSegment().equals("-1")) {
                Log.d(TAG, "Video Map Created!!");
            }
            else {

                throw new PersistenceException("Video-Person Map Failed!");
            }
        }

        return videoMappingContentUri;
    }

    /**
     * People-join projection: video, mapping, owner, tagged-athlete and tag columns, in that
     * order.
     */
    public static String[] createdCombinedProjection() {
        String[] videoProjection = videoTable.getQualifiedTableColumns();
        String[] videoMapProjection = videoPersonMapTable.getQualifiedColumns("video_map");
        String[] ownerProjection = personTable.getQualifiedColumns("owner");
        String[] taggedAthleteProjection = personTable.getQualifiedColumns("tagged_athlete");
        String[] videoTagMapProjection = videoTagTable.getQualifiedColumns("tag");

        return getVideoProjection(videoProjection, videoMapProjection, ownerProjection, taggedAthleteProjection, videoTagMapProjection);
    }

    /**
     * Same layout with empty owner and tagged-athlete parts, for queries whose rows have no people
     * columns.
     */
    private static String[] createdTagProjection() {
        String[] videoProjection = videoTable.getQualifiedTableColumns();
        String[] videoMapProjection = videoPersonMapTable.getQualifiedColumns("video_map");
        String[] ownerProjection = {};
        String[] taggedAthleteProjection = {};
        String[] videoTagMapProjection = videoTagTable.getQualifiedColumns("tag");

        return getVideoProjection(videoProjection, videoMapProjection, ownerProjection, taggedAthleteProjection, videoTagMapProjection);
    }

    /**
     * Concatenates the five arrays into one, in argument order. For example, lengths 10, 3, 0, 0
     * and 4 give 17 entries, and the tag columns start at index 13; empty arrays add nothing.
     */
    private static String[] getVideoProjection(String[] videoColumns,
                                               String[] videoMapProjection,
                                               String[] ownerColumns,
                                               String[] taggedAthleteColumns,
                                               String[] tagColumns
    ) {
        int videoProjectionLength = videoColumns.length;
        int videoMapProjectionLength = videoMapProjection.length;
        int ownerProjectionLength = ownerColumns.length;
        int taggedAthleteProjectionLength = taggedAthleteColumns.length;
        int tagProjectionLength = tagColumns.length;

        int index = 0;
        int totalProjectionLength = videoProjectionLength + videoMapProjectionLength + ownerProjectionLength + taggedAthleteProjectionLength + tagProjectionLength;
        String[] combinedProjection = new String[totalProjectionLength];
        System.arraycopy(videoColumns, 0, combinedProjection, index, videoProjectionLength);
        index += videoProjectionLength;
        System.arraycopy(videoMapProjection, 0, combinedProjection, index, videoMapProjectionLength);
        index += videoMapProjectionLength;
        System.arraycopy(ownerColumns, 0, combinedProjection, index, ownerProjectionLength);
        index += ownerProjectionLength;
        System.arraycopy(taggedAthleteColumns, 0, combinedProjection, index, taggedAthleteProjectionLength);
        index += taggedAthleteProjectionLength;
        System.arraycopy(tagColumns, 0, combinedProjection, index, tagProjectionLength);

        return combinedProjection;
    }
}
