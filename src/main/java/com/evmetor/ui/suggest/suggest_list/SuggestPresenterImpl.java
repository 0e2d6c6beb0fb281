/*
 * Holds the list of suggestion items and drives fetching, copying into the library, opening
 * documents and sending feedback for each suggestion's trace. A refresh shows the loading state
 * and runs the suggestions interactor. Through the shared callback it then either replaces the
 * list and reports each item, or sends the failure to a no-internet or generic error view. The
 * same list is exposed to the adapter through getItems, so the view only has to be told to redraw.
 * A copy request sets a per-item flag that the copy callback clears on success and on failure.
 */
package com.evmetor.ui.suggest.suggest_list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evmetor.EvmetorApplication;
import com.evmetor.interactor.DocumentInsertInteractor;
import com.evmetor.interactor.Interactor;
import com.evmetor.internal_sdk.RequestsFactoryEx;
import com.evmetor.model.DocumentX;
import com.evmetor.sdk.model.Document;
import com.evmetor.ui.suggest.suggest_details.SuggestDetailsActivity;
import com.evmetor.ui.suggest.suggest_list.interactor.DocumentSuggestionsGetInteractor;
import com.evmetor.ui.suggest.suggest_list.interactor.SuggestFeedbackInteractor;
import com.evmetor.util.PlatformUtils;

import java.util.ArrayList;
import java.util.List;

public class SuggestPresenterImpl
        implements SuggestPresenter, SuggestPresenter.SuggestAdapterDataSource
{
    private final Activity activity;
    private final DocumentSuggestionsGetInteractor suggestionsGetInteractor;
    private final SuggestFeedbackInteractor feedbackInteractor;
    private final DocumentInsertInteractor documentInsertInteractor;

    private String logTag = SuggestPresenterImpl.class.getSimpleName();
    private final SuggestPresenter.SuggestView view;

    /**
     * Shared with the adapter by reference; it is cleared and refilled in place and never
     * replaced.
     */
    private final List<SuggestItem> items = new ArrayList<>();

    /**
     * Built once in the constructor and reused by every refresh.
     */
    private final Interactor.Callback<List<SuggestItem>> callback;

    public SuggestPresenterImpl(Activity activity, SuggestPresenter.SuggestView view, RequestsFactoryEx requestsFactoryEx){
        this.activity = activity;
        this.view = view;

        this.suggestionsGetInteractor = new DocumentSuggestionsGetInteractor(activity, requestsFactoryEx);
        this.feedbackInteractor = new SuggestFeedbackInteractor(requestsFactoryEx);
        this.documentInsertInteractor = new DocumentInsertInteractor(activity, requestsFactoryEx);

        callback = new Interactor.Callback<List<SuggestItem>>() {
            @Override public void onSuccess(List<SuggestItem> result) {
                onFetched(result);
            }

            public void onFetched(List<SuggestItem> suggestItems) {
                handleFetchedSuggestions(suggestItems);
            }

            @Override public void onFailure(Exception exception) {
                handleError(exception);
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // No saved state means a first start, so the list is fetched. With saved state the
        // parceled items are restored and shown without a fetch; if the key is missing, the list
        // stays empty and the view shows its empty message.
        if (savedInstanceState == null) {
            onSuggestItemsRefresh();

        } else {
            ArrayList<SuggestItem> items =
                    savedInstanceState.getParcelableArrayList("items");
            if (items != null) {
                this.items.addAll(items);
            }

            view.showDocumentSuggestions();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
            // putParcelableArrayList needs an ArrayList, so the list is copied; each item also
            // writes its state, so copy and feedback flags survive.
            outState.putParcelableArrayList("items", new ArrayList<>(items));
    }

    @Override
    public List<SuggestItem> getItems() {
        return items;
    }

    @Override
    public void onSuggestItemsRefresh() {
        view.showGettingSuggestions();

        // This interactor takes no parameters; results arrive through the shared callback.
        suggestionsGetInteractor.execute(null, callback);
    }


    @Override
    public void onGetFullTextClicked(SuggestItem suggestItem){

        // Feedback code 4 is sent before the doi is checked, so it goes out even when no link can
        // be opened.
        feedbackInteractor.execute(suggestItem.getSuggestion().trace, 4);

        String doi = suggestItem.getSuggestion().catalogDocument.identifiers.get("doi");

        EvmetorApplication.getEventsLogger().logSuggestArticleAtJournal();

        // A missing or empty doi reuses the copy error message.
        if (TextUtils.isEmpty(doi)) {
            view.showOnCopyDocumentError(suggestItem);

        } else {
            // The doi is appended as one encoded path segment to the DOI resolver base and opened
            // with whatever app handles the view intent.
            Uri uri = Uri.parse("http://dx.doi.org")
                    .buildUpon()
                    .appendPath(doi)
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            activity.startActivity(intent);
        }
    }


    @Override
    public void onCreateDocumentCopyClicked(final SuggestItem suggestItem){
        // The view is told first; its redraw sees the flag set on the next line.
        view.showDocumentBeingCopied(suggestItem);
        suggestItem.setAddedToLibraryChanging(true);

        EvmetorApplication.getEventsLogger().logSuggestArticleSaved();

        // Feedback code 2 is sent when the copy starts, whatever the outcome.
        feedbackInteractor.execute(suggestItem.getSuggestion().trace, 2);

        Document catalogDocument = suggestItem.getSuggestion().catalogDocument;

        // Catalog fields are copied as they are, except that an empty or null type falls back to
        // "journal": type "book" stays "book", while null becomes "journal". The metadata is
        // marked confirmed.
        DocumentInsertInteractor.Params insertParams = new DocumentInsertInteractor.Params(
                0L,
                catalogDocument.id,
                catalogDocument.title,
                catalogDocument.authors,
                catalogDocument.tags,
                catalogDocument.abstractString,
                !TextUtils.isEmpty(catalogDocument.type) ? catalogDocument.type : "journal",
                catalogDocument.source,
                catalogDocument.volume,
                catalogDocument.year,
                catalogDocument.issue,
                catalogDocument.pages,
                catalogDocument.identifiers,
                catalogDocument.websites,
                DocumentX.MetadataState.CONFIRMED
        );

        // Both outcomes clear the copying flag before telling the view, so the save button
        // reappears; only success stores the library uri, which turns the button into open.
        Interactor.Callback<Uri> callback = new Interactor.Callback<Uri>() {
            @Override public void onSuccess(Uri result) {
                onCopied(result);
            }

            public void onCopied(Uri documentUri) {
                suggestItem.setUserLibraryUri(documentUri);
                suggestItem.setAddedToLibraryChanging(false);
                view.showDocumentCopiedToLibrary(suggestItem);
            }

            @Override public void onFailure(Exception exception) {
                Log.e(logTag, "Error saving document to library", exception);
                suggestItem.setAddedToLibraryChanging(false);
                view.showOnCopyDocumentError(suggestItem);
            }
        };

        documentInsertInteractor.execute(insertParams, callback);
    }

    @Override
    public void onOpenDocumentClicked(Uri documentLibraryUri) {
        EvmetorApplication.getEventsLogger().logSuggestArticleOpen();
        view.openDocument(documentLibraryUri);
    }

    @Override
    public void onSuggestItemShown(String suggestTrace) {
        // Sent once per item, because the adapter guards this call with the item's feedbackSent
        // flag.
        feedbackInteractor.execute(suggestTrace, 1);
    }

    @Override
    public void onClickSuggestItem(SuggestItem si) {
        EvmetorApplication.getEventsLogger().logSuggestItemClicked();
        Intent intent = new Intent(activity, SuggestDetailsActivity.class);

        // The item travels as a parcel, so the details screen gets its own object; the fragment
        // matches the result back by catalog document id.
        intent.putExtra("SUGGESTED_ITEM_KEY", si);
        // The result code is handled in SuggestFragment.onActivityResult under this request code.
        activity.startActivityForResult(intent, SuggestDetailsActivity.KEY_SUGGEST_DETAILS_RESULT);
    }

    private void handleFetchedSuggestions(List<SuggestItem> suggestItems) {
        Log.i(logTag, "Fetched " + suggestItems.size() + "items");

        // Cleared before refilling, so a refresh replaces the list rather than appending to it;
        // each new item sends feedback code 0 as it is added.
        items.clear();
        for (SuggestItem item : suggestItems) {
            items.add(item);
            feedbackInteractor.execute(item.getSuggestion().trace, 0);
        }

        view.showDocumentSuggestions();
    }

    private void handleError(Exception e) {
        Log.e(logTag, "Error getting items", e);

        // Only the no-internet case gets its own message; every other failure shows the generic
        // error.
        if (PlatformUtils.isExceptionCausedByNoInternetConnection(e)) {
            view.showOnGetSuggestionsErrorDueToNoInternet();

        } else {
            view.showOnGetSuggestionsErrorDueToMiscError();
        }
    }
}
