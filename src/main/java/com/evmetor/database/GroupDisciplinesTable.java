/*
 * Creates and migrates a table that ties discipline strings to group rows, one row per group and
 * discipline pair. onCreate builds the table and an index on the group key, clear drops it and
 * rebuilds it empty through onCreate, and onUpgrade chooses between a wipe and adding only the
 * index, based on the old schema version.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class GroupDisciplinesTable {
    public static final String TABLE_NAME = "group_disciplines_table";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_GROUP_LOCAL_ID = "fk_group_local_id";
    public static final String COLUMN_GROUP_DISCIPLINE = "group_discipline";

    public static void onCreate(SQLiteDatabase database) {
        // The unique pair rejects a repeated discipline for one group. ON DELETE CASCADE removes a
        // group's rows along with its groups_table row, but SQLite applies this only while foreign
        // key enforcement is on.
        String createTable = "create table " + TABLE_NAME+"("+
                COLUMN_ID + " integer primary key autoincrement, " +
                COLUMN_GROUP_LOCAL_ID + " integer not null, " +
                COLUMN_GROUP_DISCIPLINE + " text not null," +
                "unique ("+COLUMN_GROUP_LOCAL_ID+" ,"+COLUMN_GROUP_DISCIPLINE+")," +
                " FOREIGN KEY ("+COLUMN_GROUP_LOCAL_ID+") REFERENCES "+GroupsTable.TABLE_NAME+" ("+ GroupsTable.COLUMN_LOCAL_ID+") ON DELETE CASCADE );";

        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createTable);
        } else {
            database.execSQL(createTable);
        }

        String createIndex = "CREATE INDEX group_disciplines_index ON " + TABLE_NAME + "( " + COLUMN_GROUP_LOCAL_ID + ");";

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
            // The return is needed because clear has already built group_disciplines_index;
            // falling through would run CREATE INDEX again, and SQLite fails on an index that
            // already exists.
            return;
        }

        // Example: stored version 73 keeps its rows and only gains the index, while version 75 or
        // later changes nothing.
        if (oldVersion < 75)   {
            String createIndex = "CREATE INDEX group_disciplines_index ON " + GroupDisciplinesTable.TABLE_NAME + "( " +
                    GroupDisciplinesTable.COLUMN_GROUP_LOCAL_ID + ");";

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
