/*
 * Stores per-group sync timestamps in last_sync_timestamps_table, using one row per group keyed by
 * fk_groupLocalId and one column per category. The categories are not-trashed documents, trashed
 * documents, annotations and files. Times are stored as milliseconds since the epoch. The typed
 * load and save methods only choose the column and delegate to loadSyncDate and saveSyncDate.
 * loadLastDocumentsSyncDate combines the two document timestamps into a single date.
 */
package com.evmetor.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Date;

@Instrumented
public class LastGroupSyncDatesPersistor {

	/**
	 * Epoch 0 marks a category that has never been synced, and callers compare against its time
	 * value.
	 */
	public static final Date BEGINNING_OF_TIME = new Date(0);

	public final SQLiteDatabase database;

	public LastGroupSyncDatesPersistor(SQLiteDatabase database) {
		this.database = database;
	}

	public Date loadLastNotTrashedDocumentsSyncDate(long groupLocalId) {
		return loadSyncDate(groupLocalId, "not_trashed_docs");
	}

	public Date loadLastTrashedDocumentsSyncDate(long groupLocalId) {
		return loadSyncDate(groupLocalId, "trashed_docs");
	}

    public Date loadModifiedAnnotationsSyncDate(long groupLocalId) {
        return loadSyncDate(groupLocalId, "annotations");
    }

    public Date loadAddedSinceFilesSyncDate(long groupLocalId) {
        return loadSyncDate(groupLocalId, "files");
    }

	public final Date loadSyncDate(long groupLocalId, String columnName) {
		final String[] columns = new String[]{ columnName };
		final String[] selectionArgs = new String[]{ String.valueOf(groupLocalId) };
		Cursor cursor;
		if (!(database instanceof SQLiteDatabase)) {
			cursor = database.query("last_sync_timestamps_table", columns, "fk_groupLocalId = ?", selectionArgs,
					null, null, null);
		} else {
			cursor = SQLiteInstrumentation.query(database, "last_sync_timestamps_table", columns,
					"fk_groupLocalId = ?", selectionArgs, null, null, null);
		}
		try {
			// With no row for the group, the result is the epoch-0 date rather than null, so a
			// first sync starts from the beginning.
			if (cursor.moveToFirst()) {
				long time = cursor.getLong(cursor.getColumnIndex(columnName));
				return new Date(time);
			} else {
				return BEGINNING_OF_TIME;
			}
		} finally {
			cursor.close();
		}
	}

	public void saveLastTrashedDocumentsSyncDate(long groupLocalId, Date date) {
		saveSyncDate(groupLocalId, "trashed_docs", date);
	}

	public void saveLastNotTrashedDocumentsSyncDate(long groupLocalId, Date date) {
		saveSyncDate(groupLocalId, "not_trashed_docs", date);
	}

    public void saveModifiedAnnotationsSyncDate(long groupLocalId, Date date) {
        saveSyncDate(groupLocalId, "annotations", date);
    }

    public void saveAddedSinceFilesSyncDate(long groupLocalId, Date date) {
        saveSyncDate(groupLocalId, "files", date);
    }

	public Date loadLastDocumentsSyncDate(long groupLocalId) {
		final long notTrashedDocsLastSyncTimeStamp =
				loadLastNotTrashedDocumentsSyncDate(groupLocalId).getTime();
		final long trashedDocsLastSyncTimeStamp =
				loadLastTrashedDocumentsSyncDate(groupLocalId).getTime();
		// If either document timestamp is still at epoch 0, the other one is used. For example,
		// 5000 and 0 give 5000, and 0 and 0 give 0.
		if (notTrashedDocsLastSyncTimeStamp == BEGINNING_OF_TIME.getTime() ||
				trashedDocsLastSyncTimeStamp == BEGINNING_OF_TIME.getTime()) {
			return new Date(Math.max(notTrashedDocsLastSyncTimeStamp, trashedDocsLastSyncTimeStamp));
		}
		// With both set, the earlier one is returned, so 5000 and 3000 give 3000.
		return new Date(Math.min(notTrashedDocsLastSyncTimeStamp, trashedDocsLastSyncTimeStamp));
	}

	public final void saveSyncDate(long groupLocalId, String timeStampName, Date date) {
		// Only the group key and one timestamp column are written, so an update leaves the other
		// categories' columns unchanged.
		final ContentValues values = new ContentValues(2);

		values.put("fk_groupLocalId", groupLocalId);
		values.put(timeStampName, date.getTime());

		Cursor cursor = null;
		try {
			final String[] columns = new String[]{ "_id" };
			final String[] selectionArgs = new String[]{String.valueOf(groupLocalId)};
			if (!(database instanceof SQLiteDatabase)) {
				cursor = database.query("last_sync_timestamps_table", columns, "fk_groupLocalId = ?", selectionArgs,
						null, null, null);
			} else {
				cursor = SQLiteInstrumentation.query(database, "last_sync_timestamps_table", columns,
						"fk_groupLocalId = ?", selectionArgs, null, null, null);
			}
			// The lookup decides between inserting a new group row and updating the existing one,
			// which keeps one row per group as long as writes are not interleaved.
			if (cursor.getCount() == 0) {
				if (!(database instanceof SQLiteDatabase)) {
					// insertOrThrow raises an SQLException if the insert fails, instead of
					// returning -1.
					database.insertOrThrow("last_sync_timestamps_table", null, values);
				} else {
					SQLiteInstrumentation.insertOrThrow(database, "last_sync_timestamps_table", null, values);
				}
			} else {
				cursor.moveToFirst();
				// The update targets the row's _id found by the lookup, not the group key.
				long remoteId = cursor.getLong(cursor.getColumnIndex("_id"));
				final String[] whereArgs = new String[]{String.valueOf(remoteId)};
				if (!(database instanceof SQLiteDatabase)) {
					database.update("last_sync_timestamps_table", values, "_id = ?", whereArgs);
				} else {
					SQLiteInstrumentation.update(database, "last_sync_timestamps_table", values, "_id = ?", whereArgs);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
