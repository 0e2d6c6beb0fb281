/*
 * Creates an annotation locally as one annotations row plus one box row per position, and returns
 * its new content URI. The remote step hands that URI to AnnotationPushRequest. Params bundles the
 * input values; the privacy level is not passed in but derived from the document's group id.
 */
package com.evmetor.interactor;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentFile;
import com.evmetor.sdk.model.Annotation;
import com.evmetor.sync.AnnotationPushRequest;

public class PdfAnnotationInsertInteractor extends SyncOperationInteractor<PdfAnnotationInsertInteractor.Params, Uri> {

    public PdfAnnotationInsertInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    @Override
    public Uri onLocalDbOperation(Params p) throws Exception {

        return insertAnnotation(p.file, p.type, p.color, p.text, p.profileId, p.positions);
    }

    @Override
    public void onRemoteSyncOperation(Params params, Uri annotationUri) throws Throwable {
        AnnotationPushRequest request = new AnnotationPushRequest(getRequestFactory(), new DatabaseUpdater(getContext()), annotationUri);
        request.sync();
    }

    /**
     * The annotation row is inserted first because each box row needs its local id, parsed from
     * the last path segment of the returned URI; e.g. a URI ending in /42 gives 42 as the
     * annotation id for every box. Positions may be empty, which leaves the annotation with no box
     * rows.
     */
    @NonNull
    public final Uri insertAnnotation(DocumentFile file, Annotation.Type type, int color, String text, String profileId, Annotation.Position... positions) {
        ContentValues annotationValues = new ContentValues();

        annotationValues.put("type", type.name);
        // Creation time is the device clock, in epoch milliseconds.
        annotationValues.put("created", System.currentTimeMillis());
        Annotation.PrivacyLevel privacyLevel;
        // A group local id of 0 gives PRIVATE; any other value, e.g. 7, gives GROUP.
        if (0 == file.getDocumentX().getGroupLocalId()) {
            privacyLevel = Annotation.PrivacyLevel.PRIVATE;
        } else {
            privacyLevel = Annotation.PrivacyLevel.GROUP;
        }
        annotationValues.put("privacy_level", privacyLevel.name);
        annotationValues.put("file_hash", file.getFileHash());
        annotationValues.put("fk_document_local_id", file.getDocumentLocalId());
        annotationValues.put("fk_profile_id", profileId);

        annotationValues.put("text", text);
        annotationValues.put("color", color);

        Uri newAnnotationUri = getContext().getContentResolver().insert(EvmetorContentProvider.ANNOTATIONS_CONTENT_URI, annotationValues);

        DatabaseUpdater databaseUpdater = new DatabaseUpdater(getContext());

        long newAnnotationLocalId = Long.parseLong(newAnnotationUri.getLastPathSegment());

        for (Annotation.Position position : positions) {
            ContentValues boxesValues = databaseUpdater.createAnnotationPositionContentValues(position, newAnnotationLocalId);
            getContext().getContentResolver().insert(EvmetorContentProvider.ANNOTATION_BOXES_CONTENT_URI, boxesValues);
        }
        return newAnnotationUri;
    }


    /**
     * The positions array keeps its varargs order, which is also the order in which the box rows
     * are inserted.
     */
    public static class Params {
        public final DocumentFile file;
        public final Annotation.Type type;
        public final int color;
        public final String text;
        public final String profileId;
        public final Annotation.Position[] positions;

        public Params(DocumentFile file, Annotation.Type type, int color, String text, String profileId, Annotation.Position... positions) {
            this.file = file;
            this.type = type;
            this.positions = positions;
            this.color = color;
            this.text = text;
            this.profileId = profileId;
        }
    }
}
