/*
 * Edits an existing annotation in place. The local step writes only the fields that were supplied
 * and, when a point is given, moves the annotation's boxes; the remote step then pushes the same
 * URI through AnnotationPushRequest. A null in Params means that field is left unchanged.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Point;
import com.evmetor.sync.AnnotationPushRequest;

public class PdfAnnotationUpdateInteractor extends SyncOperationInteractor<PdfAnnotationUpdateInteractor.Params, Void> {

    public PdfAnnotationUpdateInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    @Override
    public Void onLocalDbOperation(Params p) throws Exception {
        return updateAnnotation(p.uri, p.color, p.text, p.point);
    }

    @Override
    public void onRemoteSyncOperation(Params p, Void result) throws Throwable {
        AnnotationPushRequest request = new AnnotationPushRequest(getRequestFactory(), new DatabaseUpdater(getContext()), p.uri);
        request.sync();
    }

    /**
     * Text is written only when non-empty, so an empty string cannot clear it; color is written
     * only when non-null. The annotation's own row is updated last, even when no field was set.
     */
    public final Void updateAnnotation(Uri uri, @Nullable Integer color, @Nullable String text, @Nullable Point point) {
        ContentValues annotationValues = new ContentValues(1);
        if (!TextUtils.isEmpty(text)) {
            annotationValues.put("text", text);
        }
        if (color != null) {
            annotationValues.put("color", color);
        }
        // Collapses every box of this annotation onto one spot: both corners get the same x and y,
        // e.g. (10, 20) makes both top-left and bottom-right (10, 20). Boxes are matched by the
        // local id parsed from the last segment of the URI.
        if (point != null) {
            long localAnnotationId = Long.parseLong(uri.getLastPathSegment());
            ContentValues updateValues = new ContentValues();
            updateValues.put("top_left_x", point.x);
            updateValues.put("top_left_y", point.y);
            updateValues.put("bottom_right_x", point.x);
            updateValues.put("bottom_right_y", point.y);
            getContext().getContentResolver().update(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI,
                    updateValues, "fk_annotation_id =?", new String[]{String.valueOf(localAnnotationId)});
        }

        getContext().getContentResolver().update(uri, annotationValues, null, null);
        return null;
    }

    public static class Params {
        public final Uri uri;
        public final Integer color;
        public final String text;
        public final Point point;

        public Params(Uri uri, Integer color, String text, Point point) {
            this.uri = uri;
            this.color = color;
            this.text = text;
            this.point = point;
        }
    }
}
