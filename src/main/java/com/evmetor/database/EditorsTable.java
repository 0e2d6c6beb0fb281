/*
 * Defines and migrates the SQLite table of editor names, each row tied to a document row by its
 * local id. onCreate builds the table and its document-id index, clear drops and rebuilds them
 * empty, and onUpgrade brings an older schema up to date. Every statement goes through New Relic's
 * SQLiteInstrumentation wrapper.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class EditorsTable {
    public final static String TABLE_NAME = "editors_table";

    public final static String COLUMN_ID = BaseColumns._ID;
    public final static String COLUMN_DOCUMENT_LOCAL_ID = "fk_document_local_id";
    public final static String COLUMN_FIRSTNAME = "forename";
    public final static String COLUMN_SURNAME = "surname";

    /**
     * Discards all editor rows: the table is dropped if present and onCreate then recreates it
     * with its index, so the table exists again afterwards.
     */
    public static void clear(SQLiteDatabase db) {
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
		} else {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}
        onCreate(db);
	}

    public static void onCreate(SQLiteDatabase db) {
        String createTableSql = "create table " + TABLE_NAME + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_DOCUMENT_LOCAL_ID + " integer not null, "
            + COLUMN_FIRSTNAME + " text null,"
            + COLUMN_SURNAME + " text null, "
            + "FOREIGN KEY ("+ COLUMN_DOCUMENT_LOCAL_ID +") "
              + "REFERENCES documents_table (_document_id) ON DELETE CASCADE "
            + ");";
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, createTableSql);
		} else {
			db.execSQL(createTableSql);
		}


        // The index on the document id serves lookups of a document's editors; without IF NOT
        // EXISTS, creating it a second time fails.
        String createIndexSql = "CREATE INDEX editors_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");";
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, createIndexSql);
		} else {
			db.execSQL(createIndexSql);
		}
    }
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Schemas older than 71 are rebuilt from scratch and lose their rows, while versions 71 to
        // 74 keep their rows and only gain the index, so a version-73 database runs just the
        // second branch.
        if(oldVersion < 71) {
            clear(db);
        } 
        else if(oldVersion < 75) {
            String createIndexSql = "CREATE INDEX editors_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");";
			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL(db, createIndexSql);
			} else {
				db.execSQL(createIndexSql);
			}
        }
    }
}
