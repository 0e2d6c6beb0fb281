/*
 * Loads the boxes of one annotation by querying the annotation-boxes table with the last path
 * segment of a uri and turning each row into a box through AnnotationBoxFactory. The static method
 * does the work, so the annotation loaders can call it with their own resolver, and load() reuses
 * it.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.model.AnnotationBoxFactory;

import java.util.ArrayList;
import java.util.List;

public class AnnotationBoxesLoader extends CustomAsyncTaskLoader<List> {

    /**
     * Annotation uri whose last segment is the annotation id; it is also observed for changes.
     */
    private final Uri uri;

    public AnnotationBoxesLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    @Override
    public List load() {
        return loadAnnotationsBoxes(getContext().getContentResolver(), uri);
    }

    public static List loadAnnotationsBoxes(ContentResolver contentResolver, Uri uri) {
        List boxes;
        Cursor boxesCursor = null;
        try {
            final AnnotationBoxFactory boxFactory = new AnnotationBoxFactory();

            boxes = new ArrayList();

            String selection = "fk_annotation_id = ?";
            // For a uri ending in "/42" this binds "42", so only rows with fk_annotation_id = 42
            // are read.
            String[] selectionArgs = new String[]{uri.getLastPathSegment()};

            boxesCursor = contentResolver.query(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, AnnotationBoxFactory.ANNOTATIONS_BOXES_PROJECTION, selection, selectionArgs, null);
            // An empty result skips the loop and returns an empty list rather than null.
            if (boxesCursor.moveToFirst()) {
                do {
                    boxes.add(boxFactory.createBox(boxesCursor));
                } while (boxesCursor.moveToNext());
            }
        } finally {
            // Closed in finally, so the cursor is released even if building a box throws.
            if (boxesCursor != null) {
                boxesCursor.close();
            }
        }

        return boxes;
    }

    @Override
    public void releaseResources(List data) {
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer) {
        contentResolver.registerContentObserver(uri, true, observer);
        // Watching the boxes table as well means edits to boxes also reach the observer, not only
        // changes under the annotation uri.
        contentResolver.registerContentObserver(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, true, observer);
    }
}
