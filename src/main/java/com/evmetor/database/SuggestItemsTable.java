/*
 * Defines the table of suggested documents, each with a remote id, title, authors and source year.
 * onCreate builds it and clear drops and recreates it empty. onUpgrade's two version steps decide
 * whether an upgraded file keeps it.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class SuggestItemsTable {

    public static final String TABLE_NAME = "suggest_items_table";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_REMOTE_ID = "remote_id";

    public static final String COLUMN_DOC_TITLE = "document_title";

    public static final String COLUMN_AUTHORS = "document_authors";

    public static final String COLUMN_SOURCE_YEAR = "document_source_year";


    /**
     * Every column except _id is NOT NULL, so an insert that leaves any of them out fails.
     */
    public static void onCreate(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_REMOTE_ID + " TEXT NOT NULL,"
                    + COLUMN_DOC_TITLE + " TEXT NOT NULL, "
                    + COLUMN_AUTHORS + " TEXT NOT NULL, "
                    + COLUMN_SOURCE_YEAR + " TEXT NOT NULL"
                    + ");"
            );
        } else{
            SQLiteInstrumentation.execSQL(db, "create table " + TABLE_NAME + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_REMOTE_ID + " TEXT NOT NULL," + COLUMN_DOC_TITLE + " TEXT NOT NULL, " + COLUMN_AUTHORS + " TEXT NOT NULL, " + COLUMN_SOURCE_YEAR + " TEXT NOT NULL" + ");");
        }
    }


    /**
     * Worked cases: from 83, the table is created and then dropped; from 84, it is only dropped;
     * from 85 on, nothing runs. Any upgrade from below 85 therefore ends without the table, and
     * clear, called by both reset methods of the helper, builds it again.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if(oldVersion < 84) {
            onCreate(db);
        }

        if(oldVersion < 85) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            } else{
                SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
            }
        }
    }

    /**
     * Removes every suggestion row and rebuilds the table through onCreate.
     */
    public static void clear(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } else{
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        onCreate(db);
    }
}
