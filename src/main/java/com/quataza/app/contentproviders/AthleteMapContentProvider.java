/*
 * Exposes athlete_map_table through the base provider's generic operations only, under the
 * teammatemapcontentprovider authority: code 1 for the whole table and code 2 for one row by _id.
 * Other URIs get a null cursor from query and an exception from insert, update and delete.
 */
package com.quataza.app.contentproviders;

import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.quataza.app.database.Schema;

public class AthleteMapContentProvider extends AppContentProvider
{
	public static final Uri CONTENT_URI =
			Uri.parse("content://com.quataza.app.production.teammatemapcontentprovider/athlete_map_table");

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		// Code 1 is the only code the base insert accepts.
		sURIMatcher.addURI("com.quataza.app.production.teammatemapcontentprovider", "athlete_map_table", 1);

		sURIMatcher.addURI("com.quataza.app.production.teammatemapcontentprovider", "athlete_map_table/#", 2);
	}

	@Override
	protected String[] getAllColumns()
	{
		return Schema.AthleteMappingTable.ALL_COLUMNS;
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
		// Reached only for codes other than 1 and 2, unmatched URIs included.
		return null;
	}

	@Override
	protected String getBasePath()
	{
		return "athlete_map_table";
	}

	@Override
	protected String getIdColumn()
	{
		return "_id";
	}

	@Override
	protected String getTableName()
	{
		// Also used by PersonContentProvider's athlete join, which names this table directly.
		return "athlete_map_table";
	}

}
