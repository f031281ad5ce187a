/*
 * Looks up, lists and removes people through the person content provider, and manages athlete
 * mappings owned by the logged-in person. The single-person finders query by id, GUID, account id
 * or email. They return a person only when exactly one row matches and close the cursor in every
 * branch. The list methods read each row into a Person and then close the cursor. Athlete and tag
 * queries are scoped to LoginUtils.getLoggedInPersonDBId. UnknownPerson upserts the person from
 * Person.getUnknownPersonObj, keyed by its GUID.
 */
package com.quataza.app.daos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.quataza.app.contentproviders.AthleteMapContentProvider;
import com.quataza.app.contentproviders.PersonContentProvider;
import com.quataza.app.contentproviders.VideoTagContentProvider;
import com.quataza.app.models.Person;
import com.quataza.app.models.VideoTag;
import com.quataza.app.utils.LoginUtils;

import java.util.ArrayList;
import java.util.List;

public class PersonDAO extends QuatazaDAO {
	protected static final String TAG = "PersonDAO";
	
	
	/**********************************************************
	 * 					Getters
	 **********************************************************/
	public static Uri getContentURI() {
		return PersonContentProvider.CONTENT_URI;
	}
	
	public static Person getLoggedInPerson(ContentResolver cr) {
		// Returns null when the stored id matches no row.
		long dbId = LoginUtils.getLoggedInPersonDBId();
		return findPersonById(cr, dbId);
	}
	
	/**********************************************************
	 * 					Get Methods
	 **********************************************************/
	public static Cursor getPeopleCursor(ContentResolver cr) {
		Uri contentUri = PersonContentProvider.CONTENT_URI;
		String[] projection = null;
		String selection = null;
		String[] selectionArgs = null;
		// Sorted by first name, case-insensitively.
		String sortOrder = "first_name" + " COLLATE NOCASE ASC";
		Cursor cursor = cr.query(contentUri, projection, selection, selectionArgs, sortOrder);
		// Returns a cursor already on the first row, or null if empty; getAllPeople depends on
		// that position.
		if (cursor == null || !cursor.moveToNext()) {
			return null;
		}
		return cursor;
	}
	
	public static Person findPersonById(ContentResolver cr, long personId) {
		Uri contentUri = getContentURI();
		// The id is appended to the URI, so no selection is needed; for example, id 5 queries the
		// person URI followed by /5.
		Uri personUri = ContentUris.withAppendedId(contentUri, personId);
		Cursor cursor = cr.query(personUri, null, null, null, null);
		if (cursor == null || !cursor.moveToNext()) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		// More than one row also yields null.
		if (cursor.getCount() != 1) {
			cursor.close();
			return null;
		}
		Person person = new Person();
		person.buildPrimaryModelFromCursor(cursor);
		cursor.close();
		return person;
	}
	
	public static Person findPersonByGuId(ContentResolver cr, String guId) {
		if (guId == null) {
			return null;
		}
		Uri contentUri = getContentURI();
		// The GUID is quoted and escaped as an SQL string literal rather than passed as a
		// selection argument.
		String selection = "g_id" + " = " + DatabaseUtils.sqlEscapeString(guId);
		Cursor cursor = cr.query(contentUri, null, selection, null, null);
		if (cursor == null || !cursor.moveToNext()) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		// Null unless exactly one person has this GUID; ActivityDAO and UnknownPerson use this
		// result to choose between update and insert.
		if (cursor.getCount() != 1) {
			cursor.close();
			return null;
		}
		Person person = new Person();
		person.buildPrimaryModelFromCursor(cursor);
		cursor.close();
		return person;
	}
	
	public static Person findPersonByAccountId(ContentResolver cr, String accountId) {
		if (accountId == null) {
			return null;
		}
		Uri contentUri = getContentURI();
		// Same single-match rule as the GUID lookup, keyed on account_id.
		String selection = "account_id" + " = " + DatabaseUtils.sqlEscapeString(accountId);
		Cursor cursor = cr.query(contentUri, null, selection, null, null);
		if (cursor == null || !cursor.moveToNext()) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		if (cursor.getCount() != 1) {
			cursor.close();
			return null;
		}
		Person person = new Person();
		person.buildPrimaryModelFromCursor(cursor);
		cursor.close();
		return person;
	}
	
	public static Person findPersonByAccountEmail(ContentResolver cr, String accountEmail) {
		if (accountEmail == null) {
			return null;
		}
		Uri contentUri = getContentURI();
		// Same single-match rule, keyed on the escaped email.
		String selection = "email" + " = " + DatabaseUtils.sqlEscapeString(accountEmail) + " ";
		Cursor cursor = cr.query(contentUri, null, selection, null, null);
		if (cursor == null || !cursor.moveToNext()) {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
		if (cursor.getCount() != 1) {
			cursor.close();
			return null;
		}
		Person person = new Person();
		person.buildPrimaryModelFromCursor(cursor);
		cursor.close();
		return person;
	}
	
	public static List<Person> getAllPeople(ContentResolver cr) {
		List<Person> peopleList = new ArrayList<Person>();
		Cursor peopleCursor = getPeopleCursor(cr);
		if (peopleCursor == null) {
			return peopleList;
		}
		try {
			// A do-while, because getPeopleCursor has already moved to the first row and a plain
			// while loop would skip it.
			do {
				Person person = new Person();
				person.buildPrimaryModelFromCursor(peopleCursor);
				peopleList.add(person);
			} while (peopleCursor.moveToNext());
		}
		finally {
			peopleCursor.close();
		}
		return peopleList;
	}
	
	public static List<Person> getAllAthletes(ContentResolver cr) {
		List<Person> peopleList = new ArrayList<Person>();
		// Joins the athlete map to people in the WHERE clause and keeps only mappings owned by the
		// logged-in person; for owner id 3 it ends with athlete_map_table.owner_id = 3.
		String selection = "athlete_map_table.athlete_id = " +
						   "people" + "." + "_id" + " " +
						   "AND " + "athlete_map_table.owner_id" + " = " +
						   LoginUtils.getLoggedInPersonDBId();
		String sortOrder = "first_name" + " COLLATE NOCASE ASC";
		// Only the people columns are projected, so each row builds a Person.
		String[] projection = {"people" + ".*"};
		Cursor athleteCursor = cr.query(PersonContentProvider.TEAMMATE_PERSON_JOIN_URI, 
				projection, 
				selection, 
				null, 
				sortOrder);
		// This first moveToNext positions the cursor, hence the do-while below; no rows gives an
		// empty list.
		if (athleteCursor == null || !athleteCursor.moveToNext()) {
			return peopleList;
		}
		try {
			do {
				Person person = new Person();
				person.buildPrimaryModelFromCursor(athleteCursor);
				peopleList.add(person);
			} while (athleteCursor.moveToNext());
		}
		finally {
			athleteCursor.close();
		}
		return peopleList;
	}
	
	public static boolean addPersonAsAthlete(ContentResolver cr, Person person) {
		// A person already mapped for this owner returns true without inserting, so repeated calls
		// add no second row.
		if (isPersonAthlete(cr, person)) {
			return true;
		}
		ContentValues cv = new ContentValues();
		cv.put("athlete_id", person.getDatabaseId());
		// The mapping is owned by the logged-in person, matching what isPersonAthlete and
		// getAllAthletes filter on.
		cv.put("owner_id", LoginUtils.getLoggedInPersonDBId());
		// Save the mapping
		Uri athleteUri = AthleteMapContentProvider.CONTENT_URI;
		Uri mappedAthleteUri = cr.insert(athleteUri, cv);
		// Observers are notified only when the insert returned a URI.
		if (mappedAthleteUri != null) {
			cr.notifyChange(AthleteMapContentProvider.CONTENT_URI, null);
			return true;
		}
		return false;
	}
	
	public static boolean isPersonAthlete(ContentResolver cr, Person teammate) {
		// True when at least one mapping row links this person to the logged-in owner; a null
		// cursor counts as not mapped.
		String selection = "athlete_id" + " = " + teammate.getDatabaseId() +
				" AND " + "athlete_map_table" + "." + "owner_id" + " = " +
				LoginUtils.getLoggedInPersonDBId();
		Cursor cursor = cr.query(AthleteMapContentProvider.CONTENT_URI, null, selection, null, null);
		if (cursor == null) {
			return false;
		}
		if (!cursor.moveToNext()) {
			cursor.close();
			return false;
		}
		cursor.close();
		return true;
	}
	
	/**
	 * The delete filters by athlete id and the logged-in owner, so other owners keep their mapping
	 * rows for this athlete. It runs only if the logged-in owner has this athlete.
	 */
	public static boolean removePersonAsAthlete(ContentResolver cr, Person teammate) {
		boolean deleted = false;
		if (isPersonAthlete(cr, teammate)) {
			String where = "athlete_map_table" + "." + "athlete_id" + " = " + teammate.getDatabaseId() +
					" AND " + "athlete_map_table" + "." + "owner_id" + " = " + LoginUtils.getLoggedInPersonDBId();
			int deletedCount = cr.delete(AthleteMapContentProvider.CONTENT_URI, where, null);
			// True only when at least one row was deleted.
			deleted = (deletedCount != 0);
		}
		return deleted;
	}
	
	public static boolean removePerson(ContentResolver cr, Person person) {
		Uri personUri = PersonContentProvider.CONTENT_URI;
		// Deletes by local id, compared as a quoted literal; true when any row was removed.
		String where = "_id" + " = '" + person.getDatabaseId() + "' ";
		int deletedCount = cr.delete(personUri, where, null);
		return deletedCount != 0;
	}
	
	public static List<Person> getAllTaggedPeople(ContentResolver cr) {
		List<Person> peopleList = new ArrayList<Person>();
		// Keeps only rows whose video_account_id is the logged-in person's id.
		String selection =  "video_account_id" + " = " +
				LoginUtils.getLoggedInPersonDBId();
		String sortOrder = "first_name" + " COLLATE NOCASE ASC";
		String[] projection = {"people" + ".*"};
		Cursor peopleCursor = cr.query(PersonContentProvider.TAGGED_PERSON_JOIN_URI, 
				projection, 
				selection,
				null, 
				sortOrder);
		// No rows gives an empty list; otherwise the cursor is already on the first row for the
		// do-while.
		if (peopleCursor == null || !peopleCursor.moveToNext()) {
			return peopleList;
		}
		try {
			do {
				Person aPerson = new Person();
				aPerson.buildPrimaryModelFromCursor(peopleCursor);
				peopleList.add(aPerson);
			} while (peopleCursor.moveToNext());
		}
		finally {
			peopleCursor.close();
		}
		return peopleList;
	}
	
	public static List<Person> getPeopleForTag(ContentResolver cr, VideoTag videoTag) {
		List<Person> peopleList = new ArrayList<Person>();
		// Tag values are escaped as SQL string literals
		String tagName = "video_tags" + "." + "tag_name" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(videoTag.getTag()));
		String subTagName = " AND " + "video_tags" + "." + "sub_tag_name" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(videoTag.getSubTag()));
		// Further restricts to the logged-in person's rows; the three parts join into one WHERE
		// clause, for example tag_name = 'x' AND sub_tag_name = 'y' AND
		// videos_person_map.video_account_id = 3.
		String whereTag = " AND " + "videos_person_map" + "." + "video_account_id" + " = " + 
				LoginUtils.getLoggedInPersonDBId();
		String selection = tagName + subTagName + whereTag;
		String sortOrder = "first_name" + " COLLATE NOCASE ASC";
		String[] projection = {"people" + ".*"};
		Cursor peopleCursor = cr.query(VideoTagContentProvider.PERSON_TAG_ACTIVE_JOIN_URI, 
				projection, 
				selection, 
				null, 
				sortOrder);
		// This cursor is not moved before the loop, so a plain while loop starts at the first row.
		if (peopleCursor == null) {
			return peopleList;
		}
		while (peopleCursor.moveToNext()) {
			Person person = new Person();
			person.buildPrimaryModelFromCursor(peopleCursor);
			peopleList.add(person);
		}
		peopleCursor.close();
		return peopleList;
	}
	
	
	/**********************************************************
	 *							Inner Classes
	 **********************************************************/
	public static class UnknownPerson {
		public static Person getUnknownAthlete(Context context) {
			ContentResolver cr = context.getContentResolver();
			// Builds the in-memory unknown person, then looks for a stored row with the same GUID.
			Person person = Person.getUnknownPersonObj();
			Person exists = PersonDAO.findPersonByGuId(cr, person.getGuId());
			if (exists != null) {
				// An existing row is updated from the in-memory object and returned; otherwise a
				// new row is inserted.
				return (Person)person.updateInDatabase(cr, exists);
			}
			return (Person)person.persistToDatabase(cr);
		}
		
	}
	
}
