/*
 * Serves activity rows through a content URI, leaving whole-table and single-row requests (codes 1
 * and 2) to the base provider and building joined queries itself for codes 11, 12 and 13. The
 * static block registers the URI patterns and creates the Schema helpers that qualify column
 * names. extendedQuery picks a SQLiteQueryBuilder whose table string joins activities with the
 * owner's row in people and, for code 13, also with activities_parent_map. The projection maps for
 * these joins are built on first use and kept in static fields shared by every instance. Each
 * cursor is registered for change notification on the URI that was queried.
 */
package com.quataza.app.contentproviders;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quataza.app.database.Schema;

import java.util.HashMap;

public class ActivityContentProvider extends AppContentProvider
{
	public static final Uri CONTENT_URI =
			Uri.parse("content://com.quataza.app.production.activitycontentprovider/activities");

	/**
	 * Matched by pattern code 11 as is, or by code 12 when a numeric activity id is appended.
	 */
	public static final Uri ACTIVITY_OWNER_JOIN_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI,
			"activity_owner_join");

	/**
	 * Matched by pattern code 13, which extendedQuery answers with getActivityParentBuilder.
	 */
	public static final Uri ACTIVITY_2_VIDEO_JOIN_URI = Uri.withAppendedPath(CONTENT_URI,
			"activity_video_join");

	/**
	 * Static maps that rewrite requested column names to table-qualified ones; each is built once,
	 * on first use.
	 */
	private static HashMap<String, String> mColumnMap;
	private static HashMap<String, String> mActivityColumnMap;
	/**
	 * Codes 1 and 2 must keep their meaning because the base query method routes them to its
	 * generic whole-table and by-id query.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static Schema.ActivityTable activityTable;
	private static Schema.ActivityParentMappingTable activityParentMappingTable;
	private static Schema.PersonTable personTable;

	static
	{
		// All Activities
		sURIMatcher.addURI("com.quataza.app.production.activitycontentprovider", "activities", 1);

		// A single activity
		sURIMatcher.addURI("com.quataza.app.production.activitycontentprovider", "activities/#", 2);

		// All Activities and activity owners joined together
		sURIMatcher.addURI("com.quataza.app.production.activitycontentprovider",
				"activities/activity_owner_join", 11);

		// An Activity and its owner joined together
		sURIMatcher.addURI("com.quataza.app.production.activitycontentprovider",
				"activities/activity_owner_join/#", 12);

		sURIMatcher.addURI("com.quataza.app.production.activitycontentprovider",
				"activities/activity_video_join", 13);

		// These helpers supply qualified column names for the join strings and fill the projection
		// maps.
		activityTable = new Schema.ActivityTable();
		activityParentMappingTable = new Schema.ActivityParentMappingTable();
		personTable = new Schema.PersonTable();
	}

	@Override
	public Cursor extendedQuery(Uri uri, String[] projection, String selection, String[]
			selectionArgs, String sortOrder, int uriType)
	{
		SQLiteQueryBuilder queryBuilder = null;

		// Any code other than 11, 12 or 13, including an unmatched URI, leaves the builder null,
		// so the method returns null.
		switch(uriType)
		{
			case 11 :
				queryBuilder = getActivityOwnerBuilder();
				break;
			case 12 :
				queryBuilder = getActivityOwnerBuilder();
				// The id is qualified with the activities table because the joined owner row also
				// has an _id; a URI ending in /5 keeps only activity 5.
				queryBuilder.appendWhere(activityTable.getQualifiedColumn(getIdColumn()) + "=" +
						uri.getLastPathSegment());
				break;
			case 13 :
				queryBuilder = getActivityParentBuilder();
				break;
		}

		if(queryBuilder == null) return null;

		Cursor c = queryBuilder.query(dbAdapter.db, projection, selection, selectionArgs, null, null,
				sortOrder);

		// Lets cursor observers hear notifyChange calls that insert, update and delete make on
		// this URI.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/**
	 * Activities are left-joined to people under the alias owner, so an activity with no matching
	 * owner still appears, with null owner columns.
	 */
	private SQLiteQueryBuilder getActivityOwnerBuilder()
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		StringBuilder builder = new StringBuilder();

		builder.append(getTableName());
		queryBuilder.setTables(getJoinForOwner(builder));

		// The map is static, so only create it once for the entire lifetime of this process
		if (mColumnMap == null)
			mColumnMap = buildColumnMap();

		// The map turns the caller's column names into the qualified names the joined tables need.
		queryBuilder.setProjectionMap(mColumnMap);

		return queryBuilder;
	}

	/**
	 * Activities left-joined to their parent-map rows, with the owner join then appended to the
	 * same table string.
	 */
	private SQLiteQueryBuilder getActivityParentBuilder()
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		StringBuilder builder = new StringBuilder();
		builder.append(getTableName());
		queryBuilder.setTables(getActivitiesJoin(builder));

		if(mActivityColumnMap == null)
			mActivityColumnMap = buildActivityColumnMap();

		queryBuilder.setProjectionMap(mActivityColumnMap);

		return queryBuilder;
	}

	/**
	 * Appends to the caller's builder, which must already hold the left-hand table, and returns
	 * the full text; the alias owner must match the prefix given to populateSecondaryColumnMap.
	 */
	private String getJoinForOwner(StringBuilder builder)
	{
		builder.append(" LEFT OUTER JOIN ");
		builder.append("people owner");
		builder.append(" ON (");
		builder.append(activityTable.getQualifiedColumn("owner_id"));
		builder.append(" = ");
		builder.append("owner._id");
		builder.append(")");
		return builder.toString();
	}

	private String getActivitiesJoin(StringBuilder builder)
	{
		builder.append(" LEFT OUTER JOIN ");
		builder.append("activities_parent_map");
		builder.append(" ON (");
		builder.append(activityTable.getQualifiedColumn("_id"));
		builder.append(" = ");
		builder.append(activityParentMappingTable.getQualifiedColumn("activity_id"));
		builder.append(")");

		// The return value is ignored because the builder is changed in place; the owner join has
		// to come after the parent-map join.
		getJoinForOwner(builder);

		return builder.toString();
	}

	private HashMap<String, String> buildColumnMap()
	{
		HashMap<String, String> map = new HashMap<>();

		activityTable.populatePrimaryColumnMap(map);
		personTable.populateSecondaryColumnMap("owner", map);

		return map;
	}

	private HashMap<String, String> buildActivityColumnMap()
	{
		HashMap<String, String> map = new HashMap<>();

		activityTable.populatePrimaryColumnMap(map);
		activityParentMappingTable.populatePrimaryColumnMap(map);

		// Owner columns are added under the owner prefix, matching the alias in getJoinForOwner.
		personTable.populateSecondaryColumnMap("owner", map);

		return map;
	}

	@Override
	protected String[] getAllColumns()
	{
		// Read only by the base checkColumns, so it limits projections for codes 1 and 2, not for
		// the joins.
		return Schema.ActivityTable.ALL_COLUMNS;
	}

	@Override
	protected UriMatcher getURIMatcher()
	{
		return sURIMatcher;
	}

	@Override
	protected String getBasePath()
	{
		// Used by the base insert to form the returned path, such as activities/42.
		return "activities";
	}

	@Override
	protected String getIdColumn()
	{
		return "_id";
	}

	@Override
	protected String getTableName()
	{
		return "activities";
	}
}
