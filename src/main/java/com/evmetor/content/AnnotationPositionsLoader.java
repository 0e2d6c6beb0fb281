/*
 * Loads, on a background thread, the list of box positions stored for one annotation, and reloads
 * it when that annotation or any annotation box changes. CustomAsyncTaskLoader calls
 * registerContentObserver from onStartLoading and load from loadInBackground. load delegates to
 * the static loadAnnotationsPositions, which can also be called with any ContentResolver. The
 * result holds no resources, so releaseResources does nothing.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.AnnotationPositionFactory;
import com.evmetor.sdk.model.Annotation;

import java.util.ArrayList;
import java.util.List;

public class AnnotationPositionsLoader extends CustomAsyncTaskLoader<List<Annotation.Position>> {

    public final Uri uri;

    public AnnotationPositionsLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    @Override
    public void registerContentObserver(ContentResolver resolver, ContentObserver contentObserver) {
        // Both registrations use the same observer with descendants included, so a change on
        // either the annotation URI or any annotation-box URI reaches ReloadObserver, which calls
        // forceLoad.
        resolver.registerContentObserver(uri, true, contentObserver);
        resolver.registerContentObserver(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, true, contentObserver);
    }

    @Override
    public List<Annotation.Position> load() {
        return loadAnnotationsPositions(getContext().getContentResolver(), uri);
    }

    @Override
    public void releaseResources(List<Annotation.Position> data) {
        //No data to release
    }

    public static List<Annotation.Position> loadAnnotationsPositions(ContentResolver resolver, Uri annotationUri) {
        Cursor cursor = null;
        try {
            AnnotationPositionFactory annotationBoxesFactory = new AnnotationPositionFactory();
            List<Annotation.Position> result = new ArrayList<>();
            // The annotation id is the last path segment of the annotation URI: a URI ending in
            // "/42" passes "42" as the argument for fk_annotation_id.
            cursor = resolver.query(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI,
                    AnnotationPositionFactory.ANNOTATIONS_BOXES_PROJECTION,
                    "fk_annotation_id = ?",
                    new String[]{annotationUri.getLastPathSegment()}, null);

            // moveToFirst is false on an empty cursor, so an annotation without boxes gives an
            // empty list rather than null.
            if (cursor.moveToFirst()) {
                do {
                    result.add(annotationBoxesFactory.createPosition(cursor));
                } while (cursor.moveToNext());
            }
            return result;
        } finally {
            // The finally block closes the cursor whether the method returns or throws; the null
            // check covers a query that threw before the assignment.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
