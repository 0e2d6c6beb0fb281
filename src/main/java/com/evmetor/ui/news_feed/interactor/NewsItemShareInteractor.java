/*
 * Shares a news item by its id through one post-share request run on the calling thread, and
 * returns nothing. DocumentShareInteractor shares a document instead of a feed item.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;

public class NewsItemShareInteractor extends Interactor<String, Void> {

    private final RequestsFactoryEx requestsFactory;

    public NewsItemShareInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public Void doExecuteBlocking(String newsItemId) {
        requestsFactory.newPostShare(newsItemId).run();
        return null;
    }
}
