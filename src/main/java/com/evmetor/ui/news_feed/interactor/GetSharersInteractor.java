/*
 * Fetches the profiles that shared a document and returns them. This request is keyed by a
 * document id, while the likers and comments requests take a news item id.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.sdk.model.Profile;

import java.util.List;

public class GetSharersInteractor extends Interactor<GetSharersInteractor.GetSharersInteractorParams, List<Profile>> {

    private final RequestsFactoryEx requestsFactory;

    public GetSharersInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    @Override
    public List<Profile> doExecuteBlocking(GetSharersInteractorParams params) {
        return requestsFactory.newGetSharersRequest(params.documentId).run().resource;
    }

    /**
     * Holds the id of the document whose sharers are fetched.
     */
    public static class GetSharersInteractorParams {
        final String documentId;

        public GetSharersInteractorParams(String documentId) {
            this.documentId = documentId;
        }
    }
}
