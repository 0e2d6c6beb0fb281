/*
 * Deletes one comment on the server by building a delete request from the shared request factory
 * and running it on the calling thread. The call gives back no data: the method always returns
 * null.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;

public class DeleteCommentInteractor extends Interactor<DeleteCommentInteractor.DeleteCommentInteractorParams, Void> {

    private final RequestsFactoryEx requestsFactory;

    public DeleteCommentInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Void doExecuteBlocking(DeleteCommentInteractorParams params) {
        // The request is built and run in one step, so this method holds its thread until the
        // server call returns.
        requestsFactory.newDeleteCommentRequest(params.commentId).run();
        return null;
    }

    /**
     * Holds the id of the comment to delete. The field is package-private, so only this package
     * reads it.
     */
    public static class DeleteCommentInteractorParams {
        final String commentId;

        public DeleteCommentInteractorParams(String commentId) {
            this.commentId = commentId;
        }
    }
}
