/*
 * Serves people rows. Codes 1 and 2 go through the base provider's generic queries, and
 * extendedQuery handles three join URIs. Code 44 inner-joins people to videos_person_map on the
 * owner id and filters by a video account id. Code 45 inner-joins people to athlete_map_table on
 * the athlete id. Code 46 inner-joins people to videos_person_map on the tagged athlete id and
 * groups by people.g_id. Because the joins are inner, only people with a matching map row appear.
 * Unknown codes throw here instead of returning null, and each cursor is registered for
 * notification on its URI.
 */
package com.quataza.app.contentproviders;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quataza.app.database.Schema;

public class PersonContentProvider extends AppContentProvider
{
	private static final Schema.PersonTable personTable = new Schema.PersonTable();
	private static final Schema.VideoPersonMappingTable videoPersonMapTable = new Schema
			.VideoPersonMappingTable();
	public static final Uri CONTENT_URI = Uri.parse("content://com.quataza.app.production.personco" +
			"ntentprovider/people");

	/**
	 * Callers append a numeric video account id, which pattern code 44 requires.
	 */
	public static final Uri VIDEO_OWNER_JOIN_URI = Uri.withAppendedPath(PersonContentProvider
			.CONTENT_URI, "person_owner_join");

	public static final Uri TEAMMATE_PERSON_JOIN_URI = Uri.withAppendedPath(PersonContentProvider
			.CONTENT_URI, "teammate_person_join");

	public static final Uri TAGGED_PERSON_JOIN_URI = Uri.withAppendedPath(PersonContentProvider
			.CONTENT_URI, "person_tagged_join");

	private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static
	{
		sURIMatcher.addURI("com.quataza.app.production.personcontentprovider", "people", 1);
		sURIMatcher.addURI("com.quataza.app.production.personcontentprovider", "people/#", 2);

		sURIMatcher.addURI("com.quataza.app.production.personcontentprovider",
				"people/person_owner_join/#", 44);

		sURIMatcher.addURI("com.quataza.app.production.personcontentprovider",
				"people/teammate_person_join/", 45);

		sURIMatcher.addURI("com.quataza.app.production.personcontentprovider",
				"people/person_tagged_join/", 46);
	}

	/**
	 * An instance field, unlike the static table helpers; it qualifies athlete_id in the athlete
	 * join.
	 */
	private Schema.AthleteMappingTable athleteMappingTable = new Schema.AthleteMappingTable();

	@Override
	protected String[] getAllColumns()
	{
		return Schema.PersonTable.ALL_COLUMNS;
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
		SQLiteQueryBuilder queryBuilder = null;
		String groupBy = null;

		switch(uriType)
		{
			case 44 :
				// people owning the video whose account id is the last path segment
				String idField = videoPersonMapTable.getQualifiedColumn("video_account_id");

				queryBuilder = getPersonOwnersQueryBuilder();
				// A URI ending in /12 keeps only map rows whose video_account_id is 12.
				queryBuilder.appendWhere(idField + "=" + uri.getLastPathSegment());

				break;

			case 45 :
				queryBuilder = getPersonAthleteQueryBuilder();
				break;

			case 46 :
				queryBuilder = getPersonTaggedQueryBuilder();
				// One person tagged in several videos yields several joined rows; grouping by g_id
				// folds them into one.
				groupBy = "people.g_id";
				break;

			default :
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if(queryBuilder == null) return null;

		// groupBy is non-null only for code 46; no HAVING clause is used.
		Cursor c = queryBuilder.query(dbAdapter.db, projection, selection, selectionArgs, groupBy,
				null, sortOrder);

		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	private SQLiteQueryBuilder getPersonOwnersQueryBuilder()
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		StringBuilder builder = new StringBuilder();
		builder.append(getTableName());
		// No projection map is set, so the requested column names go to SQLite as given.
		queryBuilder.setTables(getJoinForPersonOwners(builder).toString());

		return queryBuilder;
	}

	/**
	 * Appends to a builder that must already hold people and returns that same builder, so callers
	 * can convert it to a string.
	 */
	private StringBuilder getJoinForPersonOwners(StringBuilder builder)
	{
		builder.append(" INNER JOIN ");
		builder.append("videos_person_map");
		builder.append(" ON (");
		builder.append(personTable.getQualifiedColumn("_id"));
		builder.append(" = ");
		builder.append(videoPersonMapTable.getQualifiedColumn("video_owner_id"));
		builder.append(")");

		return builder;
	}

	private SQLiteQueryBuilder getPersonAthleteQueryBuilder()
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		StringBuilder builder = new StringBuilder();
		builder.append(getTableName());
		queryBuilder.setTables(getJoinForPersonAthlete(builder).toString());

		return queryBuilder;
	}

	/**
	 * Matches each person to athlete_map_table rows whose athlete_id equals the person's _id.
	 */
	private StringBuilder getJoinForPersonAthlete(StringBuilder builder)
	{
		builder.append(" INNER JOIN ");
		builder.append("athlete_map_table");
		builder.append(" ON (");
		builder.append(personTable.getQualifiedColumn("_id"));
		builder.append(" = ");
		builder.append(athleteMappingTable.getQualifiedColumn("athlete_id"));
		builder.append(")");

		return builder;
	}

	private SQLiteQueryBuilder getPersonTaggedQueryBuilder()
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		StringBuilder builder = new StringBuilder();
		builder.append(getTableName());
		queryBuilder.setTables(getJoinForPersonTagged(builder).toString());

		return queryBuilder;
	}

	private StringBuilder getJoinForPersonTagged(StringBuilder builder)
	{
		builder.append(" INNER JOIN ");
		builder.append("videos_person_map");
		builder.append(" ON (");
		builder.append(personTable.getQualifiedColumn("_id"));
		builder.append(" = ");
		// Joins on video_athlete_id, not video_owner_id, which is what separates tagged people
		// from owners.
		builder.append(videoPersonMapTable.getQualifiedColumn("video_athlete_id"));
		builder.append(")");

		return builder;
	}

	@Override
	protected String getBasePath()
	{
		return "people";
	}

	@Override
	protected String getIdColumn()
	{
		return "_id";
	}

	@Override
	protected String getTableName()
	{
		// The left-hand table of every join here and the table for the generic queries and writes.
		return "people";
	}
}
