/*
 * Fetches the profiles that liked a news item, either all of them or up to a limit. It chooses
 * between two request variants based on a sentinel limit value.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;

import java.util.List;

public class GetLikersInteractor extends Interactor<GetLikersInteractor.GetLikersInteractorParams, List<Profile>> {

    private final RequestsFactoryEx requestsFactory;

    public GetLikersInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public List<Profile> doExecuteBlocking(GetLikersInteractorParams params) {
        // For example, params built with only an id have limit -1 and use the unlimited request. A
        // limit of 5 uses the limited request.
        return params.limit == GetLikersInteractorParams.GET_ALL_LIKERS
                ? requestsFactory.newGetLikersRequest(params.newsItemId).run().resource
                : requestsFactory.newGetLikersRequest(params.newsItemId, params.limit).run().resource;
    }

    public static class GetLikersInteractorParams {
        /**
         * Sentinel meaning no limit. A caller that passes -1 to the two-argument constructor gets
         * the same unlimited request.
         */
        static final int GET_ALL_LIKERS = -1;

        final String newsItemId;
        final int limit;

        public GetLikersInteractorParams(String newsItemId) {
            this.newsItemId = newsItemId;
            this.limit = GET_ALL_LIKERS;
        }

        public GetLikersInteractorParams(String newsItemId, int limit) {
            this.newsItemId = newsItemId;
            this.limit = limit;
        }
    }
}
