/*
 * Deletes an annotation row through its content URI in the local step, and in the remote step
 * passes that same URI to AnnotationPushRequest to sync it. The URI is the only parameter, and no
 * result value is produced.
 */
package com.evmetor.interactor;

import android.content.Context;
import android.net.Uri;

import com.evmetor.database.DatabaseUpdater;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sync.AnnotationPushRequest;

public class PdfAnnotationDeleteInteractor extends SyncOperationInteractor<Uri, Void> {

    public PdfAnnotationDeleteInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context, requestsFactory);
    }

    @Override
    public Void onLocalDbOperation(Uri params) throws Exception {
        // With a null selection and null args, the delete affects exactly what the URI itself
        // addresses.
        getContext().getContentResolver().delete(params, null, null);
        return null;
    }

    @Override
    public void onRemoteSyncOperation(Uri params, Void result) throws Throwable {
        AnnotationPushRequest request = new AnnotationPushRequest(getRequestFactory(), new DatabaseUpdater(getContext()), params);
        request.sync();
    }
}
