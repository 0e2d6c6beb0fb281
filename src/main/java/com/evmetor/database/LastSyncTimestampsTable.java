/*
 * Holds one row per group with four numeric timestamp columns; a group's row is removed with the
 * group while foreign keys are enforced. onCreate builds the table and a group index, and clear
 * drops and recreates it empty. onUpgrade wipes schemas older than 71 or only adds the index to
 * schemas from 71 to 74.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class LastSyncTimestampsTable {
    public static final String TABLE_NAME = "last_sync_timestamps_table";

    public static final String COLUMN_ID = "_id";
    /**
     * This column is spelled fk_groupLocalId, unlike fk_group_local_id in the other group-keyed
     * tables, so queries must use this constant rather than a shared name.
     */
    public static final String COLUMN_GROUP_LOCAL_ID = "fk_groupLocalId";
    public static final String COLUMN_LAST_NOT_TRASHED_DOCS_DATE = "not_trashed_docs";
    public static final String COLUMN_LAST_TRASHED_DOCS_DATE = "trashed_docs";
    public static final String COLUMN_LAST_FILES_DATE = "files";
    public static final String COLUMN_LAST_ANNOTATIONS_DATE = "annotations";

    public static void onCreate(SQLiteDatabase database) {
        // The unique group key allows at most one row per group, so new timestamps for a group
        // must update or replace its existing row. The type name number gives these columns
        // NUMERIC affinity, so stored numbers keep a numeric type.
        String createTable = "create table " + TABLE_NAME+"("+
                COLUMN_ID + " integer primary key autoincrement, " +
                COLUMN_GROUP_LOCAL_ID + " integer not null, " +
                COLUMN_LAST_NOT_TRASHED_DOCS_DATE + " number,"+
                COLUMN_LAST_TRASHED_DOCS_DATE + " number,"+
                COLUMN_LAST_FILES_DATE + " number,"+
                COLUMN_LAST_ANNOTATIONS_DATE + " number,"+
                "unique ("+COLUMN_GROUP_LOCAL_ID+")," +
                " FOREIGN KEY ("+COLUMN_GROUP_LOCAL_ID+") REFERENCES "+GroupsTable.TABLE_NAME+" ("+ GroupsTable.COLUMN_LOCAL_ID+") ON DELETE CASCADE );";

        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createTable);
        } else {
            database.execSQL(createTable);
        }

        String createIndex = "CREATE INDEX last_sync_index ON " + TABLE_NAME + "( " + COLUMN_GROUP_LOCAL_ID + ");";

        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createIndex);
        } else {
            database.execSQL(createIndex);
        }
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        /*
        Upgrading from below version 71 is not supported. The table is simply wiped.
         */
        if (oldVersion < 71) {
            clear(database);
            // Stops after the wipe because clear has already made last_sync_index, and creating it
            // again would fail.
            return;
        }

        // Example: a schema at version 74 keeps its timestamps and gains the index.
        if (oldVersion < 75)   {
            String createIndex = "CREATE INDEX last_sync_index ON " + LastSyncTimestampsTable.TABLE_NAME + "( " +
                    LastSyncTimestampsTable.COLUMN_GROUP_LOCAL_ID + ");";

            if ( database instanceof SQLiteDatabase ) {
                SQLiteInstrumentation.execSQL(database, createIndex);
            } else {
                database.execSQL(createIndex);
            }
        }
    }

    public static void clear(SQLiteDatabase database) {
        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS " + TABLE_NAME);
        } else {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        onCreate(database);
    }
}
