/*
 * Runs the library-based recommendations request synchronously and maps each result one-to-one
 * into a SuggestItem, keeping the server's order.
 */
package com.evmetor.ui.suggest.suggest_list.interactor;

import android.content.Context;

import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentSuggestion;
import com.evmetor.ui.suggest.suggest_list.SuggestItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the recommendations based on the user's library and wraps each one in a SuggestItem.
 */
public class DocumentSuggestionsGetInteractor extends Interactor<Void, List<SuggestItem>> {

    private final RequestsFactoryEx requestsFactory;

    public DocumentSuggestionsGetInteractor(Context context, RequestsFactoryEx requestsFactory) {
        super(context);
        this.requestsFactory = requestsFactory;
    }

    /**
     * Blocks the thread the base class calls it on for the whole network call. A failing request
     * throws out of this method.
     */
    @Override
    public List<SuggestItem> doExecuteBlocking(Void params) throws Exception {
        List<DocumentSuggestion> suggestions =
                requestsFactory.newGetRecommendationsBasedOnLibraryArticlesRequest().run().resource;

        // An empty result gives an empty list, never null.
        List<SuggestItem> items = new ArrayList<>();
        for (DocumentSuggestion suggestion : suggestions) {
            items.add(new SuggestItem(suggestion));
        }
        return items;
    }
}
