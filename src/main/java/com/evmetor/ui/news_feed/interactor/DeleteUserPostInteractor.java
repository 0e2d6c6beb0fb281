/*
 * Deletes one user post on the server with a single request run on the calling thread. The method
 * always returns null.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;

public class DeleteUserPostInteractor extends Interactor<DeleteUserPostInteractor.DeleteUserPostInteractorParams, Void> {

    private final RequestsFactoryEx requestsFactory;

    public DeleteUserPostInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Void doExecuteBlocking(DeleteUserPostInteractorParams params) {
        // The request is built and run at once. Nothing from its response is kept.
        requestsFactory.newDeleteUserPostRequest(params.userPostId).run();
        return null;
    }

    /**
     * Holds the id of the user post to delete. The field is package-private and final.
     */
    public static class DeleteUserPostInteractorParams {
        final String userPostId;

        public DeleteUserPostInteractorParams(String userPostId) {
            this.userPostId = userPostId;
        }
    }
}
