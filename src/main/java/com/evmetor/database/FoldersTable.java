/*
 * Defines the SQLite table of folders, which nest by parent id within a group, and migrates it
 * between versions. getCreateTableSql builds the schema for any table name so that onCreate and
 * rebuildTable share it. rebuildTable copies every row into a temporary table through
 * insertWithUniqueName, which renames folders whose group, parent and name clash, then swaps the
 * copy in. onUpgrade calls clear, index creation and the rebuild by version.
 */
package com.evmetor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Instrumented
public class FoldersTable {
    public final static String TABLE_NAME = "folders_table";

    public final static String COLUMN_LOCAL_ID = "_folder_id";

    public final static String COLUMN_REMOTE_ID = "folder_remote_id";

    public final static String COLUMN_NAME = "name";
    public final static String COLUMN_PARENT_FOLDER_LOCAL_ID = "parent_local_id";
    public final static String COLUMN_ADDED = "added";
    public final static Long NON_FOLDER_LOCAL_ID = Long.MIN_VALUE;
    public final static String COLUMN_GROUP_LOCAL_ID = "group_local_id";
    public final static String COLUMN_SYNC_STATE = "folder_sync_state";

	// Copies the current folder row into tableName, appending " (n)" to the name until it is unique.
	public static void insertWithUniqueName(SQLiteDatabase db, Cursor folderCursor, String name, int suffix, String tableName) {
		String newName = name;
		// Suffix 0 keeps the name, the first retry inserts "Notes (1)", the next "Notes (2)" and
		// so on, each built from the original name rather than from the last attempt.
		if (suffix != 0) {
			newName += " (" + suffix + ")";
		}
		try {
			ContentValues contentValues = new ContentValues();
			// The local id is copied so that links from other tables keep pointing to the same
			// folder. The sync state is copied too, and a clash's new name is marked to be pushed.
			contentValues.put(FoldersTable.COLUMN_LOCAL_ID, folderCursor.getInt(folderCursor.getColumnIndex(FoldersTable.COLUMN_LOCAL_ID)));
			contentValues.put(FoldersTable.COLUMN_NAME, newName);
			contentValues.put(FoldersTable.COLUMN_REMOTE_ID, folderCursor.getString(folderCursor.getColumnIndex(FoldersTable.COLUMN_REMOTE_ID)));
			contentValues.put(FoldersTable.COLUMN_PARENT_FOLDER_LOCAL_ID, folderCursor.getString(folderCursor.getColumnIndex(FoldersTable.COLUMN_PARENT_FOLDER_LOCAL_ID)));
			contentValues.put(FoldersTable.COLUMN_GROUP_LOCAL_ID, folderCursor.getInt(folderCursor.getColumnIndex(FoldersTable.COLUMN_GROUP_LOCAL_ID)));
			contentValues.put(FoldersTable.COLUMN_ADDED, folderCursor.getString(folderCursor.getColumnIndex(FoldersTable.COLUMN_ADDED)));
			// A renamed copy keeps its previous flags and adds the name bit, so flags 1 become 5
			// at suffix 1.
			contentValues.put(FoldersTable.COLUMN_SYNC_STATE, folderCursor.getLong(folderCursor.getColumnIndex(FoldersTable.COLUMN_SYNC_STATE))
					| (suffix != 0 ? FolderSyncStateHelper.SYNC_STATE_MASK_UPDATED_NAME : FolderSyncStateHelper.SYNC_STATE_CLEAN));
			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.insertOrThrow(db, tableName, null, contentValues);
			} else {
				db.insertOrThrow(tableName, null, contentValues);
			}
		} catch (SQLException sqle) {
			// Only a unique-constraint message triggers a retry with the next suffix; any other
			// SQL error is rethrown to the caller.
			if (sqle.getMessage().contains("UNIQUE constraint failed")) {
				// insert failed because of a folder name clash
				suffix += 1;
				insertWithUniqueName(db, folderCursor, name, suffix, tableName);
			} else {
				throw sqle;
			}
		}
	}


	/**
	 * Runs the copy, drop and rename in that order, because the old table must be fully read
	 * before it is dropped and its name must be free before the temporary table can take it.
	 */
	public static void rebuildTable(SQLiteDatabase db) {
		String tempFoldersTableName = "temp_folders_table";
		// The copy's parent reference still names folders_table, so once renamed it points at
		// itself like the original.
		String createNewFolderTable = getCreateTableSql(tempFoldersTableName);
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, createNewFolderTable);
		} else {
			db.execSQL(createNewFolderTable);
		}
		Cursor foldersCursor;
		if (db instanceof SQLiteDatabase) {
			foldersCursor = SQLiteInstrumentation.query(db, TABLE_NAME, null, null, null, null, null, null);
		} else {
			foldersCursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		}
		// The cursor walks every row from first to last; an empty table skips the loop and the
		// swap still happens.
		foldersCursor.moveToFirst();
		while (!foldersCursor.isAfterLast()) {
			insertWithUniqueName(db, foldersCursor, foldersCursor.getString(foldersCursor.getColumnIndex(FoldersTable.COLUMN_NAME)), 0, tempFoldersTableName);
			foldersCursor.moveToNext();
		}
		foldersCursor.close();

		String dropFolderTable = " DROP TABLE " + TABLE_NAME + ";";
		String renameFolderTable = "ALTER TABLE " + tempFoldersTableName + " RENAME TO " + TABLE_NAME + ";";

		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, dropFolderTable);
		} else {
			db.execSQL(dropFolderTable);
		}
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, renameFolderTable);
		} else {
			db.execSQL(renameFolderTable);
		}
	}

	public static void clear(SQLiteDatabase db) {

		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS " + TABLE_NAME);
		} else {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}
        onCreate(db);
	}

	/**
	 * The unique group, parent and name triple aborts a duplicate insert, which is the error
	 * insertWithUniqueName catches and retries; remote ids are unique as well.
	 */
	public static String getCreateTableSql(String tableName) {
		return " CREATE TABLE "
				+ tableName
				+ " "
				+ " ("
				+ COLUMN_LOCAL_ID
				+ " integer primary key autoincrement, "
				+ COLUMN_NAME
				+ " text not null,"
				+ COLUMN_REMOTE_ID
				+ " text null, "
				+ COLUMN_PARENT_FOLDER_LOCAL_ID
				+ " integer null,"
				+ COLUMN_GROUP_LOCAL_ID
				+ " integer not null,"
				+ COLUMN_ADDED
				+ " text null,"
				+ COLUMN_SYNC_STATE
				+ " integer default "
				+ FolderSyncStateHelper.SYNC_STATE_CLEAN
				+ ","
				+ " unique ("+ COLUMN_REMOTE_ID + "),"
				+ " unique (" + COLUMN_GROUP_LOCAL_ID + "," + COLUMN_PARENT_FOLDER_LOCAL_ID + "," + COLUMN_NAME + ")" + " ON CONFLICT ABORT,"
				+ " FOREIGN KEY (" + COLUMN_GROUP_LOCAL_ID + ") REFERENCES groups_table (_id) ON DELETE CASCADE"
				+ " FOREIGN KEY (" + COLUMN_PARENT_FOLDER_LOCAL_ID + ") REFERENCES " + FoldersTable.TABLE_NAME + " (" + FoldersTable.COLUMN_LOCAL_ID + ") ON DELETE CASCADE "
				+ ");";
	}
	/**
	 * Three indexes cover lookups by group, by parent and by remote id, and they are created only
	 * after the table they index.
	 */
	public static void onCreate(SQLiteDatabase db) {
		String createFoldersTable = getCreateTableSql(TABLE_NAME);
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, createFoldersTable);
		} else {
			db.execSQL(createFoldersTable);
		}

		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, " CREATE INDEX folders_group_index ON " + TABLE_NAME + "( " + COLUMN_GROUP_LOCAL_ID + ");");
		} else {
			db.execSQL(" CREATE INDEX folders_group_index ON " + TABLE_NAME + "( " + COLUMN_GROUP_LOCAL_ID + ");");
		}
		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, " CREATE INDEX folders_parent_folder_index ON " + TABLE_NAME + "( " + COLUMN_PARENT_FOLDER_LOCAL_ID + ");");
		} else {
			db.execSQL(" CREATE INDEX folders_parent_folder_index ON " + TABLE_NAME + "( " + COLUMN_PARENT_FOLDER_LOCAL_ID + ");");
		}

		if (db instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(db, " CREATE INDEX folders_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");");
		} else {
			db.execSQL(" CREATE INDEX folders_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");");
		}
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Below 71 everything is rebuilt empty and the return skips the later steps.
		if(oldVersion < 71) {
			clear(db);
			return;
		}
        else if(oldVersion < 75) {
			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL(db, " CREATE INDEX folders_group_index ON " + TABLE_NAME + "( " + COLUMN_GROUP_LOCAL_ID + ");");
			} else {
				db.execSQL(" CREATE INDEX folders_group_index ON " + TABLE_NAME + "( " + COLUMN_GROUP_LOCAL_ID + ");");
			}

			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL(db, " CREATE INDEX folders_parent_folder_index ON " + TABLE_NAME + "( " + COLUMN_PARENT_FOLDER_LOCAL_ID + ");");
			} else {
				db.execSQL(" CREATE INDEX folders_parent_folder_index ON " + TABLE_NAME + "( " + COLUMN_PARENT_FOLDER_LOCAL_ID + ");");
			}

			if (db instanceof SQLiteDatabase) {
				SQLiteInstrumentation.execSQL(db, " CREATE INDEX folders_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");");
			} else {
				db.execSQL(" CREATE INDEX folders_remote_id_index ON " + TABLE_NAME + "( " + COLUMN_REMOTE_ID + ");");
			}
		}

		// This check is independent of the branches above, so a version-74 database gets the
		// indexes first and then the rebuild, while one at 75 gets only the rebuild.
		if (oldVersion < 76) {
			rebuildTable(db);
		}
	}
}
