/*
 * Builds the list of annotations for one PDF file, each with its positions and author attached.
 * load calls loadAnnotationsXForPdfFile, which resolves the file to its document ID and file hash,
 * selects annotations matching both and passes each row to addAnnotation. addAnnotation loads
 * positions by the annotation's ID and resolves the author through loadAuthorProfile, which may
 * run a profile sync when the profile is not stored locally. Changes to annotations, profiles or
 * annotation boxes reload the list.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.evmetor.EvmetorApplication;
import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.database.ProfilesTable;
import com.evmetor.model.AnnotationX;
import com.evmetor.model.AnnotationXFactory;
import com.evmetor.model.DocumentFile;
import com.evmetor.sdk.model.Profile;
import com.evmetor.sync.ProfilesSyncRequest;

import java.util.ArrayList;
import java.util.List;

public class PdfAnnotationsXLoader extends CustomAsyncTaskLoader<List<AnnotationX>> {

    public final Uri uri;

    public PdfAnnotationsXLoader(Context context, Uri uri) {
        super(context);

        this.uri = uri;
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver,
                                           ContentObserver observer) {
        contentResolver.registerContentObserver(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.PROFILES_CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, true, observer);
    }

    @Override
    public void releaseResources(List<AnnotationX> data) {

    }

    @Override
    public List<AnnotationX> load() {
        return loadAnnotationsXForPdfFile(getContext(), uri);
    }

    public static List<AnnotationX> loadAnnotationsXForPdfFile(Context context, Uri fileUri) {
        Cursor cursor = null;
        // One DatabaseUpdater serves every author lookup within this load.
        DatabaseUpdater databaseUpdater = new DatabaseUpdater(context);

        try {
            DocumentFile pdfFile = DocumentFileLoader.loadDocumentFile(context, fileUri);

            // Rows must match both the document ID and the file's hash, so annotations stored with
            // a different hash for the same document are left out; results are ordered by type.
            cursor = context.getContentResolver().query(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI,
                    AnnotationXFactory.ANNOTATIONX_PROJECTION,
                    "fk_document_local_id = ? AND file_hash = ?",
                    new String[]{String.valueOf(pdfFile.getDocumentLocalId()),
                            String.valueOf(pdfFile.getFileHash())},
                    "type ASC");

            List<AnnotationX> annotations = new ArrayList<>(cursor.getCount());
            AnnotationXFactory annotationFactory = new AnnotationXFactory();

            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run and an empty list is returned.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                addAnnotation(context, databaseUpdater, cursor, annotations, annotationFactory);
                cursor.moveToNext();
            }

            return annotations;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static void addAnnotation(Context context, DatabaseUpdater databaseUpdater,
                                      Cursor cursor, List<AnnotationX> annotations,
                                      AnnotationXFactory annotationFactory) {
        // Reads only the row the cursor is on and does not move it; the caller advances the
        // cursor.
        AnnotationX annotationX = annotationFactory.createAnnotationX(cursor);
        // The annotation's local ID is appended to the annotations URI, so ID 7 queries positions
        // for .../7.
        Uri annotationUri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotationX.getLocalId());
        annotationX.setPositions(AnnotationPositionsLoader.loadAnnotationsPositions(context.getContentResolver(), annotationUri));

        // The author comes from this row's fk_profile_id and may trigger a blocking sync for each
        // annotation whose author is missing locally.
        annotationX.setAuthor(loadAuthorProfile(context, databaseUpdater, cursor.getString(cursor.getColumnIndex("fk_profile_id"))));

        annotations.add(annotationX);
    }

    @Nullable
    public static Profile loadAuthorProfile(Context context, DatabaseUpdater databaseUpdater, String profileId) {
        Profile profile = ProfileLoader.loadProfile(context.getContentResolver(), profileId);

        if (profile != null) {
            return profile;
        }

        // On a local miss, this one profile is synced and looked up again; any Throwable from
        // either step is swallowed.
        try {
            ProfilesSyncRequest profileSyncRequest = new ProfilesSyncRequest(EvmetorApplication.getRequestsFactoryEx(),
                    null, databaseUpdater, profileId);

            profileSyncRequest.sync();

            profile = ProfileLoader.loadProfile(context.getContentResolver(), profileId);
        } catch (Throwable ex) {
            // Sync failures are ignored; the deleted profile is used instead
        }

        if (profile != null) {
            return profile;
        }

        // Reached when neither lookup finds the profile, so the caller always gets a non-null
        // author.
        return ProfilesTable.DELETED_PROFILE;
    }

}
