/*
 * Reports whether every file row of a document has reached the downloaded state. The query runs in
 * the background step of an AsyncJob, and its answer, or an exception caught there, is delivered
 * to the callback from consumeResult.
 */
package com.evmetor.interactor;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.FilesTable;
import com.evmetor.ui.AsyncJob;

public class CheckFilesDownloadedInteractor {
    public final Context context;

    public CheckFilesDownloadedInteractor(Context context) {
        this.context = context;
    }

    public interface CheckFilesDownloadedInteractorCallback{
        void onSuccess(boolean downloaded);
        void onFailure(Exception e);
    }

    public final void execute(final long documentLocalId, final CheckFilesDownloadedInteractorCallback callback) {
        new AsyncJob<Boolean>() {

            public Exception exception = null;

            @Override
            public Boolean doInBackground() {
                Cursor fileCursor = null;
                // Starting at true means a document with no file rows, or a null cursor, counts as
                // fully downloaded.
                boolean areAllFilesDownloaded = true;
                try {
                    ContentResolver resolver = context.getContentResolver();

                    fileCursor = resolver.query(EvmetorContentProvider.FILES_CONTENT_URI,
                            new String[]{"download_progress"},
                            "fk_document_local_id=?",
                            new String[]{String.valueOf(documentLocalId)},
                            null);
                    if(fileCursor != null) {
                        // Stops at the first row whose progress differs from PROGRESS_DOWNLOADED.
                        // For example, three rows where only the second is unfinished give false
                        // after two rows are read.
                        for (fileCursor.moveToFirst(); !fileCursor.isAfterLast(); fileCursor.moveToNext()) {
                            areAllFilesDownloaded = fileCursor.getInt(fileCursor.getColumnIndex("download_progress")) == FilesTable.PROGRESS_DOWNLOADED;
                            if(!areAllFilesDownloaded)
                                break;
                        }
                    }
                } catch(Exception e) {
                    // The exception is kept in the job's field for consumeResult, and the boolean
                    // returned alongside it is then ignored.
                    exception = e;
                } finally {
                    if(fileCursor != null)
                        fileCursor.close();
                }
                return areAllFilesDownloaded;
            }

            @Override
            public void consumeResult(Boolean allDownloaded) {
                // The callback is called without a null check, so callers must pass one.
                if(exception == null) {
                    callback.onSuccess(allDownloaded);
                } else {
                    callback.onFailure(exception);
                }
            }
        }.execute();
    }

}
