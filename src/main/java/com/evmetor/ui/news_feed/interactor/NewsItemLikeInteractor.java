/*
 * Likes or unlikes a news item on the server, choosing a post request or a delete request from a
 * boolean flag. It returns nothing.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;

public class NewsItemLikeInteractor extends Interactor<NewsItemLikeInteractor.NewsItemLikeInteractorParams, Void> {

    private final RequestsFactoryEx requestsFactory;

    public NewsItemLikeInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Void doExecuteBlocking(NewsItemLikeInteractorParams params) {
        // True sends the like request and false sends the delete-like request for the same item.
        // The item's current like state is not checked first.
        if (params.like) {
            requestsFactory.newPostLike(params.newsItemId).run();
        } else {
            requestsFactory.newDeleteLike(params.newsItemId).run();
        }
        return null;
    }

    /**
     * Carries the desired like state, not a toggle, along with the item id.
     */
    public static class NewsItemLikeInteractorParams {
        final String newsItemId;
        final boolean like;

        public NewsItemLikeInteractorParams(String newsItemId, boolean like) {
            this.newsItemId = newsItemId;
            this.like = like;
        }
    }
}
