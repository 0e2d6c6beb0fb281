/*
 * Defines the table of reading positions: the page, vertical position and date for a file, plus an
 * optional remote id and sync-state flags. onCreate builds the table and an index on the file
 * column. onUpgrade creates it for files older than 74, and clear drops and recreates it.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class ReadPositionTable {

    public static final String TABLE_NAME = "read_position_table";

    public static final String COLUMN_LOCAL_ID = "_read_position_id";

    public static final String COLUMN_REMOTE_ID = "read_position_remote_id";

    /**
     * Refers to files_table._file_id. Because of ON DELETE CASCADE and the foreign keys enabled in
     * the helper's onOpen, deleting a file row deletes its read position.
     */
    public static final String COLUMN_FILE_LOCAL_ID = "fk_read_position_file_local_id";

    public static final String COLUMN_DATE = "read_position_date";

    public static final String COLUMN_PAGE = "read_position_page";

    public static final String COLUMN_VERTICAL_POSITION = "read_position_vertical";

    /**
     * Holds ReadPositionSyncStateHelper flags; the default of 0 means clean.
     */
    public static final String COLUMN_SYNC_STATE = "read_position_sync_state";


    /**
     * The unique file id allows at most one position per file. The unique remote id still permits
     * many rows with a null remote id, because SQLite treats NULLs as distinct in unique
     * constraints.
     */
    public static final String createTableSql = "create table " + ReadPositionTable.TABLE_NAME + "("
            + COLUMN_LOCAL_ID + " integer primary key autoincrement, "
            + COLUMN_REMOTE_ID + " text null, "
            + COLUMN_FILE_LOCAL_ID + " integer not null,"
            + COLUMN_DATE + " INTEGER not null,"
            + COLUMN_PAGE + " INTEGER not null,"
            + COLUMN_VERTICAL_POSITION + " INTEGER not null,"
            + COLUMN_SYNC_STATE + " integer default " + ReadPositionSyncStateHelper.SYNC_STATE_CLEAN + ", "
            + "unique (" + COLUMN_REMOTE_ID + "), "
            + "unique (" + COLUMN_FILE_LOCAL_ID + "), "
            + "FOREIGN KEY (" + COLUMN_FILE_LOCAL_ID + ") REFERENCES files_table (_file_id) ON DELETE CASCADE "

            + ");";

    public static void onCreate(SQLiteDatabase db) {

        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(createTableSql);
        } else{
            SQLiteInstrumentation.execSQL(db, createTableSql);
        }
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("CREATE INDEX read_position_index ON " + TABLE_NAME + "( " + COLUMN_FILE_LOCAL_ID + ");");
        } else{
            SQLiteInstrumentation.execSQL(db, "CREATE INDEX read_position_index ON " + TABLE_NAME + "( " + COLUMN_FILE_LOCAL_ID + ");");
        }
    }

    /**
     * Only creates the table for files that predate it. Files at 74 or later already have it, so
     * any later column change needs its own version branch.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if(oldVersion < 74) {
            onCreate(db);
        }
    }

    public static void clear(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } else{
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
        }

        onCreate(db);
    }


}
