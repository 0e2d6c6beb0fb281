/*
 * Deletes one post that a user made in a group by running a single server request on the calling
 * thread. The method returns null in every case, so callers get no data back.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;

public class DeleteGroupUserPostInteractor extends Interactor<DeleteGroupUserPostInteractor.DeleteGroupUserPostInteractorParams, Void> {

    private final RequestsFactoryEx requestsFactory;

    public DeleteGroupUserPostInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Void doExecuteBlocking(DeleteGroupUserPostInteractorParams params) {
        // The group user post id is passed straight to the factory. No local state is read or
        // changed here.
        requestsFactory.newDeleteGroupUserPostRequest(params.groupUserPostId).run();
        return null;
    }

    /**
     * Holds the id of the group user post to delete. The field is final and package-private.
     */
    public static class DeleteGroupUserPostInteractorParams {
        final String groupUserPostId;

        public DeleteGroupUserPostInteractorParams(String groupUserPostId) {
            this.groupUserPostId = groupUserPostId;
        }
    }
}
