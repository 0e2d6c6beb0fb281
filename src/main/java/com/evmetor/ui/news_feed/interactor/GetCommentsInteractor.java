/*
 * Fetches the comments of one news item from the server, each paired with its social profile, and
 * returns the list from the response. GetNewsItemWithCommentsInteractor reuses this class by
 * calling doExecuteBlocking directly.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;

import java.util.List;

public class GetCommentsInteractor extends Interactor<GetCommentsInteractor.GetCommentsInteractorParams, List<CommentWithSocialProfile>> {

    private final RequestsFactoryEx requestsFactory;

    public GetCommentsInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public List<CommentWithSocialProfile> doExecuteBlocking(GetCommentsInteractorParams params) {
        return requestsFactory.newGetCommentsRequest(params.newsItemId).run().resource;
    }

    /**
     * Holds the id of the news item whose comments are fetched.
     */
    public static class GetCommentsInteractorParams {
        final String newsItemId;

        public GetCommentsInteractorParams(String newsItemId) {
            this.newsItemId = newsItemId;
        }
    }
}
