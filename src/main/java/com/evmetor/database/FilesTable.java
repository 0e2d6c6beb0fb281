/*
 * Defines the SQLite table of files attached to documents and migrates it between schema versions.
 * Each row links to a document by local id and carries a remote id, a content hash, a size,
 * download progress, a file-system name, sync-state flags from FileSyncStateHelper and a content
 * ticket. onCreate builds the table and two indexes, clear drops and rebuilds it empty, and
 * onUpgrade adds indexes and a column depending on the old version.
 */
package com.evmetor.database;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class FilesTable {
	/**
	 * Serves as the default of the download progress column, so a newly inserted row counts as not
	 * downloaded until progress is written.
	 */
	public final static int PROGRESS_NOT_DOWNLOADED = -1;
	public final static int PROGRESS_DOWNLOADED = 101;
	public final static String TABLE_NAME = "files_table";

	public final static String COLUMN_LOCAL_ID = "_file_id";

	public final static String COLUMN_REMOTE_ID = "file_remote_id";
	public final static String COLUMN_DOCUMENT_LOCAL_ID = "fk_document_local_id";
	public final static String COLUMN_MIME_TYPE = "mime_type";
	public final static String COLUMN_FILE_NAME = "file_name";
	public final static String COLUMN_FILE_HASH = "file_hash";
	public final static String COLUMN_FILE_SIZE = "file_size";
	public final static String COLUMN_DOWNLOAD_PROGRESS = "download_progress";
	public final static String COLUMN_FILE_SYSTEM_NAME = "file_system_name";
	public final static String COLUMN_SYNC_STATE = "file_sync_state";
	public final static String COLUMN_CONTENT_TICKET = "content_ticket";

	/**
	 * A document may hold a given hash only once and a remote id may appear only once, and
	 * deleting a document row cascades to its files when SQLite foreign-key enforcement is on.
	 */
	public static final String createTableSql = "create table "
			+ TABLE_NAME
			+ "("
			+ COLUMN_LOCAL_ID
			+ " integer primary key autoincrement, "
			+ COLUMN_REMOTE_ID
			+ " text null, "

			+ COLUMN_DOCUMENT_LOCAL_ID
			+ " integer not null,"
			+ COLUMN_MIME_TYPE
			+ " text null,"
			+ COLUMN_FILE_NAME
			+ " text null,"
			+ COLUMN_FILE_HASH
			+ " text not null,"
			+ COLUMN_FILE_SIZE
			+ " INTEGER ,"
			+ COLUMN_DOWNLOAD_PROGRESS
			+ " INTEGER DEFAULT "
			+ PROGRESS_NOT_DOWNLOADED
			+ ","
			+ COLUMN_FILE_SYSTEM_NAME
			+ " text null,"
			+ COLUMN_SYNC_STATE
			+ " integer default "
			+ FileSyncStateHelper.SYNC_STATE_CLEAN
			+ ", "
			+ COLUMN_CONTENT_TICKET
			+ " TEXT NULL,"
					+ " unique ("+ COLUMN_REMOTE_ID + "), unique (" + COLUMN_DOCUMENT_LOCAL_ID + ", " + COLUMN_FILE_HASH + "),"
					+ " FOREIGN KEY (" + COLUMN_DOCUMENT_LOCAL_ID + ") REFERENCES documents_table (_document_id) ON DELETE CASCADE "
			+ ");";

	public static void clear(SQLiteDatabase db) {
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
		} else {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}
        // Recreating right after the drop leaves an empty table with the current schema, including
        // the content ticket column.
        onCreate(db);
	}

	public static void onCreate(SQLiteDatabase db) {
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, createTableSql);
		} else {
			db.execSQL(createTableSql);
		}

		// Indexes on the document id and on the remote id serve lookups by either key.
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, " CREATE INDEX files_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");");
		} else {
			db.execSQL(" CREATE INDEX files_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");");
		}

		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, " CREATE INDEX files_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");");
		} else {
			db.execSQL(" CREATE INDEX files_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");");
		}

	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < 71) {
			clear(db);
			// The return skips the later steps, because the fresh table from clear already has the
			// content ticket column and adding it again would fail.
			return;
		}
        else if(oldVersion < 75) {
			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL(db, " CREATE INDEX files_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");");
			} else {
				db.execSQL(" CREATE INDEX files_index ON " + TABLE_NAME + "( " + COLUMN_DOCUMENT_LOCAL_ID + ");");
			}

			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL(db, " CREATE INDEX files_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");");
			} else {
				db.execSQL(" CREATE INDEX files_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");");
			}
        }
        // This check is independent of the branch above, so a version-72 database gets both
        // indexes and then the new column, while a version-76 one gets only the column.
        if(oldVersion < 78) {
			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL(db, " ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CONTENT_TICKET + " TEXT NULL;");
			} else {
				db.execSQL(" ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CONTENT_TICKET + " TEXT NULL;");
			}
        }
	}


}
