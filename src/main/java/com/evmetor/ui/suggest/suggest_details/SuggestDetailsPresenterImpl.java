/*
 * Drives the suggestion details screen. It sends feedback for the suggestion's trace at each user
 * step, opens the DOI resolver in a browser and inserts the catalog document into the user's
 * library. Saving sets the item's changing flag and library URI and tells the view after each
 * change, so the fragment's save/open control always follows the item. The context, view and item
 * are fixed at construction, and both interactors are built from the given requests factory.
 */
package com.evmetor.ui.suggest.suggest_details;

import android.content.Context;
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
import com.evmetor.ui.suggest.suggest_list.SuggestItem;
import com.evmetor.ui.suggest.suggest_list.interactor.SuggestFeedbackInteractor;

public class SuggestDetailsPresenterImpl implements SuggestDetailsPresenter {

    private String tag=SuggestDetailsPresenterImpl.class.getSimpleName();
    private final Context context;
    private final SuggestDetailsPresenter.SuggestDetailsView view;
    private final SuggestItem suggestItem;
    private final SuggestFeedbackInteractor feedbackInteractor;
    private final DocumentInsertInteractor insertInteractor;

    public SuggestDetailsPresenterImpl(Context context,SuggestDetailsView view,SuggestItem suggestItem,RequestsFactoryEx requestsFactory){
        this.context=context;
        this.view=view;
        this.suggestItem=suggestItem;

        feedbackInteractor =new SuggestFeedbackInteractor(requestsFactory);
        insertInteractor =new DocumentInsertInteractor(context,requestsFactory);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Feedback code 0 is sent before the details are shown and code 1 after them. The codes
        // are passed to the interactor as given.
        feedbackInteractor.execute(suggestItem.getSuggestion().trace, 0);

        view.showSuggestDetails(suggestItem,savedInstanceState);

        feedbackInteractor.execute(suggestItem.getSuggestion().trace, 1);
    }

    @Override
    public void onGetFullTextClicked(SuggestItem suggestItem) {
        EvmetorApplication.getEventsLogger().logSuggestArticleAtJournalFromAbstract();
        feedbackInteractor.execute(suggestItem.getSuggestion().trace, 4);

        // Builds the same dx.doi.org URL as the fragment's link and opens it through any app that
        // handles ACTION_VIEW, started from the stored context.
        String doi = suggestItem.getSuggestion().catalogDocument.identifiers.get("doi");
        Uri uri = Uri.parse("http://dx.doi.org").buildUpon().appendPath(doi).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    @Override
    public void onSavedToLibraryClicked(final SuggestItem suggestItem) {
        // The flag is set and the view refreshed first, so the progress bar shows while the insert
        // is running.
        suggestItem.setAddedToLibraryChanging(true);

        view.showDocumentBeingCopied(suggestItem);

        EvmetorApplication.getEventsLogger().logSuggestArticleSavedFromAbstract();
        feedbackInteractor.execute(suggestItem.getSuggestion().trace, 2);

        Document suggestedDocument=suggestItem.getSuggestion().catalogDocument;

        // Copies the catalog document's metadata into the insert parameters. An empty type becomes
        // "journal", and the metadata is marked CONFIRMED.
        DocumentInsertInteractor.Params params= new DocumentInsertInteractor.Params(0L,
                suggestedDocument.id,
                suggestedDocument.title,
                suggestedDocument.authors,
                suggestedDocument.tags,
                suggestedDocument.abstractString,
                !TextUtils.isEmpty(suggestedDocument.type)?suggestedDocument.type:"journal",
                suggestedDocument.source,
                suggestedDocument.volume,
                suggestedDocument.year,suggestedDocument.issue,
                suggestedDocument.pages,
                suggestedDocument.identifiers,
                suggestedDocument.websites,
                DocumentX.MetadataState.CONFIRMED
        );


        // Both outcomes clear the changing flag on the clicked item. Success also stores the
        // returned URI, which turns the view's control into the open-document action.
        Interactor.Callback<Uri> callback=new Interactor.Callback<Uri>() {
            @Override
            public void onSuccess(Uri object) {
                onDocumentInserted(object);
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(tag, "Error saving document to library", e);

                suggestItem.setAddedToLibraryChanging(false);
                view.showOnCopyDocumentError(suggestItem);
            }

            public void onDocumentInserted(Uri uri){
                suggestItem.setUserLibraryUri(uri);
                suggestItem.setAddedToLibraryChanging(false);

                view.showDocumentCopiedToLibrary(suggestItem);
            }
        };
        insertInteractor.execute(params,callback);
    }

    @Override
    public void onOpenDocumentClicked(Uri userLibraryUri) {
        EvmetorApplication.getEventsLogger().logSuggestArticleOpenFromAbstract();
        view.openDocument(userLibraryUri);
    }

    @Override
    public void updateItemUriState(Uri itemUri) {
        // Clears the library URI on the item held since construction and asks the view to redraw,
        // so the control returns to its save state.
        suggestItem.setUserLibraryUri(null);
        view.updateView(suggestItem);
    }

}
