/*
 * Defines the table of recent search queries, each stored with a date and a kind, either tag or
 * string. onCreate builds it, onUpgrade creates it for files older than 80, and clear drops and
 * recreates it empty.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class RecentSearchesTable {

    public static final String TABLE_NAME = "recent_searches_table";

    public static final String COLUMN_ID = "_id";

    public static final String COLUMN_DATE = "date";

    public static final String COLUMN_QUERY = "query";

    /**
     * The only two values the CHECK on COLUMN_TYPE accepts; any other value fails the write.
     */
    public static final String TYPE_TAG = "tag";
    public static final String TYPE_STRING = "string";
    public static final String COLUMN_TYPE = "type";


    /**
     * Both branches build the same SQL. UNIQUE (type, query) lets the same text be stored once as
     * a tag and once as a string, but rejects a second identical pair.
     */
    public static void onCreate(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_DATE + " INTEGER not null,"
                    + COLUMN_QUERY + " TEXT NOT NULL, "
                    + COLUMN_TYPE + " TEXT NOT NULL CHECK (" + COLUMN_TYPE + " IN ('" + TYPE_STRING + "','" + TYPE_TAG + "')), UNIQUE (" + COLUMN_TYPE + ", " + COLUMN_QUERY +")"
                    + ");"
            );
        } else{
            SQLiteInstrumentation.execSQL(db, "create table " + TABLE_NAME + "(" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_DATE + " INTEGER not null," + COLUMN_QUERY + " TEXT NOT NULL, " + COLUMN_TYPE + " TEXT NOT NULL CHECK (" + COLUMN_TYPE + " IN ('" + TYPE_STRING + "','" + TYPE_TAG + "')), UNIQUE (" + COLUMN_TYPE + ", " + COLUMN_QUERY + "));");
        }
    }


    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Files at 80 or later already have the table and are left untouched.
        if(oldVersion < 80) {
            onCreate(db);
        }
    }

    public static void clear(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        } else{
            SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
        }
        // All saved searches are lost; the table comes back empty.
        onCreate(db);
    }
}
