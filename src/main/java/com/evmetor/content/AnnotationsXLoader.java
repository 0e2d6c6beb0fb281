/*
 * Queries every annotation row of one local document ordered by type, and for each row runs two
 * further queries, one for its boxes and one for its author, before adding it to the list. The
 * outer cursor stays open across these nested queries and is closed once in finally. The loader
 * observes the annotations, profiles and boxes tables, since a change to any of them alters what
 * it returns.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.AnnotationX;
import com.evmetor.model.AnnotationXFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the annotations of a document together with their boxes and author {@link com.evmetor.content.ProfileX}.
 */
public class AnnotationsXLoader extends CustomAsyncTaskLoader<List> {

    /**
     * Local document id, bound as the fk_document_local_id selection argument.
     */
    private final long documentLocalId;

    private final boolean includeDetails;

    public AnnotationsXLoader(Context context, long documentLocalId, boolean includeAnnotationData) {
        super(context);
        this.documentLocalId = documentLocalId;
        this.includeDetails = includeAnnotationData;
    }

    @Override
    public List load() {
        return loadAnnotationsXForDocument(getContext(), documentLocalId, includeDetails);
    }

    public static List loadAnnotationsXForDocument(Context context, long documentLocalId, boolean includeAnnotationData) {
        List annotations = null;
        Cursor cursor = null;

        try {
            ContentResolver contentResolver = context.getContentResolver();

            String sortOrder = "type ASC";
            cursor = contentResolver.query(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, AnnotationXFactory.ANNOTATIONX_PROJECTION, "fk_document_local_id = ?", new String[]{String.valueOf(documentLocalId)}, sortOrder);
            // Sized to the row count so the list does not have to grow while it fills.
            annotations = new ArrayList(cursor.getCount());
            AnnotationXFactory annotationFactory = new AnnotationXFactory();

            // On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
            // and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnnotationX annotation = annotationFactory.createAnnotationX(cursor, includeAnnotationData);

                // Rebuilds the annotation uri from its local id; for example, local id 7 gives
                // ANNOTATIONS_CONTENT_URI with "/7" appended, and the boxes query uses that last
                // segment.
                final Uri uri = ContentUris.withAppendedId(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotation.getLocalId());
                List boxes = AnnotationBoxesLoader.loadAnnotationsBoxes(contentResolver, uri);
                annotation.setPositions(boxes);

                // Read from the outer cursor's current row before moveToNext advances it.
                final String profileId = cursor.getString(cursor.getColumnIndex("fk_profile_id"));
                final ProfileX profile = ProfileXLoader.loadProfileX(contentResolver, profileId);
                annotation.setAuthor(profile);

                annotations.add(annotation);
                // Without this advance isAfterLast would never become true and the loop would not
                // end.
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return annotations;
    }

    @Override
    public void releaseResources(List data) {
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer) {
        contentResolver.registerContentObserver(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.PROFILES_CONTENT_URI, true, observer);
        contentResolver.registerContentObserver(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, true, observer);
    }
}
