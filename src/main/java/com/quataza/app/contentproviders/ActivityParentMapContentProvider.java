/*
 * Exposes the activities_parent_map table through the base provider's generic operations only:
 * code 1 for the whole table and code 2 for one row by _id. For any other URI, query returns the
 * null from extendedQuery, while insert, update and delete throw.
 */
package com.quataza.app.contentproviders;

import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.quataza.app.database.Schema;

public class ActivityParentMapContentProvider extends AppContentProvider
{
	public static final Uri CONTENT_URI =
			Uri.parse("content://com.quataza.app.production.activityparentmapcontentprovider/" +
					"activities_parent_map");

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		// All activity parent mappings
		sURIMatcher.addURI("com.quataza.app.production.activityparentmapcontentprovider", "activities_parent_map",
				1);

		// The # wildcard matches one numeric segment, which the base class reads as the _id value.
		sURIMatcher.addURI("com.quataza.app.production.activityparentmapcontentprovider", "activities_parent_map/#", 2);
	}

	@Override
	protected String[] getAllColumns()
	{
		return Schema.ActivityParentMappingTable.ALL_COLUMNS;
	}

	@Override
	protected UriMatcher getURIMatcher()
	{
		return sURIMatcher;
	}

	@Override
	public Cursor extendedQuery(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder, int uriType)
	{
		// No extra URI patterns exist, so there is nothing to build here.
		return null;
	}

	@Override
	protected String getBasePath()
	{
		// Base path and table name are the same string, so an inserted row comes back as
		// activities_parent_map/<id>.
		return "activities_parent_map";
	}

	@Override
	protected String getIdColumn()
	{
		return "_id";
	}

	@Override
	protected String getTableName()
	{
		return "activities_parent_map";
	}
}
