package com.evmetor.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.R;
import com.evmetor.database.EvmetorSQLOpenHelper;
import com.evmetor.util.UIUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Updates the library documents FTS table
 *
 * The criteria to append new documents to the FTS table is the following:
 * * non trashed documents whose _document_id is not in the FTS table or
 *   whose last modified date is newer than the newest one stored in the FTS table
 *
 * The criteria to delete documents from the FTS table is the following:
 * * documents that are still in the FTS table but are trashed or no longer in the documents table
 */
@Instrumented
public class LibraryFtsTableUpdater {

    /**
     * Number of documents indexed per query in indexNewOrUpdatedDocuments. The limit applies after
     * grouping, so it counts documents, not tag rows.
     */
    public static final String TAG = "db." + LibraryFtsTableUpdater.class.getSimpleName();

    public static int batchSize = 10;

    public static final String TAGS_SEPARATOR = ",";

    public final String untitledTitle;

    // Columns from this.queryDocuments() to the entity attributes

    public final int idColumn;

    public final int lastModifiedColumn;

    public final int titleColumn;

    public final int abstractColumn;

    public final int sourceColumn;

    public final int yearColumn;

    public final int authorsColumn;

    public final int tagsColumn;

    public final String[] columns;

    /**
     * Atomic so a cancel() from another thread is seen by the indexing thread. It is checked only
     * before the delete and before each batch, so a batch already in progress still completes.
     */
    public final AtomicBoolean cancelled;

    /**
     * Despite its name, queryDocuments passes this as the GROUP BY clause, not ORDER BY.
     */
    public final String orderBy;

    public final SQLiteOpenHelper databaseHelper;

    @SuppressWarnings("deprecation")
    public LibraryFtsTableUpdater(Context context) {
        // Put into the query in place of a null or empty title, so indexed titles are never empty.
        untitledTitle = context.getString(R.string.no_title);

        cancelled = new AtomicBoolean(false);

        databaseHelper = EvmetorSQLOpenHelper.getInstance(context);

        // Column selection
        columns = new String[]{
                "documents_table._document_id",
                "documents_table.last_modified",
                "COALESCE(NULLIF(documents_table.title, ''), '" +
                        untitledTitle + "') as 'documents_table.title'",
                "documents_table.abstract",
                "documents_table.source",
                "documents_table.year",
                "documents_table.authors",
                "GROUP_CONCAT (tag, '" + TAGS_SEPARATOR + "')",
        };

        // These indexes must follow the order of the columns array above, because toContentValues
        // and indexDocuments read cursor values by position.
        idColumn = 0;
        lastModifiedColumn = 1;
        titleColumn = 2;
        abstractColumn = 3;
        sourceColumn = 4;
        yearColumn = 5;
        authorsColumn = 6;
        tagsColumn = 7;

        // Grouping by the document columns gives one row per document with its tags concatenated
        orderBy = "documents_table._document_id, " +
                "documents_table.last_modified, " +
                "documents_table.title, " +
                "documents_table.abstract, " +
                "documents_table.source, " +
                "documents_table.year, " +
                "documents_table.authored, " +
                "documents_table.authors";
    }

    /**
     * Throws if the updating process has been cancelled.
     */
    public final void throwIfCancelled() throws UpdateCancelledException {
        if (cancelled.get()) {
            throw new UpdateCancelledException();
        }
    }

    /**
     * Gets the query results as a set of content values for the FTS table.
     *
     * @param cursor Cursor with the query of documents.
     *
     * @return A content values object for the FTS table.
     */
    public final ContentValues toContentValues(Cursor cursor) {

        // Keys are the FTS table column names. last_modified and year are read as strings whatever
        // their stored type. The tags value is null for a document without tags, since
        // GROUP_CONCAT over only NULLs gives NULL.
        ContentValues values = new ContentValues();
        values.put("_document_id", cursor.getLong(idColumn));
        values.put("last_modified", cursor.getString(lastModifiedColumn));
        values.put("title", cursor.getString(titleColumn));
        values.put("abstract", cursor.getString(abstractColumn));
        values.put("source", cursor.getString(sourceColumn));
        values.put("year", cursor.getString(yearColumn));
        values.put("authors", cursor.getString(authorsColumn));
        values.put("tags", cursor.getString(tagsColumn));

        return values;
    }

    /**
     * Deletes all the documents which are trashed or removed but are still in the FTS table
     *
     * @param db database object.
     * @throws UpdateCancelledException In case the process was cancelled by the application and not finished.
     */
    public final void deleteOrphanedDocuments(SQLiteDatabase db) throws UpdateCancelledException {
        // A cancel requested before this point skips the delete. Once started, the delete runs to
        // completion.
        throwIfCancelled();
        Log.d(TAG, "Deleting documents from the FTS Library table");
        // 0 is false and this is the way to check it in sqlite
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("DELETE FROM documents_fts_table WHERE _document_id NOT IN ( SELECT _document_id FROM documents_table WHERE trashed = 0)");
        } else {
            SQLiteInstrumentation.execSQL(db,
                    "DELETE FROM documents_fts_table WHERE _document_id NOT IN ( SELECT _document_id FROM documents_table WHERE trashed = 0)");
        }
    }

    /**
     * Cancels the updating process.
     */
    public void cancel() {
        cancelled.set(true);
    }

    /**
     * Queries the documents table and joins it with the document_tags table.
     * The join in each row will contains a document (columns of the documents_table)
     * for each tag (one of the columns of the document_tags).
     * Note that the documents without tags are still returned, only one row will contain the document
     * with NULL tag
     * The query is grouped by the document columns to avoid documents repetition and concat its tags using
     * the GROUP_CONCAT, storing its values in one row and CSV format
     *
     * @param db database object.
     * @param selection selection for the join query.
     * @param selectionArgs selection arguments for the join query.
     * @param limit results limit for the join query.
     * @return the cursor with the result of the query
     */
    public final Cursor queryDocuments(SQLiteDatabase db, String selection, String[] selectionArgs, int limit) {
        // The LEFT OUTER JOIN keeps documents that have no tags. The limit counts grouped rows,
        // which means one row per document. Rows come oldest last_modified first.
        return !(db instanceof SQLiteDatabase)
                ? db.query("documents_table LEFT OUTER JOIN document_tags_table ON documents_table._document_id = document_tags_table.fk_document_local_id",
                        columns, selection, selectionArgs, orderBy, null, "documents_table.last_modified", String.valueOf(limit))
                : SQLiteInstrumentation.query(db,
                        "documents_table LEFT OUTER JOIN document_tags_table ON documents_table._document_id = document_tags_table.fk_document_local_id",
                        columns, selection, selectionArgs, orderBy, null, "documents_table.last_modified", String.valueOf(limit)); // Limit results
    }

    /**
     * Deletes the document with the given id from the FTS table.
     * The FTS _document_id is compared through a CAST to NUMERIC so it matches
     * the id used in the documents table.
     *
     * @param docId outside (documents_table) docId (the one used to link the tables relations).
     * @return number of deleted rows
     */
    public int deleteDocument(long docId) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String[] whereArgs = new String[] {String.valueOf(docId)};
        return !(db instanceof SQLiteDatabase)
                ? db.delete("documents_fts_table", "CAST(_document_id AS NUMERIC) = ? ", whereArgs)
                : SQLiteInstrumentation.delete(db, "documents_fts_table",
                        "CAST(_document_id AS NUMERIC) = ? ", whereArgs);
    }

    /**
     * Gets the max last modified in the documents fts table
     *
     * @param db database object.
     * @return a string with the max last modified date
     */
    public final String getMaxLastModified(SQLiteDatabase db) {
        Cursor maxLastModifiedCursor;
        if (!(db instanceof SQLiteDatabase)) {
            maxLastModifiedCursor = db.rawQuery("SELECT max(last_modified) as 'MLM' FROM documents_fts_table", null);
        } else {
            maxLastModifiedCursor = SQLiteInstrumentation.rawQuery(db,
                    "SELECT max(last_modified) as 'MLM' FROM documents_fts_table", null);
        }
        String maxLastModified = maxLastModifiedCursor.moveToFirst() ? maxLastModifiedCursor
                .getString(maxLastModifiedCursor.getColumnIndex("MLM")) : "";
        maxLastModifiedCursor.close();
        // Returns an empty string rather than null when the FTS table has no rows or no dates, so
        // the value can be bound as a selection argument.
        return TextUtils.isEmpty(maxLastModified) ? "" : maxLastModified;
    }

    /**
     * Repeats batches until one returns no documents. Each batch re-reads the newest FTS
     * last_modified, so documents indexed in one batch no longer match the next one, and the loop
     * ends.
     */
    public final void indexNewOrUpdatedDocuments(SQLiteDatabase db) throws UpdateCancelledException {
        // Inserts all the documents that have changed since the last update
        Log.d(TAG, "Indexing new or updated documents in the FTS Library table");
        int insertedDocs;

        // Inserting new records
        do {
            long started = System.currentTimeMillis();
            // The "0" argument restricts the batch to non-trashed documents.
            insertedDocs = indexDocuments (db,
                    "documents_table.trashed = ? AND (_document_id NOT IN (SELECT _document_id FROM documents_fts_table) OR documents_table.last_modified > ?  )",
                    new String[] {"0", getMaxLastModified(db)}, batchSize);

            if (insertedDocs > 0) {

                // Logging result
                long now = System.currentTimeMillis();
                Log.v(TAG, "\tIndexed: " + insertedDocs +
                        " documents in " + (now - started) + " ms.");

                Thread.yield(); // Gives a chance for other tasks.
            }
        } while (insertedDocs > 0);
    }

    /**
     * Indexes the documents matching the selection into the FTS table.
     *
     * @param db database object.
     * @param selection selection for the documents query.
     * @param selectionArgs selection arguments for the documents query.
     * @param limit maximum number of documents to index.
     * @return number of documents read from the documents table
     * @throws UpdateCancelledException In case the process was cancelled by the application.
     */
    public final int indexDocuments(SQLiteDatabase db, String selection, String[] selectionArgs, int limit) throws UpdateCancelledException {
        throwIfCancelled();

        Cursor docCursor = queryDocuments(db, selection, selectionArgs, limit);

        // Number of documents read, not rows written. The caller stops when this reaches zero.
        int i = docCursor.getCount();

        docCursor.moveToFirst();
        while (!docCursor.isAfterLast()) {
            long docId = docCursor.getLong(idColumn);

            insertOrUpdate(db, toContentValues(docCursor), docId);

            docCursor.moveToNext();
        }
        docCursor.close();

        return i;
    }

    /**
     * Makes an insert if the docId is not in the FTS table or updates it otherwise
     *
     * @param db database object.
     * @param contentValues object that holds the fields to be inserted or updated in the FTS table.
     * @param docId documents table identifier.
     */
    public void insertOrUpdate(SQLiteDatabase db, ContentValues contentValues, long docId) {
        String[] whereArgs = new String[]{String.valueOf(docId)};
        // Update first and insert only when no row matched, so an already indexed document is
        // overwritten rather than added again. insertOrThrow raises SQLException if the insert
        // fails.
        int rowsUpdated = !(db instanceof SQLiteDatabase)
                ? db.update("documents_fts_table", contentValues, "CAST(_document_id AS NUMERIC) = ?", whereArgs)
                : SQLiteInstrumentation.update(db, "documents_fts_table", contentValues,
                        "CAST(_document_id AS NUMERIC) = ?", whereArgs);

        if (rowsUpdated <= 0) {
            if (!(db instanceof SQLiteDatabase)) {
                db.insertOrThrow("documents_fts_table", null, contentValues);
            } else {
                SQLiteInstrumentation.insertOrThrow(db, "documents_fts_table", null, contentValues);
            }
        }
    }

    /**
     * Updates the FTS table and deletes the documents removed from the library.
     */
    public void updateAllDocuments() {

        Log.i(TAG, "Starting to updateOnFeedRefresh the FTS Library table");

        long updateStartedDate = System.currentTimeMillis();

        // Clearing the flag here drops any cancel() issued before this run starts.
        cancelled.set(false);

        // A cancellation ends the run quietly. Orphan deletions and batches that already finished
        // stay in the FTS table.
        try {
            deleteOrphanedDocuments(databaseHelper.getWritableDatabase());
            indexNewOrUpdatedDocuments(databaseHelper.getWritableDatabase());
        } catch(UpdateCancelledException cancelledException) {
            Log.d(TAG, "Updating the FTS process finished due to cancellation");
        }
        finally {
            Log.i(TAG, "Updating the FTS process took " +
                    UIUtils.formatTime(System.currentTimeMillis() - updateStartedDate) + " ms");
        }
    }

    /**
     * Updates the FTS table on the provide documents changed
     *
     * @param documentsIds array of docIds to be updated in the FTS table
     */
    public void updateDocuments(long... documentsIds) {

        StringBuilder docIdsArgs = new StringBuilder();
        for (Long docId : documentsIds) {
            if (docIdsArgs.length() > 0) {
                docIdsArgs.append(",");
            }
            docIdsArgs.append(docId);
        }

        // Ids are longs, so they are joined straight into the IN list. The limit equals the number
        // of ids, one grouped row per document.
        String where = "documents_table._document_id IN (" + docIdsArgs.toString() + ")";

        // The cancelled flag is not cleared here, and UpdateCancelledException is unchecked and
        // not caught. After cancel(), this call throws until updateAllDocuments resets the flag.
        indexDocuments(databaseHelper.getWritableDatabase(), where, null, documentsIds.length);
    }

    /**
     * Exception to be throw when for some reason the update process is cancelled
     */
    @SuppressWarnings("serial")
    public static class UpdateCancelledException extends RuntimeException {
    }
}
