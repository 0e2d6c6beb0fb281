/*
 * Shares a document by its id through one share-document request run on the calling thread. The
 * two extra request arguments are passed as null, and the method returns nothing.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;

public class DocumentShareInteractor extends Interactor<String, Void> {

    private final RequestsFactoryEx requestsFactory;

    public DocumentShareInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Void doExecuteBlocking(String documentId) {
        requestsFactory.newPostShareDocumentRequest(documentId, null, null).run();
        return null;
    }
}
