/*
 * Queries the file rows marked as fully downloaded, looks for each one's stored file name in the
 * current files folder, and resets the progress of rows whose file is missing. Rows are updated
 * one at a time while the cursor is open.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.FilesTable;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.SyncRequest;

import java.io.File;

/**
 * Checks the files recorded as downloaded (download_progress 101) against the files folder: one
 * whose bytes are gone (deleted, or the folder changed) is marked not downloaded (-1) again, so
 * the binary download stage and the screens see it as it is.
 */
public class AttachmentsSyncRequest extends SyncRequest {

    public final Context context;
    public final DatabaseUpdater databaseUpdater;

    public AttachmentsSyncRequest(Context context, RequestsFactoryEx requestsFactory, SyncRequest parent, DatabaseUpdater databaseUpdater) {
        super(requestsFactory, parent);
        this.context = context;
        this.databaseUpdater = databaseUpdater;
    }

    @Override
    public void doSync() throws Throwable {
        File folder = EvmetorApplication.getConfigurationManager().getCurrentFilesFolder();
        // Column 0 is the row id and column 1 the stored file name, matching the indexes read
        // below.
        Cursor cursor = context.getContentResolver().query(EvmetorContentProvider.FILES_CONTENT_URI,
                new String[]{"_file_id", "file_system_name"}, "download_progress = ?", new String[]{"101"}, null);
        // The content resolver can return null, and then nothing is checked.
        if (cursor == null) {
            return;
        }
        try {
            // Stops at the next row when interrupted; rows already reset stay reset.
            while (cursor.moveToNext() && !isInterrupted()) {
                String systemName = cursor.getString(1);
                // A row with no stored name is treated as a missing file.
                if (systemName == null || !new File(folder, systemName).exists()) {
                    ContentValues values = new ContentValues();
                    values.put("download_progress", FilesTable.PROGRESS_NOT_DOWNLOADED);
                    // Keyed by the row id read from column 0, so only this row changes.
                    context.getContentResolver().update(EvmetorContentProvider.FILES_CONTENT_URI, values,
                            "_file_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
                }
            }
        } finally {
            // Closed even when an update throws.
            cursor.close();
        }
    }
}
