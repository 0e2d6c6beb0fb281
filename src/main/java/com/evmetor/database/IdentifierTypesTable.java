/*
 * Keeps a lookup table of identifier type names with optional descriptions. onCreate creates it,
 * clear rebuilds it empty, and onUpgrade wipes it only for schemas older than 71.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class IdentifierTypesTable {
    public static final String TABLE_NAME = "identifier_types_table";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";

    public static void onCreate(SQLiteDatabase database) {
        // The name is the primary key, so each type name is stored at most once, and lookups by
        // name use the key's own index without a separate CREATE INDEX.
        String createTable = "create table " + TABLE_NAME+"("+
                COLUMN_NAME + " text primary key,"+
                COLUMN_DESCRIPTION + " text null );";

        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, createTable);
        } else {
            database.execSQL(createTable);
        }
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        /*
        Upgrading from below version 71 is not supported. The table is simply wiped.
         */
        if (oldVersion < 71) {
            clear(database);
        }

    }

    public static void clear(SQLiteDatabase database) {
        if ( database instanceof SQLiteDatabase ) {
            SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS " + TABLE_NAME);
        } else {
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        // clear leaves the table empty, because onCreate seeds no rows.
        onCreate(database);
    }
}
