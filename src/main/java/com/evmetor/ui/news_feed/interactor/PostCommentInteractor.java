/*
 * Posts a new comment on a news item as the current user and returns the created comment from the
 * server. The current profile is loaded from the content provider on every call, unlike
 * FollowRelationshipResolverInteractor, which caches it.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.content.ProfileLoader;
import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;
import com.evmetor.ui.news_feed.model.Comment;

public class PostCommentInteractor extends Interactor<PostCommentInteractor.PostCommentInteractorParams, Comment> {

    private final RequestsFactoryEx requestsFactory;

    public PostCommentInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Comment doExecuteBlocking(PostCommentInteractorParams params) {
        Profile me = ProfileLoader.loadProfile(getContext().getContentResolver(), EvmetorContentProvider.PROFILE_ME_CONTENT_URI);
        // The author id comes from the loaded profile, so callers supply only the item id and the
        // text.
        return requestsFactory.newPostCommentRequest(me.id, params.newsItemId, params.text).run().resource;
    }

    /**
     * Carries the target news item id and the comment text. Mentions are not sent here, unlike in
     * EditCommentInteractor.
     */
    public static class PostCommentInteractorParams {
        final String newsItemId;
        final String text;

        public PostCommentInteractorParams(String newsItemId, String text) {
            this.newsItemId = newsItemId;
            this.text = text;
        }
    }
}
