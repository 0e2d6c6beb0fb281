/*
 * Pushes one locally changed annotation to the server and then updates its local row; the
 * annotation is chosen by the last path segment of its content URI. doSync joins the annotation
 * row to its document to get the document's remote id and reads the sync state. A deleted-dirty
 * state leads to a server delete plus local row removal, a created-dirty state to a POST of the
 * full annotation, and any other state to a PATCH of only the flagged fields. After a successful
 * POST or PATCH, the returned annotation is written back and the row is marked clean.
 */
package com.evmetor.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.content.AnnotationPositionsLoader;
import com.evmetor.database.AnnotationSyncStateHelper;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.exceptions.HttpResponseException;
import com.evmetor.sdk.exceptions.EvmetorException;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.util.PlatformUtils;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Date;
import java.util.List;

@Instrumented
public class AnnotationPushRequest extends SyncRequest {

    public final static String TAG = "Sync." + AnnotationPushRequest.class.getSimpleName();

    public final Uri uri;
    public final DatabaseUpdater databaseUpdater;

    @SuppressWarnings("unused")
    public AnnotationPushRequest(RequestsFactoryEx mRequestsFactory,
                                 DatabaseUpdater du, Uri uri) {
        this(mRequestsFactory, null, du, uri);
    }

    public AnnotationPushRequest(RequestsFactoryEx mRequestsFactory,
                                 SyncRequest childSyncRequest, DatabaseUpdater du, Uri uri) {
        super(mRequestsFactory, childSyncRequest);
        this.databaseUpdater = du;
        this.uri = uri;
    }

    @Override
    public void doSync() throws Throwable {
        final SQLiteDatabase db = databaseUpdater.getDatabase();
        // The type column is read back under the alias _annot_Type, which is the name
        // postAnnotation must look it up by; the other columns keep their bare names.
        final String[] queryColumns = {
                "documents_table.document_remote_id",
                "annotations_table.type AS _annot_Type",
                "annotations_table.annotation_id",
                "annotations_table.color",
                "annotations_table.text",
                "annotations_table.created",
                "annotations_table.privacy_level",
                "annotations_table.file_hash",
                "annotations_table.doc_sync_state"
        };
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // LEFT OUTER JOIN keeps the annotation row even when no document matches, in which case
        // document_remote_id is null.
        String table = "annotations_table LEFT OUTER JOIN" +
                " documents_table ON annotations_table.fk_document_local_id = documents_table._document_id";
        qb.setTables(table);
        Cursor c = null;
        try {
            // The row is picked by the numeric id in the URI's last path segment; for example, a
            // URI ending in /42 selects _id 42.
            c = qb.query(db,
                    queryColumns,
                    "annotations_table._id =?",
                    new String[]{uri.getLastPathSegment()},
                    null, null, null);
            // With no matching row there is nothing to push, and doSync returns without error.
            if (c.moveToFirst()) {
                int currState = c.getInt(c.getColumnIndex("doc_sync_state"));
                // Delete is tested before create, so a row flagged both ways is deleted rather
                // than posted.
                if (AnnotationSyncStateHelper.isDeletedDirty(currState))
                    deleteAnnotation(db, c.getString(c.getColumnIndex("annotation_id")));
                else if (AnnotationSyncStateHelper.isCreatedDirty(currState))
                    postAnnotation(db, c);
                else
                    pushDirtyAnnotation(db, c, currState);
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    public final void deleteLocalAnnotation(SQLiteDatabase db) {
        // Removes only the local row; callers use it once the server side has been handled.
        db.delete("annotations_table",
                "_id =?",
                new String[]{uri.getLastPathSegment()});
    }

    /**
     * Overwrites the whole sync state with the clean value in one update; it is called only after
     * the server has accepted the change.
     */
    public final void markClean(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("doc_sync_state", AnnotationSyncStateHelper.SYNC_STATE_CLEAN);
        db.update("annotations_table",
                values,
                "_id =?",
                new String[]{uri.getLastPathSegment()});
    }

    /**
     * Deletes the annotation on the server (if it has a remote id) and then locally; a 404 is ignored.
     *
     * @param annotationId remote id to delete
     * @throws com.evmetor.sdk.exceptions.EvmetorException on any failure other than a 404
     */
    public final void deleteAnnotation(SQLiteDatabase db, String annotationId) throws EvmetorException {
        try {
            Log.d(TAG, "Deleting annotation: " + uri);
            // With no remote id there is nothing to delete on the server, so only the local row is
            // removed.
            if (!TextUtils.isEmpty(annotationId)) {
                getRequestsFactoryEx().newDeleteAnnotationRequest(annotationId).run();
            }
            deleteLocalAnnotation(db);
        } catch (HttpResponseException ex) {
            // Any other status propagates. On a 404 the server no longer has it, so the local
            // row is removed as well.
            if (ex.httpReturnCode != 404) throw ex;
            Log.w(TAG, "404 received when trying to delete " + uri);
            deleteLocalAnnotation(db);
        }
    }

    public final void storeAnnotation(Annotation newValue) {
        //get the current document local id for the annotation's document
        long doclid = databaseUpdater.getDocumentLocalId(newValue.documentId);
        // The local row id comes from the URI, so parseLong throws NumberFormatException if the
        // last segment is not numeric.
        long annlid = Long.parseLong(uri.getLastPathSegment());
        databaseUpdater.updateAnnotation(annlid, doclid, newValue);
        // Observers of this annotation's URI are told after the row has been rewritten with the
        // server's values.
        databaseUpdater.getContentResolver().notifyChange(uri, null);
    }

    public final String getAnnotationText(Cursor c) {
        String stringToStore = c.getString(c.getColumnIndex("text"));
        // The Integer.MAX_VALUE limit can never be reached, so only the cleaning step has an
        // effect.
        stringToStore = PlatformUtils.limitStringLengthAndClean(stringToStore, Integer.MAX_VALUE);
        return stringToStore;
    }

    public final void postAnnotation(final SQLiteDatabase db, Cursor c) throws EvmetorException {
        Log.d(TAG, "Posting annotation: " + uri);
        String documentId = c.getString(c.getColumnIndex("document_remote_id"));
        Annotation.Type type = Annotation.Type.fromName(c.getString(c.getColumnIndex("_annot_Type")));
        // Positions are loaded separately through the content resolver, because the query in
        // doSync reads only the single annotation row.
        List<Annotation.Position> positions = AnnotationPositionsLoader.loadAnnotationsPositions(databaseUpdater.getContentResolver(), uri);
        final Annotation newAnnotation = new Annotation.Builder()
                .setDocumentId(documentId)
                .setText(getAnnotationText(c))
                .setType(type)
                .setColor(c.getInt(c.getColumnIndex("color")))
                .setCreated(new Date(c.getLong(c.getColumnIndex("created"))))
                .setPrivacyLevel(Annotation.PrivacyLevel.fromName(c.getString(c.getColumnIndex("privacy_level"))))
                .setFileHash(c.getString(c.getColumnIndex("file_hash")))
                .setPositions(positions)
                .build();
        try {

            // A null resource is tolerated: the row is still marked clean, just without storing
            // any server data.
            Annotation savedAnnotation = getRequestsFactoryEx().newPostAnnotationRequest(newAnnotation).run().resource;
            if (savedAnnotation != null) storeAnnotation(savedAnnotation);

            markClean(db);
        } catch (HttpResponseException ex) {
            throw ex;
        }
    }

    /**
     * Sends the PATCH and writes the server's reply into the local row; marking the row clean and
     * handling HTTP errors are left to the caller.
     */
    public final void patchAnnotation(String annoid, Annotation patchedAnnotation) throws EvmetorException {
        Log.d(TAG, "Patching annotation(do): " + uri);
        Annotation savedAnnotation = getRequestsFactoryEx().newPatchAnnotationRequest(annoid, patchedAnnotation).run().resource;
        if (savedAnnotation != null) storeAnnotation(savedAnnotation);
    }

    public final void pushDirtyAnnotation(final SQLiteDatabase db, Cursor c, int curState) throws EvmetorException {
        Log.d(TAG, "Patching annotation(push): " + uri);
        String annoid = c.getString(c.getColumnIndex("annotation_id"));
        c.moveToFirst();

        // Only fields whose dirty flag is set go into the builder, so the PATCH carries just the
        // changes; a text-only edit, for example, sends text and leaves color and positions unset.
        Annotation.Builder builder = new Annotation.Builder();
        if (AnnotationSyncStateHelper.isTextDirty(curState))
            builder.setText(getAnnotationText(c));
        if (AnnotationSyncStateHelper.isPositionsDirty(curState)) {
            List<Annotation.Position> positions = AnnotationPositionsLoader.loadAnnotationsPositions(databaseUpdater.getContentResolver(), uri);
            builder.setPositions(positions);
        }
        if (AnnotationSyncStateHelper.isColorDirty(curState))
            builder.setColor(c.getInt(c.getColumnIndex("color")));
        try {
            patchAnnotation(annoid, builder.build());
            markClean(db);
        } catch (HttpResponseException ex) {
            // On a 404 the row is neither marked clean nor deleted, so it stays dirty; any other
            // status propagates to the caller.
            if (ex.httpReturnCode != 404) throw ex;
            Log.w(TAG, "404 received when trying to patch " + uri);
        }
    }
}
