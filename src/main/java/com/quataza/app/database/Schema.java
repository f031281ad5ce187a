/*
 * Describes each table of the database as a Table subclass that supplies a name, a column list and
 * the SQL that creates the table. The shared base turns those into qualified names and into column
 * maps whose values are "column AS name" projection strings. Columns of the main table keep their
 * bare names, while those of a second, aliased table are renamed alias_column, which are the names
 * DatabaseObject reads back through getAliasColumn. buildCreateSQL gives every table an
 * autoincrement _id primary key, so each create SQL leaves _id out while ALL_COLUMNS includes it.
 */
package com.quataza.app.database;

import java.util.HashMap;

public class Schema {

    /**
     * Subclasses supply only the table name and column list; every other method here derives from
     * those two.
     */
    abstract static class Table {

        public abstract String getTableName();
        public abstract String[] getAllColumns();

        /**
         * Prefixes with the real table name; for example, email gives people.email.
         */
        public String getQualifiedColumn(String columnName) {
            return getTableName() + "." + columnName;
        }

        /**
         * Keys are qualified names, and each value aliases the column back to its bare name, so
         * people.email maps to people.email AS email. An existing entry with the same key is
         * replaced.
         */
        public void populatePrimaryColumnMap(HashMap<String, String> columnMap) {
            for (String columnName : getAllColumns()) {
                String qualifiedName = getQualifiedColumn(columnName);
                columnMap.put(qualifiedName, qualifiedName + " AS " + columnName);
            }
        }

        /**
         * Here the alias replaces the table name, and the result name swaps the dot for an
         * underscore. Alias p gives p.email mapped to p.email AS p_email, and p._id mapped to
         * p._id AS p__id.
         */
        public void populateSecondaryColumnMap(String secondaryTableAlias, HashMap<String, String> columnMap) {
            for (String columnName : getQualifiedColumns(secondaryTableAlias)) {
                columnMap.put(columnName, columnName + " AS " + columnName.replace(".", "_"));
            }
        }

        /**
         * Returns one name per ALL_COLUMNS entry, in the same order; a null alias uses the table
         * name, and any other alias replaces it.
         */
        public String[] getQualifiedColumns(String tableAlias) {
            String[] qualifiedColumns = new String[getAllColumns().length];
            int i = 0;
            for (String col : getAllColumns()) {
                if (tableAlias == null)
                    qualifiedColumns[i++] = getQualifiedColumn(col);
                else
                    qualifiedColumns[i++] = getAliasPrefixedColumn(tableAlias, col);
            }
            return qualifiedColumns;
        }

        public String[] getQualifiedTableColumns() {
            return getQualifiedColumns(null);
        }

        /**
         * Unlike getAliasColumn, this joins with a dot, which gives the form used inside SQL
         * rather than the result-column name.
         */
        public static String getAliasPrefixedColumn(String tableAlias, String columnName) {
            return tableAlias + "." + columnName;
        }

        /**
         * A null alias returns the bare name, which matches the AS names of the primary map;
         * otherwise it returns alias_column, which matches the secondary map.
         */
        public static String getAliasColumn(String tableAlias, String columnName) {
            if (tableAlias == null) {
                return columnName;
            }

            return tableAlias + "_" + columnName;
        }

        /**
         * columns is appended after the _id definition and a comma, so it must be non-empty and
         * must not define _id itself.
         */
        static String buildCreateSQL(String tableName, String columns) {
            return "create table " + tableName + " ("
                                       + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                       + columns
                                       + ");";
        }
    }

    public static class PersonTable extends Table {
        /**
         * g_id is NOT NULL and UNIQUE, so inserting a second person with the same g_id fails.
         */
        public static final String CREATE_TABLE_SQL = buildCreateSQL("people",
                "account_id text, "
                + "g_id text not null, "
                + "first_name text, "
                + "last_name text, "
                + "email text, "
                + "is_elite boolean, "
                + "is_featured boolean, "
                + "profile_pic_url text, "
                + "user_type text, "
                + "sport text, "
                + "joining_date integer DEFAULT null, "
                + "auth_token text DEFAULT null, "
                + "UNIQUE (g_id)");

        /**
         * Columns are found by name, so this order need not follow the create SQL, which lists
         * sport before joining_date.
         */
        public static final String[] ALL_COLUMNS =
                {   "_id",
                        "account_id",
                        "g_id",
                        "first_name",
                        "last_name",
                        "email",
                        "is_elite",
                        "is_featured",
                        "profile_pic_url",
                        "user_type",
                        "joining_date",
                        "sport",
                        "auth_token"
                };

        @Override
        public String getTableName() {
            return "people";
        }

        @Override
        public String[] getAllColumns() {
            return ALL_COLUMNS;
        }
    }

    public static class VideoTagTable extends Table {
        /**
         * tag_last_used has no default here, so every insert into a table created from this SQL
         * must supply it.
         */
        public static final String CREATE_TABLE_SQL = buildCreateSQL("video_tags",
                "tag_name text not null, "
                        + "sub_tag_name text, "
                        + "tag_last_used integer not null");

        /**
         * Listed with _id, which buildCreateSQL adds, so these four names cover the whole table.
         */
        public static final String[] ALL_COLUMNS =
                {   "_id",
                        "tag_name",
                        "sub_tag_name",
                        "tag_last_used"
                };

        @Override
        public String getTableName() {
            return "video_tags";
        }

        @Override
        public String[] getAllColumns() {
            return ALL_COLUMNS;
        }
    }

    public static class VideoTable extends Table {
        /**
         * video_id here is a text identifier with its own UNIQUE constraint; the integer video_id
         * columns in the mapping tables refer to _id instead.
         */
        public static final String CREATE_TABLE_SQL = buildCreateSQL("videos",
                "video_id text not null UNIQUE, "
                        + "notes text, "
                        + "recording_date integer not null, "
                        + "updated_date integer not null, "
                        + "video_type integer DEFAULT 0, "
                        + "view_count integer DEFAULT 0, "
                        + "like_count integer DEFAULT 0, "
                        + "video_status integer DEFAULT 0, "
                        + "is_review boolean DEFAULT 0, "
                        + "share_url text DEFAULT null, "
                        + "preview_video_url text DEFAULT null, "
                        + "thumbnail_url text DEFAULT null, "
                        + "video_url text DEFAULT null, "
                        + "video_short_id text DEFAULT null, "
                        + "is_archived boolean DEFAULT 0, "
                        + "privacy_type integer DEFAULT 0");

        /**
         * Holds the same 17 names as the created table, _id included, in a different order.
         */
        public static final String[] ALL_COLUMNS =
                {   "_id"
                        ,"video_id"
                        ,"notes"
                        ,"recording_date"
                        ,"updated_date"
                        ,"video_type"
                        ,"is_review"
                        ,"view_count"
                        ,"like_count"
                        ,"video_status"
                        ,"share_url"
                        ,"preview_video_url"
                        ,"thumbnail_url"
                        ,"video_url"
                        ,"video_short_id"
                        ,"privacy_type"
                        ,"is_archived"
                };

        @Override
        public String getTableName() {
            return "videos";
        }

        @Override
        public String[] getAllColumns() {
            return ALL_COLUMNS;
        }
    }

    public static class ActivityTable extends Table {
        /**
         * owner_id must be positive but has no foreign key, so SQLite checks only its sign.
         */
        public static final String CREATE_TABLE_SQL = buildCreateSQL("activities",
                "activity_guid text not null UNIQUE, "
                + "comment text, "
                + "performed_time integer not null, "
                + "action_url text, "
                + "is_read boolean, "
                + "activity_type integer not null, "
                + "owner_id integer not null CHECK (owner_id > 0)");

        public static final String[] ALL_COLUMNS =
                {   "_id"
                        ,"activity_guid"
                        ,"comment"
                        ,"performed_time"
                        ,"action_url"
                        ,"is_read"
                        ,"activity_type"
                        ,"owner_id"
                };

        @Override
        public String getTableName() {
            return "activities";
        }

        @Override
        public String[] getAllColumns() {
            return ALL_COLUMNS;
        }
    }

    public static class ActivityParentMappingTable extends Table {
        /**
         * parent_id has no foreign key and may be NULL. SQLite treats NULLs as distinct in a
         * UNIQUE constraint, so one activity may have several rows with a NULL parent_id.
         */
        public static final String CREATE_TABLE_SQL = buildCreateSQL("activities_parent_map",
                "activity_id integer not null CHECK (activity_id > 0), "
                        + "parent_type integer not null, "
                        + "parent_id integer, "
                        + "FOREIGN KEY (activity_id) REFERENCES activities(_id), "
                        + "UNIQUE (activity_id, parent_id)");

        public static final String[] ALL_COLUMNS =
                {   "_id"
                        ,"activity_id"
                        ,"parent_id"
                        ,"parent_type"
                };

        @Override
        public String getTableName() {
            return "activities_parent_map";
        }

        @Override
        public String[] getAllColumns() {
            return ALL_COLUMNS;
        }
    }

    public static class VideoTagMappingTable extends Table {
        /**
         * The UNIQUE pair stops the same tag being attached to one video twice; both ids must be
         * positive and refer to rows in videos and video_tags.
         */
        public static final String CREATE_TABLE_SQL = buildCreateSQL("video_tags_map",
                "video_id integer not null CHECK (video_id > 0), "
                        + "video_tag_id integer not null CHECK (video_tag_id > 0), "
                        + "FOREIGN KEY (video_tag_id) REFERENCES video_tags(_id), "
                        + "FOREIGN KEY (video_id) REFERENCES videos(_id), "
                        + "UNIQUE (video_id, video_tag_id)");

        public static final String[] ALL_COLUMNS =
                {   "_id"
                ,"video_id"
                ,"video_tag_id"
                };

        @Override
        public String getTableName() {
            return "video_tags_map";
        }

        @Override
        public String[] getAllColumns() {
            return ALL_COLUMNS;
        }
    }

    public static class VideoPersonMappingTable extends Table {
        /**
         * The UNIQUE pair allows one row per video and account. A NULL owner or athlete id passes
         * its CHECK, and rows with a NULL video_account_id are not limited by the UNIQUE, since
         * SQLite treats NULLs as distinct.
         */
        public static final String CREATE_TABLE_SQL = buildCreateSQL("videos_person_map",
                "video_id integer not null, "
                        + "video_owner_id"
                            + " integer CHECK (video_owner_id > 0), "
                        + "video_account_id integer DEFAULT null, "
                        + "video_athlete_id"
                            + " integer CHECK (video_athlete_id > 0), "
                        + "video_source_type integer DEFAULT 0, "
                        + "FOREIGN KEY (video_athlete_id) REFERENCES people(_id), "
                        + "FOREIGN KEY (video_owner_id) REFERENCES people(_id), "
                        + "FOREIGN KEY (video_account_id) REFERENCES people(_id), "
                        + "FOREIGN KEY (video_id) REFERENCES videos(_id), "
                        + "UNIQUE (video_id, video_account_id)");

        public static final String[] ALL_COLUMNS =
                {   "_id"
                        ,"video_id"
                        ,"video_account_id"
                        ,"video_owner_id"
                        ,"video_athlete_id"
                        ,"video_source_type"
                };

        @Override
        public String getTableName() {
            return "videos_person_map";
        }

        @Override
        public String[] getAllColumns() {
            return ALL_COLUMNS;
        }
    }

    public static class AthleteMappingTable extends Table {
        /**
         * Only athlete_id references people; owner_id must merely be positive when set.
         */
        public static final String CREATE_TABLE_SQL = buildCreateSQL("athlete_map_table",
                "athlete_id integer CHECK (athlete_id > 0), "
                        + "owner_id integer CHECK (owner_id > 0), "
                        + "FOREIGN KEY (athlete_id) REFERENCES people(_id)");

        public static final String[] ALL_COLUMNS ={
                "_id",
                "athlete_id",
                "owner_id"
        };

        @Override
        public String getTableName() {
            return "athlete_map_table";
        }

        @Override
        public String[] getAllColumns() {
            return ALL_COLUMNS;
        }

    }
}
