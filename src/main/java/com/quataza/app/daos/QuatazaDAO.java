/*
 * Shared insert, update and delete helpers that subclass DAOs call with a provider URI. Each goes
 * through a ContentResolver and then notifies observers of the collection URI.
 */
package com.quataza.app.daos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

/**
 * Basic CRUD operations through a content provider.
 */
public abstract class QuatazaDAO {
	protected static final String TAG = "QuatazaDAO";
	private static boolean VERBOSE;
	
	public static Uri persistToDatabase(Uri contentUri, ContentResolver cr, ContentValues dbItem) {
		// Returns the inserted row's URI, or null if the insert failed; observers are notified in
		// both cases.
		Uri storedItem = cr.insert(contentUri, dbItem);
		if (storedItem != null) {
			if (VERBOSE) {
				Log.d(TAG, "Object Saved!!");
			}
		}
		cr.notifyChange(contentUri, null);
		return storedItem;
	}
	
	/**
	 * Success means exactly one row was updated. Observers are notified either way.
	 */
	public static boolean updateInDatabase(Uri contentUri, ContentResolver cr, long databaseId, ContentValues updatedContent) {
		// Targets one row by appending its id to the collection URI.
		Uri item = ContentUris.withAppendedId(contentUri, databaseId);
		int updateCount = cr.update(item, updatedContent, null, null);
		if (updateCount == 1) {
			if (VERBOSE){
				Log.d(TAG, "Object Updated");
			}
			cr.notifyChange(contentUri, null);
			return true;
		}
		cr.notifyChange(contentUri, null);
		return false;
	}
	
	public static int deleteFromDatabase(Uri contentUri, ContentResolver cr, long databaseIdToDelete) {
		// Deletes the single row addressed by id and returns the provider's count, zero when
		// nothing matched; observers are notified either way.
		Uri item = ContentUris.withAppendedId(contentUri, databaseIdToDelete);
		int deletedCount = cr.delete(item, null, null);
		if (deletedCount > 0) {
			if (VERBOSE){
				Log.d(TAG, "Object Deleted");
			}
		}
		cr.notifyChange(contentUri, null);
		return deletedCount;
	}	
}
