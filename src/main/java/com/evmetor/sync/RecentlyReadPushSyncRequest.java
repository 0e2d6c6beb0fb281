/*
 * Pushes one locally created read position to the server. The last path segment of the URI is the
 * local _read_position_id. doSync joins read_position_table with files_table to get the file's
 * remote id and the position's page, vertical offset, date and sync state. It calls
 * pushReadPosition only when the created bit is dirty. pushReadPosition posts the position, stores
 * the server's copy through the DatabaseUpdater with a change notice on the URI, and then sets the
 * row's state to clean.
 */
package com.evmetor.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.ReadPositionSyncStateHelper;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.ReadPosition;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.net.HttpURLConnection;
import java.util.Date;

@Instrumented
public class RecentlyReadPushSyncRequest extends SyncRequest {

    public final DatabaseUpdater databaseUpdater;
    /**
     * Content URI whose last path segment is the local read position id; it selects the row and is
     * the URI notified after a store.
     */
    public final Uri uri;

    /**
     * Creates a top-level request with no parent.
     */
    public RecentlyReadPushSyncRequest(RequestsFactoryEx requestsFactoryEx,
                                       DatabaseUpdater databaseUpdater,
                                       Uri uri) {

        this(requestsFactoryEx, null, databaseUpdater, uri);
    }

    public RecentlyReadPushSyncRequest(RequestsFactoryEx requestsFactoryEx,
                                       SyncRequest syncRequest,
                                       DatabaseUpdater databaseUpdater,
                                       Uri uri) {

        super(requestsFactoryEx, syncRequest);
        this.databaseUpdater = databaseUpdater;
        this.uri = uri;
    }

    /**
     * Replaces the whole read_position_sync_state with SYNC_STATE_CLEAN instead of clearing a
     * single bit, on the row named by the URI's last segment.
     */
    public final void markSynced(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("read_position_sync_state", ReadPositionSyncStateHelper.SYNC_STATE_CLEAN);
        String[] whereArgs = new String[]{uri.getLastPathSegment()};
        if (!(db instanceof SQLiteDatabase)) {
            db.update("read_position_table", values, "_read_position_id =?", whereArgs);
        } else {
            SQLiteInstrumentation.update(db, "read_position_table", values, "_read_position_id =?", whereArgs);
        }

    }

    /**
     * Works on the cursor's current row, so doSync must have moved it to the first row. A 404 is
     * recorded with NewRelic and swallowed, but since the request throws it, markSynced is skipped
     * and the row stays dirty; any other HTTP error propagates.
     */
    public final void pushReadPosition(SQLiteDatabase db, Cursor cursor) throws EvmetorException {
        Log.d("Sync", "Posting read position... ");

        try {
            int idxFileRemoteId = cursor.getColumnIndex("file_remote_id");
            String fileRemoteId = cursor.getString(idxFileRemoteId);
            if (!TextUtils.isEmpty(fileRemoteId)) {
                int idxPage = cursor.getColumnIndex("read_position_page");
                int idxVertical = cursor.getColumnIndex("read_position_vertical");
                int idxDate = cursor.getColumnIndex("read_position_date");

                int page = cursor.getInt(idxPage);
                int vertical = cursor.getInt(idxVertical);
                long updatedDate = cursor.getLong(idxDate);
                // read_position_date is passed as milliseconds since the epoch, the unit the Date
                // constructor takes.
                Date date = new Date(updatedDate);

                ReadPosition readPosition = new ReadPosition.Builder()
                        .setFileId(fileRemoteId)
                        .setPage(page)
                        .setVerticalPosition(vertical)
                        .setDate(date)
                        .build();

                ReadPosition createdPosition = getRequestsFactoryEx().newPostRecentlyReadRequest(readPosition).run().resource;
                if (createdPosition != null) {
                    storeReadPosition(createdPosition);
                }
            }

            //Even if the file has no remote id, mark it as synced
            markSynced(db);

        } catch (HttpResponseException e) {
            if (e.httpReturnCode == HttpURLConnection.HTTP_NOT_FOUND) {
                NewRelic.recordHandledException(e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Long.valueOf throws NumberFormatException if the URI's last segment is not a number. After
     * the update, observers of the same URI are notified.
     */
    public final void storeReadPosition(ReadPosition readPosition) {
        long readPositionLocalId = Long.valueOf(uri.getLastPathSegment());
        databaseUpdater.updateReadPosition(readPositionLocalId, readPosition);
        databaseUpdater.getContentResolver().notifyChange(uri, null);
    }

    @Override
    public void doSync() throws Throwable {
        SQLiteDatabase db = databaseUpdater.getDatabase();

        String[] columns = {
                "files_table.file_remote_id",
                "read_position_table.read_position_page",
                "read_position_table.read_position_vertical",
                "read_position_table.read_position_date",
                "read_position_table.read_position_sync_state"};

        // The inner JOIN drops positions whose file row is missing; the cursor is then empty and
        // nothing is pushed.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("read_position_table JOIN " +
                "files_table" +
                " ON files_table._file_id" +
                " = read_position_table.fk_read_position_file_local_id"
        );
        Cursor readPositionCursor = null;
        try {
            readPositionCursor = queryBuilder.query(db, columns,
                    "read_position_table._read_position_id =?",
                    new String[]{uri.getLastPathSegment()}, null, null, null);

            if (readPositionCursor.moveToFirst()) {
                int idxSyncState = readPositionCursor.getColumnIndex("read_position_sync_state");

                // Read as int and widened to long before testing the created bit; other dirty bits
                // do not trigger a push here.
                long syncState = readPositionCursor.getInt(idxSyncState);
                if (ReadPositionSyncStateHelper.isCreatedDirty(syncState)) {
                    pushReadPosition(db, readPositionCursor);
                }
            }
        } finally {
            if (readPositionCursor != null) {
                readPositionCursor.close();
            }
        }
    }
}
