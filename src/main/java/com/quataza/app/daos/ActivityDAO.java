/*
 * Reads, writes and deletes activity rows through content providers, together with each activity's
 * owner person and its row in the activity-parent mapping. GUID lookups go through
 * getActivitiesCursor, which queries the activity-owner join and returns a cursor already on its
 * first row. getActivityFromCursor turns that row into a model. Saving runs the owner upsert, the
 * activity insert and the mapping insert inside one database transaction. Deleting removes mapping
 * rows before the activity row. CommentDAO reuses the protected save method and the projection
 * builders.
 */
package com.quataza.app.daos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.quataza.app.contentproviders.ActivityContentProvider;
import com.quataza.app.contentproviders.ActivityParentMapContentProvider;
import com.quataza.app.contentproviders.VideoContentProvider;
import com.quataza.app.database.DBAdapter;
import com.quataza.app.database.Schema;
import com.quataza.app.exceptions.PersistenceException;
import com.quataza.app.models.Person;
import com.quataza.app.models.UBActivity;

public class ActivityDAO extends QuatazaDAO {
	protected static final String TAG = "ActivityDAO";
	/**
	 * Schema helpers used to build qualified column names for selections and projections.
	 */
	private static Schema.ActivityTable activityTable = new Schema.ActivityTable();
	private static Schema.PersonTable personTable = new Schema.PersonTable();
	private static Schema.VideoTable videoTable = new Schema.VideoTable();
	private static Schema.ActivityParentMappingTable parentMappingTable = new Schema.ActivityParentMappingTable();
	
	/**********************************************************
	 * 					Getters
	 **********************************************************/
	public static Uri getContentURI() {
		return ActivityContentProvider.CONTENT_URI;
	}
	
	private static Uri getActivityOwnerJoinContentUri() {
		return ActivityContentProvider.ACTIVITY_OWNER_JOIN_CONTENT_URI;
	}
	
	
	/**********************************************************
	 * 					Get Methods
	 **********************************************************/
	public static boolean deleteActivityByGuId(ContentResolver cr, String guId) {
		// Resolves the GUID to a single local _id first, because deleting both the mapping rows
		// and the activity row is keyed by that id.
		String selection = activityTable.getQualifiedColumn("activity_guid") + " = ?";
		String[] selectionArgs = {""};
		selectionArgs[0] = guId;
		Cursor idCursor = cr.query(getContentURI(), 
								   createdIdProjection(), 
								   selection, 
								   selectionArgs, 
								   null);
		// No matching row returns true with nothing deleted.
		if (idCursor == null || !idCursor.moveToNext()) {
			return true;
		}
		// More than one match also returns true without deleting anything; only a unique match
		// reaches deleteActivityId.
		if (idCursor.getCount() != 1) {
			idCursor.close();
			return true;
		}
		long id = idCursor.getLong(idCursor.getColumnIndex("_id"));
		idCursor.close();
		return deleteActivityId(cr, id);
	}
	
	/**
	 * Returns null unless exactly one joined row matches the GUID.
	 */
	public static UBActivity findActivityByGuId(ContentResolver cr, String guId) {
		String selection = activityTable.getQualifiedColumn("activity_guid") + " = ?";
		String[] selectionArgs = {""};
		selectionArgs[0] = guId;
		String[] projection = createdCommentProjection();
		String sortOrder = activityTable.getQualifiedColumn("_id");
		// No parent id is passed, so the plain activity-owner join URI is queried, and the cursor
		// comes back already on its first row.
		Cursor cursor = getActivitiesCursor(cr, selection, selectionArgs, projection, sortOrder, null);
		if ((cursor == null) || cursor.getCount() != 1) {
			return null;
		}
		// getActivityFromCursor reads the current row and closes the cursor itself.
		UBActivity activity = getActivityFromCursor(cursor);
		cursor.close();
		return activity;
	}
	
	public static UBActivity getActivityFromCursor(Cursor cursor) {
		UBActivity activity = new UBActivity();
		// Reads whichever row the cursor is on without moving it, so the caller must position it
		// first; getActivitiesCursor does this.
		activity.buildPrimaryModelFromCursor(cursor);
		// Having more columns than the activity table means the projection also carried the
		// owner-prefixed person columns, as createdCommentProjection and
		// createdCommentParentProjection add, so an owner is built from them.
		if (cursor.getColumnCount() > Schema.ActivityTable.ALL_COLUMNS.length) {
			Person owner = new Person();
			owner.buildFromCursor(cursor, "owner");
			activity.setOwner(owner);
		}
		// Closes the cursor, so the caller cannot read further rows from it after this returns.
		cursor.close();
		return activity;
	}
	
	// A comprehensive select all
	public static Cursor getActivitiesCursor(ContentResolver cr, String selection, String[] selectionArgs, String[] projection, String sortOrder, Long activityParentDbId) {
		Uri ubContentUri = getActivityOwnerJoinContentUri();
		Uri contentUri;
		if (activityParentDbId != null) {
			// The parent id becomes the last path segment; for example, parent 7 queries the join
			// URI followed by /7.
			contentUri = ContentUris.withAppendedId(ubContentUri, activityParentDbId);
		}
		else {
			contentUri = ubContentUri;
		}
		Cursor cursor = cr.query(contentUri, projection, selection, selectionArgs, sortOrder);
		// Moves to the first row before returning, so callers read that row directly; an empty or
		// null result returns null.
		if (cursor == null || !cursor.moveToNext()) {
			return null;
		}
		return cursor;
	}
	
	
	/**********************************************************
	 * 					Save Methods
	 **********************************************************/
	protected static Long persistToDatabase(ContentResolver cr, UBActivity activity) {
		try {
			// Begins a transaction on the DBAdapter singleton's database; endTransaction in the
			// finally block commits only if setTransactionSuccessful was reached.
			DBAdapter.getInstance().db.beginTransaction();
			// Save Activity Owner
			Person activityOwner = activity.getOwner();
			// Save information for the activity owner (if it is present);
			if (activityOwner != null) {
				// The owner is matched and merged, or inserted, first, and the returned saved copy
				// replaces the one on the activity before the activity itself is written.
				Person activityOwnerSaved = saveOwnerDataForActivity(cr, activityOwner);
				activity.setOwner(activityOwnerSaved);
			}
			// Save the object to the database;
			activity.persistToDatabase(cr);
			// A database id that is not above zero after saving counts as failure and skips the
			// mapping insert.
			if (!(activity.getDatabaseId() > 0L)) {
				throw new PersistenceException("Activity Save Failed");
			}
			Log.d(TAG, "Activity Saved!!");
			// Valid data, save it.
			Uri mappingUri = ActivityParentMapContentProvider.CONTENT_URI;
			// The mapping content values come from the activity after its own save, so its new
			// database id is already set.
			Uri storedMapping = cr.insert(mappingUri, activity.getContentValuesForParentMapping());
			// A null URI, or one whose last segment is -1, from the mapping insert is treated as
			// failure.
			if (storedMapping == null || storedMapping.getLastPathSegment().equals("-1")) {
				throw new PersistenceException("Activity-Parent Map Failed!");
			}
			Log.d(TAG, "Activity Map Saved!!");
			// Marked successful only after both checks pass, so observers are notified only on
			// this path.
			DBAdapter.getInstance().db.setTransactionSuccessful();
			cr.notifyChange(mappingUri, null);
			cr.notifyChange(VideoContentProvider.CONTENT_URI, null);
		}
		catch (PersistenceException e) {
			Log.e(TAG, "Save Failed: " + e.getMessage());
			// The failure is logged rather than rethrown, and the invalidated id becomes the
			// return value.
			activity.invalidateDatabaseId();
		}
		finally {
			// Runs on every path, including exceptions other than PersistenceException, which
			// still propagate to the caller.
			DBAdapter.getInstance().db.endTransaction();			
		}
		return activity.getDatabaseId();
	}
	
	
	/**********************************************************
	 * 					Delete Methods
	 **********************************************************/
	public static boolean deleteActivityId(ContentResolver cr, long activityId) {
		// Mapping rows that reference the activity are removed before the activity row; the method
		// returns true whatever the delete counts were.
		deleteActivityMappingById(cr, activityId);
		deleteFromDatabase(getContentURI(), cr, activityId);
		cr.notifyChange(VideoContentProvider.CONTENT_URI, null);
		return true;
	}
	
	private static void deleteActivityMappingById(ContentResolver cr, long id) {
		// Deletes every parent-mapping row whose activity_id equals the given local id, binding it
		// as a selection argument, and notifies mapping observers even when none matched.
		String selection = "activity_id" + " = ?";
		String[] selectionArgs = {""};
		selectionArgs[0] = Long.toString(id);
		Uri mappingUri = ActivityParentMapContentProvider.CONTENT_URI;
		int deletedCount = cr.delete(mappingUri, selection, selectionArgs);
		if (deletedCount > 0) {
			Log.d(TAG, "Mapping Deleted: " + deletedCount);
		}
		cr.notifyChange(mappingUri, null);
	}
	
	
	/**********************************************************
	 *					Private Methods
	 **********************************************************/
	private static Person saveOwnerDataForActivity(ContentResolver cr, Person owner) {
		// A null owner yields null.
		if (owner == null) {
			return null;
		}
		Person foundOwner = null;
		// An existing person is matched by account id first, falling back to GUID when there is no
		// account id or no account match.
		String accountId = owner.getAccountId();
		if (accountId != null) {
			foundOwner = PersonDAO.findPersonByAccountId(cr, accountId);
		}
		if (foundOwner == null) {
			foundOwner = PersonDAO.findPersonByGuId(cr, owner.getGuId());
		}
		if (foundOwner != null) {
			// Merge Data
			Person merged = UBActivity.mergeActivityOwnerWithDB(owner, foundOwner);
			Log.d(TAG, "Updating: " + merged.toString());
			return (Person)merged.updateInDatabase(cr);
		}
		// Save Owner
		Log.d(TAG, "Saving: " + owner.toString());
		// No stored match, so the owner is inserted as a new person.
		return (Person)owner.persistToDatabase(cr);
	}
	
	/**********************************************************
	 * 					Technical Methods
	 **********************************************************/
	private static String[] createdIdProjection() {
		// Only the local id is needed when deleting by GUID.
		return new String[] {"_id"};
	}
	
	private static String[] createdCommentProjection() {
		// Activity columns followed by owner-prefixed person columns, with an empty mapping part.
		return getProjection(activityTable.getQualifiedTableColumns(), 
				personTable.getQualifiedColumns("owner"), new String[]{});
	}
	
	protected static String[] createdCommentParentProjection() {
		// Same as the comment projection, with the parent-mapping columns appended at the end;
		// CommentDAO uses it for the activity-to-video join.
		return getProjection(activityTable.getQualifiedTableColumns(), 
				personTable.getQualifiedColumns("owner"), 
				parentMappingTable.getQualifiedTableColumns());
	}		
	
	/**
	 * Concatenates the three arrays in order; for example, lengths 10, 8 and 0 give 18 entries,
	 * with the owner columns starting at index 10.
	 */
	private static String[] getProjection(String[] fromTable, String[] owner, String[] parentMapping) {
		int fromTableLen = fromTable.length;
		int ownerLen = owner.length;
		int parentMappingLen = parentMapping.length;
		String[] projection = new String[fromTableLen + ownerLen + parentMappingLen];
		System.arraycopy(fromTable, 0, projection, 0, fromTableLen);
		System.arraycopy(owner, 0, projection, fromTableLen, ownerLen);
		System.arraycopy(parentMapping, 0, projection, (fromTableLen + ownerLen), parentMappingLen);
		return projection;
	}
}
