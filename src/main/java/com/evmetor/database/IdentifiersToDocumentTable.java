/*
 * Stores the identifier key and value pairs of each document, one row per pair, tied to
 * documents_table by the document's local id. onCreate builds the table and an index on the
 * document key, and clear drops and rebuilds it. onUpgrade either wipes the table for schemas
 * older than 71 or adds only the index for schemas from 71 to 74.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class IdentifiersToDocumentTable {
    public static final String TABLE_NAME = "document_identifiers_table";

    public static final String COLUMN_LOCAL_ID = "_id";
    public static final String COLUMN_DOCUMENT_LOCAL_ID = "fk_document_id";
    public static final String COLUMN_IDENTIFIER_NAME = "identifier_key";
    public static final String COLUMN_IDENTIFIER_VALUE = "identifier_value";

    public static void onCreate(SQLiteDatabase database) {
        // The unique triple lets a document carry several values for one key, but not the same key
        // and value twice. Because the key may be null and SQLite treats nulls as distinct in
        // unique constraints, repeated null-key rows with the same value are still accepted. The
        // parent table and column are written as literals and must match the documents table's
        // definition.
        String createTable = "create table " + TABLE_NAME+"("+
                COLUMN_LOCAL_ID + " integer primary key autoincrement, " +
                COLUMN_DOCUMENT_LOCAL_ID + " integer not null, " +
                COLUMN_IDENTIFIER_NAME + " text null,"+
                COLUMN_IDENTIFIER_VALUE + " text not null, " +
                "unique ("+COLUMN_DOCUMENT_LOCAL_ID+" ,"+COLUMN_IDENTIFIER_NAME+","+COLUMN_IDENTIFIER_VALUE+")," +
                " FOREIGN KEY ("+COLUMN_DOCUMENT_LOCAL_ID+") REFERENCES documents_table (_document_id) ON DELETE CASCADE );";

        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createTable);
        } else {
            database.execSQL(createTable);
        }

        String createIndex = "CREATE INDEX identifiers_documents_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");";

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
            // Returns so that the index clear has just created is not created a second time, which
            // would fail.
            return;
        }

        if (oldVersion < 75)   {

            String createIndex = "CREATE INDEX identifiers_documents_index ON " + IdentifiersToDocumentTable.TABLE_NAME + "( " +
                    IdentifiersToDocumentTable.COLUMN_DOCUMENT_LOCAL_ID + ");";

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
