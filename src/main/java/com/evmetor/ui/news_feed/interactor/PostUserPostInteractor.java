/*
 * Publishes a user post with its text and a list of profile ids through one server request run on
 * the calling thread. It returns nothing.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;

import java.util.List;

public class PostUserPostInteractor extends Interactor<PostUserPostInteractor.PostUserPostInteractorParams, Void> {

    private final RequestsFactoryEx requestsFactory;

    public PostUserPostInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Void doExecuteBlocking(PostUserPostInteractorParams params) {
        // The profile ids are passed on as given. No current-profile lookup happens here, unlike
        // when posting a comment.
        requestsFactory.newPostUserPostRequest(params.text, params.profileIds).run();
        return null;
    }

    /**
     * Holds the post text and the profile ids. The list is kept by reference.
     */
    public static class PostUserPostInteractorParams {
        final String text;
        final List<String> profileIds;

        public PostUserPostInteractorParams(String text, List<String> profileIds) {
            this.text = text;
            this.profileIds = profileIds;
        }
    }
}
