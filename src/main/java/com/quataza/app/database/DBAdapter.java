/*
 * Opens quataza.db at schema version 6 through a nested SQLiteOpenHelper and keeps the writable
 * handle in the public db field. The constructor registers itself as the static instance and
 * stores a MigrationAssistant in a static field before opening. Opening is what triggers the
 * helper's create, upgrade or downgrade callbacks, and those callbacks read that static field. A
 * new database gets the current table layout directly, while an existing one is walked between
 * versions by the assistant.
 */
package com.quataza.app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Holds a writable connection to quataza.db. getInstance returns null until the first adapter is
 * built, and after that always the most recent one.
 */
public class DBAdapter {

    protected static final String TAG = DBAdapter.class.getSimpleName();
    final Context context;
    private DatabaseHelper helper;
    public SQLiteDatabase db;

    private static MigrationAssistant migrationAssistant;
    private static DBAdapter instance;

    public DBAdapter(Context ctx) {
        this.context = ctx;
        // Set before the database is opened, so a getInstance call made during opening sees this
        // adapter with db still null.
        DBAdapter.instance = this;
        this.helper = new DatabaseHelper(context);
        // Must be assigned before getWritableDatabase below, since the helper callbacks reach the
        // assistant only through this static field.
        DBAdapter.migrationAssistant = new MigrationAssistant(context);
        // Opening runs onCreate when no database exists, onUpgrade when the stored version is
        // below 6 and onDowngrade when it is above 6.
        this.db = helper.getWritableDatabase();
    }

    public static DBAdapter getInstance() {
        return instance;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context) {
            super(context, "quataza.db", null, 6);
        }

        private static void createTables(SQLiteDatabase db) {
            db.execSQL(Schema.PersonTable.CREATE_TABLE_SQL);
            db.execSQL(Schema.VideoTagTable.CREATE_TABLE_SQL);
            db.execSQL(Schema.VideoTable.CREATE_TABLE_SQL);
            db.execSQL(Schema.VideoTagMappingTable.CREATE_TABLE_SQL);
            db.execSQL(Schema.VideoPersonMappingTable.CREATE_TABLE_SQL);
            db.execSQL(Schema.ActivityTable.CREATE_TABLE_SQL);
            db.execSQL(Schema.ActivityParentMappingTable.CREATE_TABLE_SQL);
            db.execSQL(Schema.AthleteMappingTable.CREATE_TABLE_SQL);

            db.execSQL("PRAGMA foreign_keys=ON;");

            Log.d(TAG, Schema.PersonTable.CREATE_TABLE_SQL);
            Log.d(TAG, Schema.VideoTagTable.CREATE_TABLE_SQL);
            Log.d(TAG, Schema.VideoTable.CREATE_TABLE_SQL);
            Log.d(TAG, Schema.VideoTagMappingTable.CREATE_TABLE_SQL);
            Log.d(TAG, Schema.VideoPersonMappingTable.CREATE_TABLE_SQL);
            Log.d(TAG, Schema.ActivityTable.CREATE_TABLE_SQL);
            Log.d(TAG, Schema.ActivityParentMappingTable.CREATE_TABLE_SQL);
            Log.d(TAG, Schema.AthleteMappingTable.CREATE_TABLE_SQL);
            Log.d(TAG, "Tables created!");
        }

        /**
         * IF EXISTS keeps each statement from failing when that table is absent, so onCreate can
         * drop before creating.
         */
        private static void dropTables(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS videos_person_map");
            db.execSQL("DROP TABLE IF EXISTS video_tags_map");
            db.execSQL("DROP TABLE IF EXISTS video_tags");
            db.execSQL("DROP TABLE IF EXISTS videos");
            db.execSQL("DROP TABLE IF EXISTS people");
            db.execSQL("DROP TABLE IF EXISTS activities");
            db.execSQL("DROP TABLE IF EXISTS activities_parent_map");
            db.execSQL("DROP TABLE IF EXISTS athlete_map_table");
            Log.d(TAG, "Tables Dropped!");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            dropTables(db);
            createTables(db);
            // With both versions at 6 the migration loop never runs, so a new database gets only
            // the tables built above.
            DBAdapter.migrationAssistant.runUpMigrations(db, 6, 6);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG,
                        "Upgrading database from version " + oldVersion + " to "
                        + newVersion);
            // Applies each step from oldVersion up to newVersion in order; for example, 4 to 6
            // runs the 4-to-5 step and then the 5-to-6 step.
            DBAdapter.migrationAssistant.runUpMigrations(db, oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG,
                        "Downgrading database from version " + oldVersion + " to "
                        + newVersion);
            // Walks back one version at a time; for example, 6 to 4 undoes the 5-to-6 step and
            // then the 4-to-5 step.
            DBAdapter.migrationAssistant.runDownMigrations(db, oldVersion, newVersion);
        }
    }
}
