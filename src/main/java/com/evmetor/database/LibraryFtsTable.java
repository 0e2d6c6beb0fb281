/*
 * Creates an FTS3 full-text search table of document text fields, with the document's local id
 * kept as an ordinary column to link matches back to documents. clear drops and rebuilds the
 * table. onUpgrade wipes it for schemas older than 73, a later cut-off than the 71 used by the
 * other tables here.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class LibraryFtsTable {
    public static final String TABLE_NAME = "documents_fts_table";

    public static final String COLUMN_LOCAL_ID = "_document_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TAGS = "tags";
    public static final String COLUMN_AUTHORS = "authors";
    public static final String COLUMN_ABSTRACT = "abstract";
    public static final String COLUMN_SOURCE = "source";
    public static final String COLUMN_YEAR = "year";
    public static final String COLUMN_LAST_MODIFIED = "last_modified";

    public static void onCreate(SQLiteDatabase database) {
        // As a virtual table it has no foreign key or unique constraint, so nothing cascades from
        // the documents table, a document id can appear in more than one row, and the id column
        // gets no separate index.
        String createTable = "CREATE VIRTUAL TABLE " + TABLE_NAME + " USING fts3 (" +
                COLUMN_TITLE + " text not null," +
                COLUMN_TAGS + " TEXT, " +
                COLUMN_AUTHORS + " text," +
                COLUMN_ABSTRACT + " text null," +
                COLUMN_SOURCE+" text null," +
                COLUMN_YEAR+" integer null," +
                COLUMN_LAST_MODIFIED+" text null, " +
                COLUMN_LOCAL_ID + " integer  );";

        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createTable);
        } else {
            database.execSQL(createTable);
        }
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        /*
        Upgrading from below version 73 is not supported. The table is simply wiped.
         */
        if (oldVersion < 73) {
            // The wipe leaves an empty search table, so it holds no rows until they are inserted
            // again.
            clear(database);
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
