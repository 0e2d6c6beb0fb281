/*
 * Defines the table holding websites for documents, one row per website, with an index on the
 * document id for finding a document's websites. clear drops and rebuilds it, and onUpgrade
 * chooses between a rebuild and adding only the index by old version.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DocumentWebsitesTable {

    public static final String TABLE_NAME = "document_websites_table";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_DOCUMENT_LOCAL_ID = "fk_document_local_id";
	public static final String COLUMN_WEBSITE = "website";

	public static void clear(SQLiteDatabase database) {
		if ( !( database instanceof SQLiteDatabase ) ) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		} else {
			SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS " + TABLE_NAME);
		}
		onCreate(database);
	}

	/**
	 * Below 71 the table is rebuilt empty, and the index is made inside onCreate; from 71 to 74
	 * existing rows stay and only the index is added; from 75 on nothing runs.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (oldVersion < 71) {
			clear(database);
		} else if (oldVersion < 75) {
			createIndex(database);
		}
	}

	public static void onCreate(SQLiteDatabase database) {
		// Each website row points at a documents_table local id and is removed with that document
		// through ON DELETE CASCADE when foreign keys are enforced.
		String createTableStatement = "create table " + TABLE_NAME + "(" + COLUMN_ID + " integer primary key autoincrement, " +

        COLUMN_DOCUMENT_LOCAL_ID + " integer not null, " + COLUMN_WEBSITE + " text not null," +

        "FOREIGN KEY (" + COLUMN_DOCUMENT_LOCAL_ID + ") REFERENCES "
                + DocumentsTable.TABLE_NAME + " (" + DocumentsTable.COLUMN_LOCAL_ID + ") ON DELETE CASCADE " +

        ");";

		if ( !( database instanceof SQLiteDatabase ) ) {
			database.execSQL(createTableStatement);
		} else {
			SQLiteInstrumentation.execSQL(database, createTableStatement);
		}

		createIndex(database);
	}

	private static void createIndex(SQLiteDatabase database) {
		String createIndex = "CREATE INDEX document_websites_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");";
		if ( !( database instanceof SQLiteDatabase ) ) {
			database.execSQL(createIndex);
		} else {
			SQLiteInstrumentation.execSQL(database, createIndex);
		}
	}
}
