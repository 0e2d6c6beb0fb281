/*
 * Records a reading position (page and vertical offset) for a local file and then tries to push it
 * to the server. onLocalDbOperation inserts the row and returns its URI. The base class hands that
 * URI to onRemoteSyncOperation, which looks up the file's remote id and runs
 * RecentlyReadPushSyncRequest only when one exists. Params bundles the three inputs because the
 * base class passes a single parameter object to both steps.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.RecentlyReadPushSyncRequest;

public class ReadPositionInsertInteractor extends SyncOperationInteractor<ReadPositionInsertInteractor.Params, Uri> {

    public static class Params {
        public final Uri fileUri;
        public final int page;
        public final int verticalPosition;

        public Params(Uri fileUri, int page, int verticalPosition) {
            this.fileUri = fileUri;
            this.page = page;
            this.verticalPosition = verticalPosition;
        }
    }

    public ReadPositionInsertInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    public final Uri insertReadPosition(Uri fileUri, int page, int verticalPosition) {
        final ContentValues values = new ContentValues();
        // The file's local id is the last path segment of fileUri; a URI ending in "/42" stores
        // "42".
        values.put("fk_read_position_file_local_id", fileUri.getLastPathSegment());
        values.put("read_position_page", page);
        values.put("read_position_vertical", verticalPosition);
        // The read date is the insert time in epoch milliseconds.
        values.put("read_position_date", System.currentTimeMillis());

        // The returned row URI ends in the new read position id, which onRemoteSyncOperation uses
        // to find the file.
        return getContext().getContentResolver().insert(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, values);
    }

    @Override
    public Uri onLocalDbOperation(Params params) throws Exception {
        return insertReadPosition(params.fileUri, params.page, params.verticalPosition);
    }

    @Override
    public void onRemoteSyncOperation(Params params, Uri readPositionUri) throws Throwable {
        // get the file remote id associated with this read position
        Cursor c = null;
        try {
            // The subquery maps the read position id to its file's local id, and the outer query
            // maps that id to file_remote_id, all in one round trip.
            c = getContext().getContentResolver().query(EvmetorContentProvider.FILES_CONTENT_URI,
                    new String[]{"file_remote_id"},
                    "_file_id = (SELECT fk_read_position_file_local_id FROM read_position_table WHERE _read_position_id = ?)",
                    new String[]{String.valueOf(readPositionUri.getLastPathSegment())}, null);

            if (c != null && c.moveToFirst()) {
                final String fileRemoteId = c.getString(c.getColumnIndex("file_remote_id"));

                // we just attempt to push read position if we know the file remote id
                if (!TextUtils.isEmpty(fileRemoteId)) {
                    final RecentlyReadPushSyncRequest pushRequest = new RecentlyReadPushSyncRequest(
                            getRequestFactory(),
                            new DatabaseUpdater(getContext()),
                            readPositionUri);

                    pushRequest.sync();
                }
            }
        } finally {
            // The finally block closes the cursor even when the push throws. The exception then
            // reaches the base class, which logs it.
            if (c != null) {
                c.close();
            }
        }
    }
}
