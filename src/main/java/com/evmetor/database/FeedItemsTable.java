/*
 * Defines the SQLite table of feed items, each holding a remote id, an image blob, a display name
 * and a title text. onCreate builds the table, clear empties it by dropping and recreating it, and
 * onUpgrade applies version steps through New Relic's SQLiteInstrumentation wrapper.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class FeedItemsTable {
    public final static String TABLE_NAME = "feed_items_table";

    public final static String COLUMN_ID = BaseColumns._ID;
    public final static String COLUMN_REMOTE_ID = "remote_id";
    public final static String COLUMN_IMAGE = "item_image";
    public final static String COLUMN_NAME = "display_name";
    public final static String COLUMN_TITLE_TEXT = "item_title_text";

	public static void clear(SQLiteDatabase db) {
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
		} else {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}
        onCreate(db);
	}

    public static void onCreate(SQLiteDatabase db) {
        // Every column except the autoincrement id is NOT NULL, so an insert must supply all four
        // values or SQLite rejects the row.
        String createTableSql = "create table " + TABLE_NAME + "("
                                +COLUMN_ID+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
                                +COLUMN_REMOTE_ID+ " TEXT NOT NULL,"
                                +COLUMN_IMAGE+ " BLOB NOT NULL, "
                                +COLUMN_NAME+ " TEXT NOT NULL, "
                                +COLUMN_TITLE_TEXT+ " TEXT NOT NULL);";
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, createTableSql);
		} else {
			db.execSQL(createTableSql);
		}
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both checks run in turn: a database at version 83 first gets the table created and then,
        // since 83 is also below 85, dropped, while one at version 84 only has the table dropped.
        if(oldVersion < 84) {
            onCreate(db);
        }
        if(oldVersion < 85) {
			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
			} else {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			}
        }
    }
}
