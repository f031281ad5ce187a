/*
 * Moves an existing database between schema versions one step at a time. Each array entry holds
 * the up and down step between two adjacent versions, with entry k linking versions k+1 and k+2.
 * The two run methods map a version number onto that index and call the steps in order. Steps that
 * remove columns share one routine that renames, recreates, copies and drops the table. The
 * context is kept for the 2-to-3 step, which builds a default tag from it.
 */
package com.quataza.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.quataza.app.models.Person;
import com.quataza.app.models.Video;
import com.quataza.app.models.VideoTag;
import com.quataza.app.utils.LoginUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MigrationAssistant {

    protected static final String TAG = MigrationAssistant.class.getSimpleName();

    //index 0 is skipped. Even the 1st table version is index 1
    private Migration[] MIGRATIONS = {new Migration_1_2(), new Migration_2_3(), new Migration_3_4(), new Migration_4_5(), new Migration_5_6()};
    /**
     * Used only by Migration_2_3 to build the default tag.
     */
    private Context context;

    public MigrationAssistant(Context context) {
        this.context = context;
    }

    public void runUpMigrations(SQLiteDatabase db, int previousVersion, int newVersion) {
        // Version i is raised to i+1 by entry i-1, so going from 3 to 6 applies entries 2, 3 and
        // 4, which are the 3-4, 4-5 and 5-6 steps.
        for (int i = previousVersion;i < newVersion;i ++) {
            // Versions with no entry are skipped; with five entries, a start at 6 or higher
            // applies nothing.
            if  (MIGRATIONS.length < i) {
                continue;
            }

            Migration migration = MIGRATIONS[i - 1];

            if (migration == null) {
                continue;
            }

            Log.d(TAG, "Applying up migration #" + i);
            migration.applyUpMigration(db);
        }
    }

    public void runDownMigrations(SQLiteDatabase db, int previousVersion, int newVersion) {
        // Version i is lowered to i-1 by the down step of entry i-2, so going from 6 to 4 runs
        // entry 4 and then entry 3.
        for (int i = previousVersion;i > newVersion;i --) {
            // A version more than one past the last entry, such as 7 with five entries, is
            // skipped.
            if  (MIGRATIONS.length < i - 1) {
                continue;
            }

            Migration migration = MIGRATIONS[i - 2];

            if (migration == null) {
                continue;
            }

            Log.d(TAG, "Applying down migration #" + i);
            migration.applyDownMigration(db);
        }
    }

    private interface Migration {
        void applyUpMigration(SQLiteDatabase db);
        void applyDownMigration(SQLiteDatabase db);
    }

    private static class MigrationUtils {

        private static List<String> getTableColumns(SQLiteDatabase sqLiteDatabase, String table) {
            ArrayList<String> columns = new ArrayList<>();
            String cmd = "pragma table_info(" + table + ");";
            Cursor cur = sqLiteDatabase.rawQuery(cmd, null);

            while (cur.moveToNext()) {
                columns.add(cur.getString(cur.getColumnIndex("name")));
            }
            cur.close();

            return columns;
        }

        /**
         * Rebuilds tableName without the listed columns. newTableSql must create a table with that
         * same name holding every kept column, or the copy fails. Columns it defines that were not
         * copied get their declared default or null. Because _id is among the copied columns, row
         * ids survive and rows in other tables that point at them stay matched.
         */
        private static void dropColumn(SQLiteDatabase db, String newTableSql, String tableName, String[] columnsToRemove){
            List<String> columns = getTableColumns(db,tableName);
            // removeAll drops every occurrence of each listed name and ignores names that are not
            // present.
            columns.removeAll(Arrays.asList(columnsToRemove));
            String columnSeperator = TextUtils.join(",", columns);

            // 1. rename the current table
            db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");

            // 2. create a new table with the same columns you didn't delete
            db.execSQL(newTableSql);

            // 3. Copy all the data
            db.execSQL("INSERT INTO " + tableName + "(" + columnSeperator + ") SELECT " + columnSeperator + " FROM " + tableName + "_old;");

            // 4. delete the old table
            db.execSQL("DROP TABLE " + tableName + "_old;");
        }
    }

    /**
     * Adds and removes the people.joining_date column.
     */
    private class Migration_1_2 implements Migration {

        @Override
        public void applyUpMigration(SQLiteDatabase db) {
            db.execSQL("ALTER TABLE people ADD joining_date integer DEFAULT null");
        }

        @Override
        public void applyDownMigration(SQLiteDatabase db) {
            MigrationUtils.dropColumn(db,
                    Schema.PersonTable.CREATE_TABLE_SQL,
                    "people",
                    new String[]{"joining_date"});
        }
    }

    private class Migration_2_3 implements Migration {

        private void updateDBVideosWithTypeInfo(SQLiteDatabase db) {
            // Stores the enum's ordinal, so stored numbers change meaning if the VideoType
            // constants are reordered.
            db.execSQL("UPDATE videos SET video_type = " + Video.VideoType.UGC.ordinal() + " WHERE video_type IS NULL");
        }

        private void updateOwnerForOrphanDBVideos(SQLiteDatabase db) {
            String accountId = String.valueOf(LoginUtils.getLoggedInAccountId());
            String ownerIdQuery = "(SELECT _id from people WHERE account_id = ?)";

            // The logged-in account id is bound to both placeholders. The subquery finds the
            // people row with that account_id, and both columns get its _id; with no such person
            // both stay NULL.
            db.execSQL("UPDATE videos_person_map " +
                    "SET video_owner_id = " + ownerIdQuery + ", " +
                             "video_account_id = " + ownerIdQuery + " " +
                    "WHERE video_account_id IS NULL",
                    new Object[]{accountId, accountId});
        }

        private void updateAthleteForOrphanDBVideos(SQLiteDatabase db) {
            // With no person whose g_id matches, the subquery yields NULL and these rows stay
            // unassigned.
            String athleteIdQuery = "(SELECT _id from people WHERE g_id = '" + "UNKNOWN_ATHLETE" + "')";

            db.execSQL("UPDATE videos_person_map " +
                    "SET video_athlete_id = " + athleteIdQuery + " " +
                    "WHERE video_athlete_id IS NULL");
        }

        private void createUnknownAthlete(SQLiteDatabase db) {
            Person unknownAthlete = Person.getUnknownPersonObj();
            ContentValues values = new ContentValues();
            unknownAthlete.fillInContentValues(values);
            // sport and auth_token come with versions 4 and 6; at version 2 people lacks them.
            values.remove("sport");
            values.remove("auth_token");
            // A failed insert returns -1 here instead of throwing.
            db.insert("people", null, values);
        }

        private void defaultTagAllVideos(SQLiteDatabase db) {
            // Create the default tag
            VideoTag defaultTag = VideoTag.getDefaultTag(MigrationAssistant.this.context);
            ContentValues values = new ContentValues();
            defaultTag.fillInContentValues(values);
            // tag_last_used comes with version 4.
            values.remove("tag_last_used");
            // The new tag's row id goes into one mapping row per video; for example, videos with
            // _id 1 and 2 and tag row 7 give rows (1, 7) and (2, 7).
            long rowId = db.insert("video_tags", null, values);

            db.execSQL("INSERT INTO video_tags_map(" +
                            "video_id ," +
                            "video_tag_id" +
                       ") " +
                       "SELECT _id ," + rowId + " " +
                       "FROM videos;");
        }

        /**
         * Order matters here. The columns are added before the owner update, which writes
         * video_account_id. The unknown athlete is inserted before the athlete update looks it up.
         * The videos rebuild keeps _id, so tag and person mappings written before it still point
         * at the right rows.
         */
        @Override
        public void applyUpMigration(SQLiteDatabase db) {
            // Updating to the new VideoPersonMapTables
            db.execSQL("ALTER TABLE videos_person_map ADD video_source_type integer DEFAULT 0");
            db.execSQL("ALTER TABLE videos_person_map ADD video_account_id integer DEFAULT null");
            db.execSQL("ALTER TABLE videos ADD is_review boolean DEFAULT 0");
            db.execSQL("ALTER TABLE videos ADD is_archived boolean DEFAULT 0");

            // Updating DB videos with type information
            updateDBVideosWithTypeInfo(db);
            // If any videos do not have owner info, assign logged-in user as the owner
            updateOwnerForOrphanDBVideos(db);
            // Create an Unknown Athlete
            createUnknownAthlete(db);
            // If any videos do not have athlete info, assign Unknown Athlete as the athlete
            updateAthleteForOrphanDBVideos(db);
            // Add a default tag to all videos
            defaultTagAllVideos(db);

            // Drop video string columns
            MigrationUtils.dropColumn(db,
                    Schema.VideoTable.CREATE_TABLE_SQL,
                    "videos",
                    new String[]{"title", "directory", "source_type"});

            //Run latest schema create tables for added tables
            db.execSQL(Schema.ActivityTable.CREATE_TABLE_SQL);
            // Activity tables are created from the current schema SQL rather than a separate
            // version 3 layout.
            db.execSQL(Schema.ActivityParentMappingTable.CREATE_TABLE_SQL);
        }

        @Override
        public void applyDownMigration(SQLiteDatabase db) {
            // Updating to use old VideoPersonMapTables
            db.execSQL("ALTER TABLE videos ADD title text DEFAULT null");
            db.execSQL("ALTER TABLE videos ADD directory text DEFAULT null");
            db.execSQL("ALTER TABLE videos ADD source_type integer DEFAULT null");
            db.execSQL("UPDATE videos_person_map " +
                    "SET video_athlete_id = NULL");
            db.execSQL("UPDATE videos " +
                    "SET video_type = NULL");

            // The mapping layout is spelled out inline, so the rebuilt table has neither
            // video_account_id nor video_source_type, nor the foreign key and UNIQUE constraint
            // tied to them.
            MigrationUtils.dropColumn(db,
                    Schema.VideoPersonMappingTable.buildCreateSQL("videos_person_map",
                            "video_id integer not null, "
                                    + "video_owner_id integer CHECK (video_owner_id > 0), "
                                    + "video_athlete_id integer CHECK (video_athlete_id > 0), "
                                    + "FOREIGN KEY (video_athlete_id) REFERENCES people(_id), "
                                    + "FOREIGN KEY (video_owner_id) REFERENCES people(_id), "
                                    + "FOREIGN KEY (video_id) REFERENCES videos(_id)"),
                    "videos_person_map",
                    new String[]{"video_source_type", "video_account_id"});
        }
    }

    private class Migration_3_4 implements Migration {

        /**
         * SQLite accepts a NOT NULL column added to an existing table only when it has a non-null
         * default, hence DEFAULT 0 below.
         */
        @Override
        public void applyUpMigration(SQLiteDatabase db) {
            // Adding a field to keep track of when the tag was last used
            db.execSQL("ALTER TABLE video_tags ADD tag_last_used integer not null DEFAULT 0");
            // Added as nullable, so existing people read NULL for sport.
            db.execSQL("ALTER TABLE people ADD sport text");
        }

        @Override
        public void applyDownMigration(SQLiteDatabase db) {
            // Dropping the tag last used field and sport field
            MigrationUtils.dropColumn(db,
                    Schema.VideoTagTable.CREATE_TABLE_SQL,
                    "video_tags",
                    new String[]{"tag_last_used"});

            MigrationUtils.dropColumn(db,
                    Schema.PersonTable.CREATE_TABLE_SQL,
                    "people",
                    new String[]{"sport"});
        }
    }

    private class Migration_4_5 implements Migration {

        @Override
        public void applyUpMigration(SQLiteDatabase db) {
            // Recreate the athlete map table
            db.execSQL("DROP TABLE if exists athlete_map");
            // The mapping table is created from the current schema after any athlete_map table is
            // dropped; IF EXISTS keeps the drop from failing when there is none.
            db.execSQL(Schema.AthleteMappingTable.CREATE_TABLE_SQL);
        }

        /**
         * Empty, so a downgrade past version 5 leaves the athlete mapping table in place.
         */
        @Override
        public void applyDownMigration(SQLiteDatabase db) {
            // No down migration for this change
        }
    }

    private class Migration_5_6 implements Migration {

        @Override
        public void applyUpMigration(SQLiteDatabase db) {
            // Existing people read NULL for auth_token.
            db.execSQL("ALTER TABLE people ADD auth_token text DEFAULT null");
        }

        @Override
        public void applyDownMigration(SQLiteDatabase db) {
            MigrationUtils.dropColumn(db,
                    Schema.PersonTable.CREATE_TABLE_SQL,
                    "people",
                    new String[]{"auth_token"});
        }
    }
}
