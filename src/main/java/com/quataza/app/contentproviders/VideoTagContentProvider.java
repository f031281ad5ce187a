/*
 * Serves video tag rows, either plain or joined through tag mappings, videos and person mappings,
 * under the video_tags path. Beside the base table codes, the matcher adds four join codes.
 * extendedQuery maps each join code to one of two builders and to a GROUP BY column that collapses
 * the duplicate rows the joins produce. Both builders chain INNER JOINs onto the video_tags table
 * name, so only tags reachable through every joined table appear. No projection map is set, so
 * requested columns go into the SQL as written.
 */
package com.quataza.app.contentproviders;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quataza.app.database.Schema;

public class VideoTagContentProvider extends AppContentProvider {

    //Only create one of each table mapping.
    private static final Schema.VideoTable videoTable = new Schema.VideoTable();
    private static final Schema.VideoTagMappingTable videoTagMappingTable = new Schema.VideoTagMappingTable();
    private static final Schema.VideoTagTable videoTagTable = new Schema.VideoTagTable();
    private static final Schema.PersonTable personTable = new Schema.PersonTable();
    private static final Schema.VideoPersonMappingTable videoPersonMappingTable = new Schema.VideoPersonMappingTable();

    // used for the UriMatcher
    private static final int TAGS = 1;
    private static final int TAGS_ID = 2;

    /**
     * None of the join codes takes an id segment, so narrowing to one video or person is left to
     * the caller's selection and selectionArgs.
     */
    private static final int ACTIVE_TAGSET = 44;
    private static final int PERSON_VIDEO_TAGSET = 45;
    private static final int PERSON_TAGSET = 46;
    private static final int TAGS_LAST_USED = 47;

    private static final String BASE_PATH = "video_tags";
    private static final String AUTHORITY = "com.quataza.app.production.videotagcontentprovider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public static final Uri VIDEO_TAG_ACTIVE_JOIN_URI = Uri.withAppendedPath(CONTENT_URI, "video_tag_active_join");
    public static final Uri PERSON_VIDEO_TAG_ACTIVE_JOIN_URI = Uri.withAppendedPath(CONTENT_URI, "person_video_tag_active_join");
    public static final Uri PERSON_TAG_ACTIVE_JOIN_URI = Uri.withAppendedPath(CONTENT_URI, "person_tag_active_join");
    public static final Uri TAGS_LAST_USED_JOIN_URI = Uri.withAppendedPath(CONTENT_URI, "tags_last_used_join");


    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, TAGS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", TAGS_ID);

        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/video_tag_active_join/", ACTIVE_TAGSET);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/person_video_tag_active_join/", PERSON_VIDEO_TAGSET);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/person_tag_active_join/", PERSON_TAGSET);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/tags_last_used_join/", TAGS_LAST_USED);
    }

    @Override
    protected String getBasePath() {
        return BASE_PATH;
    }

    @Override
    protected String getTableName(){
        return "video_tags";
    }

    @Override
    protected String[] getAllColumns(){
        return Schema.VideoTagTable.ALL_COLUMNS;
    }

    @Override
    protected String getIdColumn(){
        return "_id";
    }

    @Override
    protected UriMatcher getURIMatcher() {
        return sURIMatcher;
    }

    @Override
    public Cursor extendedQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                String sortOrder, int uriType) {
        SQLiteQueryBuilder queryBuilder;
        String groupBy; //Group by to remove any dups.

        //TODO - Figure out a way to properly add joins to the switch statement without overriding query and duplicationg code.
        switch (uriType){
            // Gives one row per tag that is used on at least one video that has a person mapping.
            case ACTIVE_TAGSET:
                queryBuilder = getActiveTagQueryBuilder();
                groupBy = "video_tags._id";
                break;
            case PERSON_VIDEO_TAGSET:
                queryBuilder = getPersonTagQueryBuilder();
                // Same grouping over the people join: one row per tag found on any mapped video
                // whose athlete exists in people.
                groupBy = "video_tags._id";
                break;
            case PERSON_TAGSET:
                queryBuilder = getPersonTagQueryBuilder();
                // Grouping by the athlete instead gives one row per person who has at least one
                // tagged video.
                groupBy = "people._id";
                break;
            case TAGS_LAST_USED:
                queryBuilder = getActiveTagQueryBuilder();
                // Grouping by name returns tags that share a tag_name as a single row, even when
                // their _id values differ.
                groupBy = "video_tags.tag_name";
                break;
            default:
                // TAGS and TAGS_ID also end here if passed in, since this switch covers only the
                // join codes.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if(queryBuilder == null){
            return null;
        }
        SQLiteDatabase db = dbAdapter.db;
        // Every table in these joins has an _id column, so a projection, selection or sort naming
        // _id must qualify it, as in video_tags._id.
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, groupBy, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }



    /*
     * Queries for video tags
     */

    private SQLiteQueryBuilder getActiveTagQueryBuilder(){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        StringBuilder baseQuery = new StringBuilder();

        //Join videoTags with associated videos & return distinct results
        baseQuery = baseQuery.append(getTableName());
        // The joins link each tag to its mappings, then to the mapped video, then to that video's
        // person mappings. A tag on two videos with one mapping each produces two rows before
        // grouping.
        baseQuery = getJoinForActiveTags(baseQuery);
        queryBuilder.setTables(baseQuery.toString());
        return queryBuilder;
    }

    /**
     * INNER JOIN drops a tag with no mapping, a mapping whose video is absent, and a video with no
     * person mapping.
     */
    private StringBuilder getJoinForActiveTags(StringBuilder queryBuilder){
        queryBuilder.append(" INNER JOIN ");
        queryBuilder.append("video_tags_map");
        queryBuilder.append(" ON (");
        queryBuilder.append(videoTagTable.getQualifiedColumn("_id"));
        queryBuilder.append(" = ");
        queryBuilder.append(videoTagMappingTable.getQualifiedColumn("video_tag_id"));
        queryBuilder.append(")");

        queryBuilder.append(" INNER JOIN ");
        queryBuilder.append("videos");
        queryBuilder.append(" ON (");
        queryBuilder.append(videoTable.getQualifiedColumn("_id"));
        queryBuilder.append(" = ");
        queryBuilder.append(videoTagMappingTable.getQualifiedColumn("video_id"));
        queryBuilder.append(")");

        //Join with VideoPersonMapping
        queryBuilder.append(" INNER JOIN ");
        queryBuilder.append("videos_person_map");
        queryBuilder.append(" ON (");
        // The person mapping is matched on the tag map's video_id, which the join above has
        // already made equal to the video's _id.
        queryBuilder.append(videoPersonMappingTable.getQualifiedColumn("video_id"));
        queryBuilder.append(" = ");
        queryBuilder.append(videoTagMappingTable.getQualifiedColumn("video_id"));
        queryBuilder.append(")");

        return queryBuilder;
    }

    //Personal video tags
    private SQLiteQueryBuilder getPersonTagQueryBuilder(){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        StringBuilder baseQuery = new StringBuilder();

        //Join videoTags => tag mappings => video person mappings => people
        baseQuery = baseQuery.append(getTableName());
        // Unlike the active builder, this skips the videos table and ends at people, so a mapping
        // whose athlete id has no people row drops out.
        baseQuery = getJoinForPersonTags(baseQuery);
        queryBuilder.setTables(baseQuery.toString());
        return queryBuilder;
    }

    //Tags associated to a person's atlethetes videos
    private StringBuilder getJoinForPersonTags(StringBuilder queryBuilder){
        queryBuilder.append(" INNER JOIN ");
        queryBuilder.append("video_tags_map");
        queryBuilder.append(" ON (");
        queryBuilder.append(videoTagTable.getQualifiedColumn("_id"));
        queryBuilder.append(" = ");
        queryBuilder.append(videoTagMappingTable.getQualifiedColumn("video_tag_id"));
        queryBuilder.append(")");

        queryBuilder.append(" INNER JOIN ");
        queryBuilder.append("videos_person_map");
        queryBuilder.append(" ON (");
        queryBuilder.append(videoPersonMappingTable.getQualifiedColumn("video_id"));
        queryBuilder.append(" = ");
        queryBuilder.append(videoTagMappingTable.getQualifiedColumn("video_id"));
        queryBuilder.append(")");

        //Join with the athlete of each video.
        queryBuilder.append(" INNER JOIN ");
        queryBuilder.append("people");
        queryBuilder.append(" ON (");
        // Only the athlete id of each mapping is joined here, and the owner id is not used.
        queryBuilder.append(personTable.getQualifiedColumn("_id"));
        queryBuilder.append(" = ");
        queryBuilder.append(videoPersonMappingTable.getQualifiedColumn("video_athlete_id"));
        queryBuilder.append(")");

        return queryBuilder;
    }

}
