/*
 * Base class for the app's SQLite-backed content providers. Subclasses supply the table name, id
 * column, allowed columns, base path and a UriMatcher in which code 1 means the whole table and
 * code 2 one row by id. query sends codes 1 and 2 to doGenericQuery and every other code,
 * unmatched URIs included, to the subclass's extendedQuery. insert accepts only code 1, while
 * delete and update accept codes 1 and 2 and throw for any other. Each operation uses the db
 * handle of one static DBAdapter, and each write calls notifyChange on the request URI.
 */
package com.quataza.app.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.quataza.app.database.DBAdapter;

import java.util.Arrays;
import java.util.HashSet;

public abstract class AppContentProvider extends ContentProvider
{
	protected static final String TAG = "AppContentProvider";

	/**
	 * Static, so it is shared by every subclass; whichever provider's onCreate runs first sets it.
	 */
	protected static DBAdapter dbAdapter;

	@Override
	public boolean onCreate()
	{
		dbAdapter = DBAdapter.getInstance();

		// A new adapter is built only when getInstance returns none.
		if(dbAdapter == null)
		{
			dbAdapter = new DBAdapter(getContext());
		}

		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// UriMatcher gives NO_MATCH (-1) for an unknown URI, which reaches the default branch
		// below.
		int uriType = getURIMatcher().match(uri);

		switch(uriType)
		{
			case 1 :
			case 2 :
				return doGenericQuery(uri, projection, selection, selectionArgs, sortOrder, uriType);

			default :
				// The subclass must therefore handle its own codes as well as unmatched ones.
				return extendedQuery(uri, projection, selection, selectionArgs, sortOrder, uriType);
		}
	}

	public Cursor doGenericQuery(Uri uri, String[] projection, String selection, String[]
			selectionArgs, String sortOrder, int uriType)
	{
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		// check if the caller has requested a column which does not exists
		checkColumns(projection);

		// set the table
		queryBuilder.setTables(getTableName());

		switch (uriType)
		{
			case 1:
				// Query all items
				break;
			case 2:
				// adding the ID to the original query
				queryBuilder.appendWhere(getIdColumn() + "=" + uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// A null projection returns every column, and checkColumns lets it through.
		Cursor c = queryBuilder.query(dbAdapter.db, projection, selection, selectionArgs, null, null,
				sortOrder);

		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		int uriType = getURIMatcher().match(uri);

		SQLiteDatabase sqlDB = dbAdapter.db;
		long id = 0;

		switch(uriType)
		{
			case 1:
				// SQLiteDatabase.insert returns the new row id, or -1 on failure.
				id = sqlDB.insert(getTableName(), null, values);
				break;
			default :
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		// The result is a relative path built from the base path, such as people/42, with no
		// scheme or authority.
		return Uri.parse(getBasePath() + "/" + id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int uriType = getURIMatcher().match(uri);

		SQLiteDatabase sqlDB = dbAdapter.db;
		int rowsDeleted = 0;

		switch(uriType)
		{
			case 1 :
				rowsDeleted = sqlDB.delete(getTableName(), selection, selectionArgs);
				break;
			case 2 :
				String id = uri.getLastPathSegment();

				// With no caller selection, selectionArgs are dropped. Otherwise both conditions
				// are combined, e.g. "_id=7 and (name=?)".
				if (TextUtils.isEmpty(selection))
				{
					rowsDeleted = sqlDB.delete(getTableName(),
							getIdColumn() + "=" + id, null);
				}
				else
				{
					rowsDeleted = sqlDB.delete(getTableName(),
							getIdColumn() + "=" + id
									+ " and (" + selection + ")",
							selectionArgs);
				}

				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Notifies on the request URI even when no rows were deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int uriType = getURIMatcher().match(uri);

		SQLiteDatabase sqlDB = dbAdapter.db;
		int rowsUpdated = 0;

		switch (uriType)
		{
			case 1 :
				rowsUpdated = sqlDB.update(getTableName(), values, selection, selectionArgs);
				break;
			case 2 :
				String id = uri.getLastPathSegment();
				// Builds the id condition the same way delete does, adding the caller's selection
				// in parentheses when one is given.
				if (TextUtils.isEmpty(selection))
				{
					rowsUpdated = sqlDB.update(getTableName(), values,
							getIdColumn() + "=" + id, null);
				}
				else
				{
					rowsUpdated = sqlDB.update(getTableName(), values,
							getIdColumn() + "=" + id
									+ " and ("
									+ selection + ")", selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	/**
	 * Hooks each subclass supplies: the allowed columns for checkColumns, the URI codes, the join
	 * queries, and the names used in SQL and in returned paths.
	 */
	abstract protected String[] getAllColumns();
	abstract protected UriMatcher getURIMatcher();
	public abstract Cursor extendedQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, int uriType);
	abstract protected String getBasePath();
	abstract protected String getIdColumn();
	abstract protected String getTableName();

	/**
	 * Passes a null projection; otherwise every requested name must be in getAllColumns. Both
	 * sides are compared as sets, so order and duplicates do not matter: {"_id","_id"} passes when
	 * _id is listed.
	 */
	protected void checkColumns(String[] projection)
	{
		String[] available = getAllColumns();

		if (projection != null)
		{
			HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
			HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));
			// check if all columns which are requested are available
			if (!availableColumns.containsAll(requestedColumns))
			{
				throw new IllegalArgumentException("Unknown columns in projection");
			}
		}
	}
}
