/*
 * Defines the SQLite link table that places documents in folders, one row per folder and document
 * pair with its own sync-state flags. onCreate builds the table and an index on each link column,
 * clear drops and rebuilds it empty, and onUpgrade adds the sync column and the indexes to older
 * schemas through New Relic's SQLiteInstrumentation wrapper.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class FolderToDocumentTable {
    public final static String TABLE_NAME = "folder_to_document_table";

    public final static String COLUMN_ID = BaseColumns._ID;

    public final static String COLUMN_FOLDER_LOCAL_ID = "fk_folder_local_id";
    public final static String COLUMN_DOCUMENT_LOCAL_ID = "fk_document_local_id";
    public final static String COLUMN_SYNC_STATE = "folder_to_document_sync_state";

    /**
     * The unique pair stops a document from being linked to the same folder twice, and removing
     * either the folder or the document cascades to the link when SQLite foreign keys are
     * enforced.
     */
    public static final String createTableSql = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_ID
            + " integer primary key autoincrement, "

            + COLUMN_FOLDER_LOCAL_ID
            + " integer not null, "
            + COLUMN_DOCUMENT_LOCAL_ID
            + " integer not null, "

            + COLUMN_SYNC_STATE
            + " integer default "
            + DocumentsInFolderSyncStateHelper.SYNC_STATE_CLEAN
            + ","

            + " unique ("+ COLUMN_FOLDER_LOCAL_ID + ", " + COLUMN_DOCUMENT_LOCAL_ID + "),"
            + " FOREIGN KEY (" + COLUMN_FOLDER_LOCAL_ID + ") REFERENCES " + FoldersTable.TABLE_NAME + " (" + FoldersTable.COLUMN_LOCAL_ID+ ") ON DELETE CASCADE,"
            + " FOREIGN KEY (" + COLUMN_DOCUMENT_LOCAL_ID + ") REFERENCES documents_table (_document_id) ON DELETE CASCADE "
            + ");";

	public static void clear(SQLiteDatabase db) {

		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
		} else {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}
		onCreate(db);
	}

    /**
     * One index per link column lets lookups by folder and by document each use an index; the
     * table has to exist before either index is created.
     */
    public static void onCreate(SQLiteDatabase db) {
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, createTableSql);
		} else {
			db.execSQL(createTableSql);
		}
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, "CREATE INDEX folder_folders_index ON " + TABLE_NAME + "( " + COLUMN_FOLDER_LOCAL_ID + ");");
		} else {
			db.execSQL("CREATE INDEX folder_folders_index ON " + TABLE_NAME + "( " + COLUMN_FOLDER_LOCAL_ID + ");");
		}

		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, "CREATE INDEX folder_documents_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");");
		} else {
			db.execSQL("CREATE INDEX folder_documents_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");");
		}
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below 71 the table is rebuilt empty and no other step runs, since the fresh table
		// already has the sync column and both indexes.
		if (oldVersion < 71) {
			clear(db);

		} else {
			// The two later checks are cumulative: a version-72 database gains the sync column and
			// then the indexes, a version-74 one only the indexes.
			if (oldVersion < 73) {
				// Existing rows take the default given here, the same clean value new rows get
				// from the create statement.
				String alterString = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SYNC_STATE + " INTEGER DEFAULT " + DocumentsInFolderSyncStateHelper.SYNC_STATE_CLEAN;
				if (db instanceof SQLiteDatabase) {
					SQLiteInstrumentation.execSQL(db, alterString);
				} else {
					db.execSQL(alterString);
				}
			}
			if (oldVersion < 75) {
				if (db instanceof SQLiteDatabase) {
					SQLiteInstrumentation.execSQL(db, "CREATE INDEX folder_folders_index ON " + TABLE_NAME + "( " + COLUMN_FOLDER_LOCAL_ID + ");");
				} else {
					db.execSQL("CREATE INDEX folder_folders_index ON " + TABLE_NAME + "( " + COLUMN_FOLDER_LOCAL_ID + ");");
				}

				if (db instanceof SQLiteDatabase) {
					SQLiteInstrumentation.execSQL(db, "CREATE INDEX folder_documents_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");");
				} else {
					db.execSQL("CREATE INDEX folder_documents_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");");
				}

			}
		}
    }

}
