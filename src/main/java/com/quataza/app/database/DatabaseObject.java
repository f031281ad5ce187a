/*
 * Base for model objects that map to one database row. It tracks the row id, and when reading from
 * a cursor it reads the id before handing the remaining columns to the subclass. It turns the
 * subclass's ContentValues into inserts and updates through a content URI the subclass supplies. A
 * table alias selects prefixed column names, so several models can be read from one joined row.
 */
package com.quataza.app.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quataza.app.daos.QuatazaDAO;

import java.util.Date;

public abstract class DatabaseObject {

    protected static final String TAG = DatabaseObject.class.getSimpleName();

    /**
     * Marks an object with no stored row; the id starts at this value and invalidateDatabaseId
     * resets it.
     */
    public static final Long INVALID_ID = Long.MIN_VALUE;

    /**
     * transient keeps the id out of Java serialization.
     */
    private transient Long databaseId = INVALID_ID;

    public DatabaseObject() {

    }

    public Long getDatabaseId() {
        return databaseId;
    }

    protected void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    public void invalidateDatabaseId() {
        databaseId = INVALID_ID;
    }

    protected abstract void buildSubclassFromCursor(Cursor cursor, String tableAlias);
    protected abstract Uri getContentURI();
    public abstract void fillInContentValues(ContentValues values);

    public static String getQualifiedColumnName(String tableName, String columnName) {
        return Schema.Table.getAliasColumn(tableName, columnName);
    }

    protected int getColumnIndex(Cursor cursor, String tableAlias, String column) {
        String columnName = getQualifiedColumnName(tableAlias, column);
        return cursor.getColumnIndex(columnName);
    }

    public ContentValues contentValues() {
        ContentValues values = new ContentValues();
        fillInContentValues(values);
        return values;
    }

    public void buildFromCursor(Cursor cursor, String tableAlias) {
        // With alias v the id column read is v__id, the name Schema's secondary column map gives
        // v._id; with a null alias it is plain _id.
        int idIndex = getColumnIndex(cursor, tableAlias, "_id");
        setDatabaseId(cursor.getLong(idIndex));
        buildSubclassFromCursor(cursor, tableAlias);
    }

    public void buildPrimaryModelFromCursor(Cursor cursor) {
        buildFromCursor(cursor, null);
    }

    /**
     * Persist object to the database.
     * @return The object containing the db row ID if successfully persisted to the database. Null otherwise
     */
    public DatabaseObject persistToDatabase(ContentResolver cr) {
        ContentValues values = contentValues();
        Uri result = QuatazaDAO.persistToDatabase(getContentURI(), cr, values);

        if (result != null) {
            // The row id is parsed from the last path segment of the returned Uri, so a result
            // ending in /42 gives id 42.
            setDatabaseId(Long.parseLong(result.getLastPathSegment()));
            return this;
        }

        return null;
    }

    public DatabaseObject updateInDatabase(ContentResolver cr) {
        ContentValues values = contentValues();
        boolean success = QuatazaDAO.updateInDatabase(getContentURI(), cr, getDatabaseId(), values);

        return success ? this : null;
    }

    public DatabaseObject updateInDatabase(ContentResolver cr, DatabaseObject refObject) {
        // Takes the reference object's id, so this object's values are written over the reference
        // object's row.
        this.databaseId = refObject.getDatabaseId();
        return updateInDatabase(cr);
    }

    /**
     * The long is read as milliseconds since the epoch; null gives null.
     */
    protected Date dateFromLong(Long date) {
        if (date == null)
            return null;
        return new Date(date);
    }
}
