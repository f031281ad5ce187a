/*
 * Serves video rows joined with their person mappings, their owner and tagged athlete people, and
 * their tags, through content URIs under the videos path. The static UriMatcher gives each join
 * path an int code. extendedQuery switches on that code, picks one of two SQLiteQueryBuilder
 * factories, and, where the path ends in a number, adds an id filter taken from the last path
 * segment. The factories chain the private join helpers onto the videos table name in a fixed
 * order and attach a column map from buildColumnMap, which is cached in static fields shared by
 * all instances. The overridden getters hand the table name, id column, column list and matcher to
 * the base class.
 */
package com.quataza.app.contentproviders;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quataza.app.database.Schema;

import java.util.Arrays;
import java.util.HashMap;

public class VideoContentProvider extends AppContentProvider {

    //Only create one of each table mapping.
    private static final Schema.VideoTable videoTable = new Schema.VideoTable();
    private static final Schema.PersonTable personTable = new Schema.PersonTable();
    private static final Schema.VideoPersonMappingTable videoPersonMapTable = new Schema.VideoPersonMappingTable();
    private static final Schema.VideoTagTable videoTagTable = new Schema.VideoTagTable();
    private static final Schema.VideoTagMappingTable videoTagMapTable = new Schema.VideoTagMappingTable();
    /**
     * The column maps of the people join and of the tag join. Each is filled once, on first use,
     * from buildColumnMap and reused afterwards.
     */
    private static HashMap<String, String> mColumnMap;
    private static HashMap<String, String> mTagColumnMap;

    // used for the UriMatcher
    private static final int VIDEO = 1;
    private static final int VIDEO_ID = 2;

    //CP paths
    private static final int VIDEO_TAG_JOIN = 11;
    private static final int VIDEO_TAG_JOIN_ID = 12;
    private static final int VIDEO_PEOPLE_JOIN = 21;
    private static final int VIDEO_PEOPLE_JOIN_ID = 22;
    /**
     * The owner and athlete codes are registered only with a trailing number, so their paths
     * without an id match nothing.
     */
    private static final int OWNER_VIDEO_JOIN = 31;
    private static final int ATHLETE_VIDEO_JOIN = 32;

    private static final String BASE_PATH = "videos";
    private static final String AUTHORITY = "com.quataza.app.production.videocontentprovider";

    //Content URIs to directly query for entities associated with videos.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    /**
     * Each join URI is CONTENT_URI plus one extra segment. Appending a numeric id selects the _ID
     * variant, as in videos/video_people_join/7.
     */
    public static final Uri VIDEO_TAG_JOIN_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "video_tag_join");
    public static final Uri VIDEO_PEOPLE_JOIN_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "video_people_join");
    public static final Uri OWNER_JOIN_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "owner_video_join");
    public static final Uri ATHLETE_JOIN_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "athlete_video_join");

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static{
        //Base video queries:
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, VIDEO);
        // A '#' segment matches digits only, so every last path segment that extendedQuery later
        // pastes into a WHERE clause is numeric.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", VIDEO_ID);

        //Join video with tags:
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/video_tag_join", VIDEO_TAG_JOIN);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/video_tag_join/#", VIDEO_TAG_JOIN_ID);

        //Join video with people accounts:
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/video_people_join", VIDEO_PEOPLE_JOIN);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/video_people_join/#", VIDEO_PEOPLE_JOIN_ID);

        //Get all videos with a given owner:
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/owner_video_join/#", OWNER_VIDEO_JOIN);

        //Get all videos associated with an athlete:
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/athlete_video_join/#", ATHLETE_VIDEO_JOIN);
    }

    @Override
    protected String getBasePath() {
        return BASE_PATH;
    }

    @Override
    protected String getTableName(){
        return "videos";
    }

    @Override
    protected String[] getAllColumns(){
        return Schema.VideoTable.ALL_COLUMNS;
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
        // Both account queries filter on this column of the video_map alias, which is the alias
        // getDefaultJoinForVideoAccount gives the mapping table.
        String videoAccountMapIdColumn = Schema.VideoPersonMappingTable.getAliasPrefixedColumn("video_map", "video_account_id");

        //TODO - Figure out a way to properly add joins to the switch statement without overriding query and duplicationg code.
        switch (uriType){
            /*
             * EXTENDED QUERIES
             */

            /*
             * Video-Tag Join Queries
             */
            case VIDEO_TAG_JOIN:
                queryBuilder = getTagMapVideoQueryBuilder();
                break;
            case VIDEO_TAG_JOIN_ID:
                queryBuilder = getTagMapVideoQueryBuilder();
                // For .../video_tag_join/7 this appends the video table's qualified _id = 7, which
                // keeps only the rows of video 7, one for each tag it carries.
                queryBuilder.appendWhere(videoTable.getQualifiedColumn(getIdColumn()) + "=" + uri.getLastPathSegment());
                break;

            /*
             * Video-People Join Queries
             */
            case VIDEO_PEOPLE_JOIN:
                queryBuilder = getVideoQueryBuilder();
                break;
            case VIDEO_PEOPLE_JOIN_ID:
                queryBuilder = getVideoQueryBuilder();
                queryBuilder.appendWhere(videoTable.getQualifiedColumn(getIdColumn()) + "=" + uri.getLastPathSegment());
                break;

            /*
             * Get videos associated with a given account id.
             */
            case OWNER_VIDEO_JOIN:
                queryBuilder = getVideoQueryBuilder();
                // The owner and athlete URIs both apply this same filter, so
                // .../owner_video_join/5 and .../athlete_video_join/5 return the same rows: the
                // videos whose mapping row has video_account_id 5.
                queryBuilder.appendWhere(videoAccountMapIdColumn + "=" + uri.getLastPathSegment());
                break;
            case ATHLETE_VIDEO_JOIN:
                queryBuilder = getVideoQueryBuilder();
                queryBuilder.appendWhere(videoAccountMapIdColumn + "=" + uri.getLastPathSegment());
                break;
            default:
                // The plain VIDEO and VIDEO_ID codes are registered but have no case in this
                // switch, so they also end here if passed in.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if(queryBuilder == null){
            return null;
        }
        SQLiteDatabase db = dbAdapter.db;
        // groupBy and having are null, so each tag or mapping row adds a row for its video instead
        // of being collapsed.
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, null, null, sortOrder);
        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Builds the widest join: videos, then the person mapping as video_map, then the owner and
     * tagged_athlete people, then tags. Each LEFT OUTER JOIN keeps videos that lack the joined
     * rows and fills those columns with null.
     */
    private SQLiteQueryBuilder getVideoQueryBuilder(){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // The mapping join must be appended before the people joins, because their ON clauses read
        // video_map, an alias that only the mapping join declares.
        StringBuilder baseQuery = new StringBuilder();

        //Join with person mapping record.
        baseQuery = getDefaultJoinForVideoAccount(baseQuery.append(getTableName()));
        //Join with both athlete and owner.
        baseQuery = getJoinForVideoWithAthlete(baseQuery);
        //Join with video tag mapping table.
        baseQuery = getJoinForVideoTags(baseQuery);
        queryBuilder.setTables(baseQuery.toString());

        // The map is filled once into a static field shared by every instance, and later calls
        // reuse the same map.
        if (mColumnMap == null) {
            mColumnMap = buildColumnMap();
        }
        // With a projection map set, each requested column is looked up by key, and a column
        // missing from the map makes the query fail with IllegalArgumentException.
        queryBuilder.setProjectionMap(mColumnMap);
        return queryBuilder;
    }

    /**
     * Same as getVideoQueryBuilder but without the owner and tagged_athlete joins, so its column
     * map leaves their columns out.
     */
    private SQLiteQueryBuilder getTagMapVideoQueryBuilder(){
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        StringBuilder baseQuery = new StringBuilder();

        //Join with person mapping record.
        baseQuery = getDefaultJoinForVideoAccount(baseQuery.append(getTableName()));
        //Join with video tag mapping table.
        baseQuery = getJoinForVideoTags(baseQuery);
        queryBuilder.setTables(baseQuery.toString());

        if (mTagColumnMap == null) {
            mTagColumnMap = buildColumnMap();
            // The owner and tagged_athlete aliases are not joined by this builder, so their
            // entries are dropped. A request for those columns is then refused by the map instead
            // of producing SQL that names an undeclared alias.
            mTagColumnMap.keySet().removeAll(Arrays.asList(personTable.getQualifiedColumns("owner")));
            mTagColumnMap.keySet().removeAll(Arrays.asList(personTable.getQualifiedColumns("tagged_athlete")));
        }
        queryBuilder.setProjectionMap(mTagColumnMap);
        return queryBuilder;
    }

    /**
     * Joins the people table twice under the two aliases owner and tagged_athlete, matched by the
     * mapping row's video_owner_id and video_athlete_id. The separate aliases let the columns of
     * both people sit in one row.
     */
    private StringBuilder getJoinForVideoWithAthlete(StringBuilder queryBuilder){
        queryBuilder.append(" LEFT OUTER JOIN ");
        queryBuilder.append("people owner");
        queryBuilder.append(" ON (");
        queryBuilder.append("video_map.video_owner_id");
        queryBuilder.append(" = ");
        queryBuilder.append("owner._id");
        queryBuilder.append(")");

        queryBuilder.append(" LEFT OUTER JOIN ");
        queryBuilder.append("people tagged_athlete");
        queryBuilder.append(" ON (");
        queryBuilder.append("video_map.video_athlete_id");
        queryBuilder.append(" = ");
        queryBuilder.append("tagged_athlete._id");
        queryBuilder.append(")");

        return queryBuilder;
    }

    /**
     * Goes from the video's _id to its video_tags_map rows and then to the tag under the alias
     * tag. A video with three tags yields three rows, and one with no tags yields one row with
     * null tag columns.
     */
    private StringBuilder getJoinForVideoTags(StringBuilder queryBuilder){
        queryBuilder.append(" LEFT OUTER JOIN ");
        queryBuilder.append("video_tags_map");
        queryBuilder.append(" ON (");
        queryBuilder.append(videoTable.getQualifiedColumn("_id"));
        queryBuilder.append(" = ");
        queryBuilder.append(videoTagMapTable.getQualifiedColumn("video_id"));
        queryBuilder.append(")");

        queryBuilder.append(" LEFT OUTER JOIN ");
        queryBuilder.append("video_tags tag");
        queryBuilder.append(" ON (");
        queryBuilder.append(videoTagMapTable.getQualifiedColumn("video_tag_id"));
        queryBuilder.append(" = ");
        queryBuilder.append("tag._id");
        queryBuilder.append(")");
        return queryBuilder;
    }

    /**
     * The caller passes a builder that already holds the videos table name. This appends the join
     * to videos_person_map under the alias video_map.
     */
    private StringBuilder getDefaultJoinForVideoAccount(StringBuilder queryBuilder){
        queryBuilder.append(" LEFT OUTER JOIN ");
        queryBuilder.append("videos_person_map video_map");
        queryBuilder.append(" ON (");
        queryBuilder.append(videoTable.getQualifiedColumn("_id"));
        queryBuilder.append(" = ");
        queryBuilder.append("video_map.video_id");
        queryBuilder.append(")");
        return queryBuilder;
    }

    /**
     * Collects into one map the video table's columns and then those of each joined table, passing
     * the same alias strings the join helpers use: video_map, owner, tagged_athlete and tag.
     * video_tags_map adds no entries.
     */
    private HashMap<String,String> buildColumnMap(){
        HashMap<String,String> map = new HashMap<String, String>();
        videoTable.populatePrimaryColumnMap(map);
        videoPersonMapTable.populateSecondaryColumnMap("video_map", map);
        personTable.populateSecondaryColumnMap("owner", map);
        personTable.populateSecondaryColumnMap("tagged_athlete", map);
        videoTagTable.populateSecondaryColumnMap("tag", map);
        return map;
    }


}
