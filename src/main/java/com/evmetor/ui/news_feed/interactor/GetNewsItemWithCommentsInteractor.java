/*
 * Loads one news item and then its full comment list, and puts the fetched comments in place of
 * the item's latest comments before returning the item. The two server requests run in order. The
 * comments interactor is built in the constructor and shares the same request factory.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.ui.news_feed.model.CommentWithSocialProfile;
import com.evmetor.ui.news_feed.model.NewsItem;

import java.util.List;

public class GetNewsItemWithCommentsInteractor extends Interactor<GetNewsItemWithCommentsInteractor.GetNewsItemWithCommentsInteractorParams, NewsItem> {

    private final GetCommentsInteractor commentsInteractor;
    private final RequestsFactoryEx requestsFactory;

    public GetNewsItemWithCommentsInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
        this.commentsInteractor = new GetCommentsInteractor(context, requestsFactory);
    }

    @Override
    public NewsItem doExecuteBlocking(GetNewsItemWithCommentsInteractorParams params) {
        NewsItem newsItem = requestsFactory.newGetNewsItem(params.newsItemId).run().resource;
        // Uses the id from the fetched item, so the item request must succeed first.
        // doExecuteBlocking is called directly, so the comments load on this same thread.
        List<CommentWithSocialProfile> comments =
                commentsInteractor.doExecuteBlocking(new GetCommentsInteractor.GetCommentsInteractorParams(newsItem.id));

        // Clearing and then adding changes the item's own list in place. Any comments the item
        // arrived with are dropped and replaced by the full list.
        newsItem.comments.latest.clear();
        newsItem.comments.latest.addAll(comments);

        return newsItem;
    }

    public static class GetNewsItemWithCommentsInteractorParams {
        final String newsItemId;

        public GetNewsItemWithCommentsInteractorParams(String newsItemId) {
            this.newsItemId = newsItemId;
        }
    }
}
