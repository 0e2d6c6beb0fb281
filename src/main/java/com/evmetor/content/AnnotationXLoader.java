/*
 * Builds one AnnotationX from a single annotation uri by reading the first row and then attaching
 * the annotation's boxes and author through the static loaders of AnnotationBoxesLoader and
 * ProfileXLoader. Null is returned when the uri matches no row.
 */
package com.evmetor.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.model.AnnotationX;
import com.evmetor.model.AnnotationXFactory;

import java.util.List;

public class AnnotationXLoader extends CustomAsyncTaskLoader<AnnotationX> {

    private final Uri uri;

    /**
     * Passed through to the factory as includeAnnotationData.
     */
    private boolean includeDetails;

    public AnnotationXLoader(Context context, Uri uri, boolean includeAnnotationData) {
        super(context);
        this.uri = uri;
        this.includeDetails = includeAnnotationData;
    }

    @Override
    public AnnotationX load() {
        return loadAnnotationX(getContext(), uri, includeDetails);
    }

    public static AnnotationX loadAnnotationX(Context context, Uri uri, boolean includeAnnotationData) {
        AnnotationX annotation = null;
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(uri, AnnotationXFactory.ANNOTATIONX_PROJECTION, null, null, null);
            if (cursor.moveToFirst()) {
                // Only the first row is used; any further rows are ignored.
                annotation = new AnnotationXFactory().createAnnotationX(cursor, includeAnnotationData);

                // The same uri is passed on, so its last segment must be the annotation id that
                // the boxes query filters on.
                List annotationBoxes = AnnotationBoxesLoader.loadAnnotationsBoxes(contentResolver, uri);
                annotation.setPositions(annotationBoxes);

                // Read before the finally block closes the cursor; an empty or missing profile id
                // yields DELETED_PROFILEX.
                final String profileId = cursor.getString(cursor.getColumnIndex("fk_profile_id"));
                final ProfileX profile = ProfileXLoader.loadProfileX(contentResolver, profileId);
                annotation.setAuthor(profile);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return annotation;
    }

    @Override
    public void releaseResources(AnnotationX data) {
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer) {
        // Only this uri and its descendants are watched, not the boxes or profiles tables.
        contentResolver.registerContentObserver(uri, true, observer);
    }
}
