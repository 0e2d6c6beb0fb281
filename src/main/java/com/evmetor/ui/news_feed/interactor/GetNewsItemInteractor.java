/*
 * Fetches one news item by its id from the server and returns the response resource. The request
 * runs on the caller's thread.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.news_feed.model.NewsItem;

public class GetNewsItemInteractor extends Interactor<GetNewsItemInteractor.GetNewsItemInteractorParams, NewsItem> {

    private final RequestsFactoryEx requestsFactory;

    public GetNewsItemInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public NewsItem doExecuteBlocking(GetNewsItemInteractorParams params) {
        return requestsFactory.newGetNewsItem(params.newsItemId).run().resource;
    }

    /**
     * Holds the id of the news item to fetch. It is read only by this package.
     */
    public static class GetNewsItemInteractorParams {
        final String newsItemId;

        public GetNewsItemInteractorParams(String newsItemId) {
            this.newsItemId = newsItemId;
        }
    }
}
