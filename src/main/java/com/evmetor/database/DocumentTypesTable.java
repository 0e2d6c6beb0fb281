/*
 * Creates the lookup table of document types keyed by name and seeds it with one default type,
 * journal. clear drops the table and recreates it, so the seed row comes back but any other types
 * are lost; onUpgrade does this for old versions below 71.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class DocumentTypesTable {

    public static final String TABLE_NAME = "document_types_table";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_DESCRIPTION = "description";

	/**
	 * The documents table uses this name as the default for its type column, so the seeded row
	 * matches what a document gets when no type is given.
	 */
	public static final String DOC_TYPE_DEFAULT_NAME = "journal";
	public static final String DOC_TYPE_DEFAULT_DESCRIPTION = "Journal article";

	public static void clear(SQLiteDatabase database) {
		if ( !( database instanceof SQLiteDatabase ) ) {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		} else {
			SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS " + TABLE_NAME);
		}
		onCreate(database);
	}

	public static void onCreate(SQLiteDatabase database) {
		String createTableStatement = "create table " + TABLE_NAME + "(" + COLUMN_NAME + " text primary key," +

        COLUMN_DESCRIPTION + " text null " +

        ");";

		if ( !( database instanceof SQLiteDatabase ) ) {
			database.execSQL(createTableStatement);
		} else {
			SQLiteInstrumentation.execSQL(database, createTableStatement);
		}

        // Runs right after the table is created, so a new or cleared table always starts with this
        // one row; the values are constants spliced straight into the SQL text.
        if ( !( database instanceof SQLiteDatabase ) ) {
            database.execSQL("INSERT INTO " + DocumentTypesTable.TABLE_NAME + "(" + DocumentTypesTable.COLUMN_NAME + ", "
                    + DocumentTypesTable.COLUMN_DESCRIPTION + ") VALUES ('" + DocumentTypesTable.DOC_TYPE_DEFAULT_NAME
                    + "', '" + DocumentTypesTable.DOC_TYPE_DEFAULT_DESCRIPTION + "')");
        } else {
            SQLiteInstrumentation.execSQL(database, "INSERT INTO " + DocumentTypesTable.TABLE_NAME + "(" + DocumentTypesTable.COLUMN_NAME + ", "
                    + DocumentTypesTable.COLUMN_DESCRIPTION + ") VALUES ('" + DocumentTypesTable.DOC_TYPE_DEFAULT_NAME
                    + "', '" + DocumentTypesTable.DOC_TYPE_DEFAULT_DESCRIPTION + "')");
        }

	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if (oldVersion < 71) {
			clear(database);
		}
	}
}
