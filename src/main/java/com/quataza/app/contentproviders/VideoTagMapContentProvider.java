/*
 * Exposes the video_tags_map table, which links videos to tags, under its own authority, with one
 * URI for the whole table and one that ends in a numeric row id. The overridden getters give the
 * base class the table name, the _id id column, the schema's column list and the matcher.
 */
package com.quataza.app.contentproviders;

import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.quataza.app.database.Schema;

public class VideoTagMapContentProvider extends AppContentProvider {

    // used for the UriMatcher
    private static final int TAG_MAPPINGS = 1;
    private static final int TAG_MAPPING_ID = 2;

    private static final String BASE_PATH = "video_tags_map";
    private static final String AUTHORITY = "com.quataza.app.production.videotagmapcontentprovider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, TAG_MAPPINGS);
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", TAG_MAPPING_ID);
    }

    @Override
    protected String getBasePath() {
        return BASE_PATH;
    }

    @Override
    protected String getTableName(){
        return "video_tags_map";
    }

    @Override
    protected String[] getAllColumns(){
        return Schema.VideoTagMappingTable.ALL_COLUMNS;
    }

    @Override
    protected String getIdColumn(){
        return "_id";
    }

    @Override
    protected UriMatcher getURIMatcher() {
        return sURIMatcher;
    }

    /**
     * Only the two table codes are registered, so there is no join to serve, and this returns null
     * for any uriType it is given.
     */
    @Override
    public Cursor extendedQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                String sortOrder, int uriType) {
        //Nothing to do here at the moment.
        return null;
    }

}
