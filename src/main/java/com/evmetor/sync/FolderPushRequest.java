/*
 * Pushes one locally changed folder row to the server and then brings the local row back in line
 * with the server's answer. doSync reads the row that folderUri points at and, based on its
 * sync-state bit flags, calls exactly one of pushDeletion, pushCreation or pushNameChange.
 * Creation and renaming share a retry loop that appends a counter to the name on a name conflict.
 * Deletion, creation and renaming all drop the local row on 403 or 404. The shared helpers
 * updateSyncState, deleteFolderRow and updateLocalFolder all key on the last path segment of
 * folderUri.
 */
package com.evmetor.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.R;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.FolderSyncStateHelper;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Folder;
import com.evmetor.sdk.util.DateUtils;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.util.Date;

@Instrumented
public class FolderPushRequest extends SyncRequest {

	public final Context context;
	public final DatabaseUpdater databaseUpdater;
	/**
	 * The last path segment of this URI is the local folder id, and it is the key for every query,
	 * update and delete here, so it must be numeric.
	 */
	public final Uri folderUri;

	public FolderPushRequest(Context context, RequestsFactoryEx factory, DatabaseUpdater databaseUpdater, Uri folderUri) {
		this(context, factory, null, databaseUpdater, folderUri);
	}

	public FolderPushRequest(
			Context context, RequestsFactoryEx factory, SyncRequest parentSyncRequest, DatabaseUpdater databaseUpdater, Uri folderUri) {
		super(factory, parentSyncRequest);
		this.context = context;
		this.databaseUpdater = databaseUpdater;
		this.folderUri = folderUri;
	}

	@Override
	public void doSync() throws Throwable {
		final SQLiteDatabase db = databaseUpdater.getDatabase();
		Cursor cursor = null;
		try {
			final String[] selectionArgs = new String[]{folderUri.getLastPathSegment()};
			// Selects the single folders_table row whose _folder_id matches the URI, with all
			// columns, because the push methods read several columns from this same cursor.
			cursor = !(db instanceof SQLiteDatabase)
					? db.query("folders_table", null, "_folder_id =?", selectionArgs, null, null, null)
					: SQLiteInstrumentation.query(db, "folders_table", null, "_folder_id =?", selectionArgs, null, null, null);
			
			// If the row is gone, for example already deleted by an earlier push, nothing is sent.
			if (cursor.moveToFirst()) {
				final long folderSyncState = cursor.getInt(cursor.getColumnIndex("folder_sync_state"));					
				// The order sets priority when several flags are set: a pending deletion wins over
				// creation, and creation wins over a rename. Only one change is pushed per call.
				if (FolderSyncStateHelper.isDeletedDirty(folderSyncState)) {				
					pushDeletion(db, cursor);				
				} else if (FolderSyncStateHelper.isCreatedDirty(folderSyncState)) {
					pushCreation(db, cursor);					
				} else if (FolderSyncStateHelper.isNameDirty(folderSyncState)) {
					pushNameChange(db, cursor);
				}			
			}		
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
	}

	public final void pushCreation(SQLiteDatabase db, Cursor cursor) throws EvmetorException {
		Log.i("Sync", "Pushing creation or folder " + folderUri);
		
		// Long.valueOf throws NumberFormatException if the last path segment is not a number.
		final long folderLocalId = Long.valueOf(folderUri.getLastPathSegment());
		final long groupLocalId = cursor.getLong(cursor.getColumnIndex("group_local_id"));				
		
		final long parentFolderLocalId = cursor.getLong(cursor.getColumnIndex("parent_local_id"));
		final String parentFolderRemoteId;
		// A parent local id of 0 means a top-level folder, so no parent id is sent.
		if (parentFolderLocalId != 0) {
			parentFolderRemoteId = databaseUpdater.getFolderRemoteId(parentFolderLocalId);
		} else {
			parentFolderRemoteId = null;
		}
		Date added;
		try {
			// The stored timestamp is parsed in the API format, and a parse failure aborts the
			// push as an EvmetorException.
			added = DateUtils.parseEvmetorApiTimestamp(
					cursor.getString(cursor.getColumnIndex("added")));
		} catch (ParseException e) {
			throw new EvmetorException("Could not parse date", e);
		}
		final String groupRemoteId;
		// A group local id of 0 means the folder has no group, and the group id is left null.
		if (groupLocalId != 0) {					
			groupRemoteId = databaseUpdater.getGroupRemoteId(
					cursor.getLong(cursor.getColumnIndex("group_local_id")));
		} else {
			groupRemoteId = null;
		}

		// The name is cut to the length given in resources before it is sent, and the same limit
		// is applied when renaming.
		final int folderMaxNameLength = context.getResources().getInteger(R.integer.folder_max_length_name);
		final String folderName = PlatformUtils.limitStringLengthAndClean(
				cursor.getString(cursor.getColumnIndex("name")), folderMaxNameLength);

		final Folder folderToCreate = new Folder.Builder()
				.setName(folderName)
				.setParentId(parentFolderRemoteId)
				.setGroupId(groupRemoteId)
				.setAdded(added)
				.build();

		boolean folderCreated = false;

		// With a counter of 0 the name is sent as is. After each 409 the counter rises, so "Notes"
		// is retried as "Notes(1)", then "Notes(2)", and so on until the server accepts it or
		// answers with another error.
		int uniqueNumber = 0;
		do {
			try {
				Folder createdFolderFromServer = null;
				Folder modifiedFolder;
				if (uniqueNumber > 0) {
					modifiedFolder = new Folder.Builder(folderToCreate).setName(
							folderToCreate.name + "(" + uniqueNumber + ")").build();
				} else {
					modifiedFolder = new Folder.Builder(folderToCreate).build();
				}
				createdFolderFromServer = getRequestsFactoryEx().newPostFolderRequest(modifiedFolder).run().resource;
				// If the server returns no body, the local row is not updated, but the created
				// flag is still cleared below.
				if (createdFolderFromServer != null) {
					updateLocalFolder(folderLocalId, groupLocalId, createdFolderFromServer);
				}

				// Only the created bit is cleared, so a rename flagged at the same time stays
				// pending for a later push.
				updateSyncState(db, FolderSyncStateHelper.SYNC_STATE_MASK_CREATED);
				folderCreated = true;
			} catch (HttpResponseException e) {

				switch (e.httpReturnCode) {
					case HttpURLConnection.HTTP_CONFLICT:
						Log.w("Sync", "Could not push the folder as a folder with the same name already exists " + folderUri);

						uniqueNumber++;
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
					// On 403 or 404 the local row is removed, and the flag is set only so the loop
					// ends. It does not mean the folder exists remotely.
					case HttpURLConnection.HTTP_NOT_FOUND:
						Log.w("Sync", "Could not push folder as forbidden or parent folder not found (Error code: " +
								e.httpReturnCode + ") " + folderUri);
						deleteFolderRow(db);
						folderCreated = true;
						break;
					default:
						// Any other status propagates to the caller, leaving the row and its flags
						// untouched.
						throw e;
				}
			}
		} while(!folderCreated);

	}

	public final void pushNameChange(SQLiteDatabase db, Cursor cursor) throws EvmetorException {
		final String folderRemoteId = cursor.getString(cursor.getColumnIndex("folder_remote_id"));
		if (TextUtils.isEmpty(folderRemoteId)) {
			// Can not push the name change as server does not yet have the folder
			return;
		}

		final String folderName = cursor.getString(cursor.getColumnIndex("name"));
		final long folderLocalId = Long.valueOf(folderUri.getLastPathSegment());
		final long groupLocalId = cursor.getLong(cursor.getColumnIndex("group_local_id"));

		final int folderMaxNameLength = context.getResources().getInteger(R.integer.folder_max_length_name);
		final String cleanedUpFolderName = PlatformUtils.limitStringLengthAndClean(folderName, folderMaxNameLength);

		// The patch body carries only the cleaned name, so no other folder fields are changed
		// remotely.
		final Folder folderToRename = new Folder.Builder().setName(cleanedUpFolderName).build();

		boolean folderRenamed = false;

		int uniqueNumber = 0;
		do {
			try {
				Folder modifiedFolder;
				if (uniqueNumber > 0) {
					modifiedFolder = new Folder.Builder(folderToRename).setName(
							folderToRename.name + "(" + uniqueNumber + ")").build();
				} else {
					modifiedFolder = new Folder.Builder(folderToRename).build();
				}
				// The counter logic matches pushCreation: on a 409 the same remote folder is
				// patched again with a numbered name.
				final Folder modifiedFolderFromServer = getRequestsFactoryEx().newPatchFolderRequest(folderRemoteId, modifiedFolder).run().resource;
				if (modifiedFolderFromServer!= null) {
					updateLocalFolder(folderLocalId, groupLocalId, modifiedFolderFromServer);
				}

				updateSyncState(db, FolderSyncStateHelper.SYNC_STATE_MASK_UPDATED_NAME);
				folderRenamed = true;
			} catch (HttpResponseException e) {
				switch (e.httpReturnCode) {
					case HttpURLConnection.HTTP_CONFLICT:
						Log.w("Sync", "Could not push the folder as a folder with the same name already exists " + folderUri);

						uniqueNumber++;
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
					case HttpURLConnection.HTTP_NOT_FOUND:
						Log.w("Sync", "Could not push folder as forbidden or parent folder not found (Error code: " +
								e.httpReturnCode + ") " + folderUri);
						deleteFolderRow(db);
						folderRenamed = true;
						break;
					default:
						throw e;
				}
			}
		} while(!folderRenamed);
	}

	public final void pushDeletion(SQLiteDatabase db, Cursor cursor) throws EvmetorException  {
		Log.i("Sync", "Pushing deletion or folder " + folderUri);
		try {
			final String folderRemoteId = cursor.getString(cursor.getColumnIndex("folder_remote_id"));
			// A folder that never reached the server has no remote id, so only the local row is
			// removed.
			if (!TextUtils.isEmpty(folderRemoteId)) {
				getRequestsFactoryEx().newDeleteFolderRequest(folderRemoteId).run();
			}
			deleteFolderRow(db);
		} catch (HttpResponseException e) {
			switch (e.httpReturnCode) {
				case HttpURLConnection.HTTP_FORBIDDEN:
				// A 403 or 404 is treated as the folder being unreachable or already gone
				// remotely, so the local row is still deleted.
				case HttpURLConnection.HTTP_NOT_FOUND:
					Log.w("Sync", e.httpReturnCode + " received when trying to delete " + folderUri);
					deleteFolderRow(db);
					break;
				default:
					throw e;
			}
		}
	}

	/**
	 * The current state is re-read from the database rather than from the cursor, and only the
	 * given bits are cleared. For example, a state of 6 (binary 110) with mask 2 is stored as 4.
	 */
	public final void updateSyncState(SQLiteDatabase db, long syncStateMaskToRemove) {
		final ContentValues values = new ContentValues();
		final Long folderSyncState = FolderSyncStateHelper.getSyncState(db, folderUri);
		if (folderSyncState == null) {
			// Folder has been removed from the db
			return;
		}
		values.put("folder_sync_state", folderSyncState & ~syncStateMaskToRemove);

		final String[] whereArgs = new String[]{folderUri.getLastPathSegment()};
		if (!(db instanceof SQLiteDatabase)) {
			db.update("folders_table", values, "_folder_id =?", whereArgs);
		} else {
			SQLiteInstrumentation.update(db, "folders_table", values, "_folder_id =?", whereArgs);
		}
	}

	/**
	 * The row is removed by local id, and calling this on a row that is already gone just deletes
	 * nothing.
	 */
	public final void deleteFolderRow(SQLiteDatabase db) {
		final String[] whereArgs = new String[]{folderUri.getLastPathSegment()};
		if (!(db instanceof SQLiteDatabase)) {
			db.delete("folders_table", "_folder_id =?", whereArgs);
		} else {
			SQLiteInstrumentation.delete(db, "folders_table", "_folder_id =?", whereArgs);
		}
	}

	/**
	 * The server's folder values are written into the local row, and observers of folderUri are
	 * notified so they reload it.
	 */
	public final void updateLocalFolder(long folderLocalId, long groupLocalId, Folder folderFromServer) {
		databaseUpdater.updateFolder(folderLocalId, folderFromServer, groupLocalId);
		databaseUpdater.getContentResolver().notifyChange(folderUri, null);
	}
}
