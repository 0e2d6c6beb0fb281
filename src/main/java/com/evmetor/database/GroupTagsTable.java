/*
 * Holds the tag strings attached to each group in their own table, keyed to groups_table. clear
 * drops the table and calls onCreate, so the table and its index come back together. onUpgrade
 * wipes schemas older than 71 and only adds the group index to schemas from 71 up to 74.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class GroupTagsTable {
    public static final String TABLE_NAME = "group_tags_table";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GROUP_LOCAL_ID = "fk_group_local_id";
    public static final String COLUMN_TAG = "tag";

    public static void onCreate(SQLiteDatabase database) {
        // Tags are unique per group, so inserting the same tag twice for one group violates the
        // constraint. Deleting the group cascades to its tags when foreign keys are enforced.
        String createTable = "create table " + TABLE_NAME+"("+
                COLUMN_ID + " integer primary key autoincrement, " +
                COLUMN_GROUP_LOCAL_ID + " integer not null, " +
                COLUMN_TAG + " text not null," +
                "unique ("+COLUMN_GROUP_LOCAL_ID+" ,"+COLUMN_TAG+")," +
                " FOREIGN KEY ("+COLUMN_GROUP_LOCAL_ID+") REFERENCES "+GroupsTable.TABLE_NAME+" ("+ GroupsTable.COLUMN_LOCAL_ID+") ON DELETE CASCADE );";

        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createTable);
        } else {
            database.execSQL(createTable);
        }

        String createIndex = "CREATE INDEX group_tags_index ON " + TABLE_NAME + "( " + COLUMN_GROUP_LOCAL_ID + ");";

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
            // Without this return, the block below would create group_tags_index a second time
            // right after clear made it, and the statement would fail.
            return;
        }

        if (oldVersion < 75)   {
            String createIndex = "CREATE INDEX group_tags_index ON " + GroupTagsTable.TABLE_NAME + "( " +
                    GroupTagsTable.COLUMN_GROUP_LOCAL_ID + ");";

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
        // Rebuilding through onCreate leaves an empty table rather than no table.
        onCreate(database);
    }
}
