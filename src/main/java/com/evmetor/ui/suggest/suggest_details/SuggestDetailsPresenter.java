/*
 * Splits the suggestion details screen into a presenter that reacts to lifecycle and click events
 * and a view that it drives back. Each view call passes the current SuggestItem so the view can
 * redraw from it.
 */
package com.evmetor.ui.suggest.suggest_details;

import android.net.Uri;
import android.os.Bundle;

import com.evmetor.ui.suggest.suggest_list.SuggestItem;

public interface SuggestDetailsPresenter {
    void onActivityCreated(Bundle savedInstanceState);

    void onGetFullTextClicked(SuggestItem suggestItem);
    void onSavedToLibraryClicked(SuggestItem suggestItem);

    void onOpenDocumentClicked(Uri userLibraryUri);

    void updateItemUriState(Uri itemUri);

    /**
     * Implemented by the details fragment. Each show or update call hands over the item whose
     * state should now be drawn.
     */
    public interface SuggestDetailsView{
        void showSuggestDetails(SuggestItem suggestItem,Bundle savedInstanceState);

        void showDocumentCopiedToLibrary(SuggestItem suggestItem);

        void showOnCopyDocumentError(SuggestItem suggestItem);

        void showDocumentBeingCopied(SuggestItem suggestItem);

        void openDocument(Uri userLibraryUri);

        void updateView(SuggestItem suggestItem);
    }
}
