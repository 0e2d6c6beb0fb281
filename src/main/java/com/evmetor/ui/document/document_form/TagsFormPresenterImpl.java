/*
 * Presenter for a document's tag form. run() starts the tags observer, and each time it finishes
 * loading, the loaded tag list goes to the view as the existing tags, together with this
 * presenter's own copy of the current tags. onTagsEdited sends a new tag list for a document URI
 * to the edit interactor. A successful save is only logged; a failed one is logged and recorded as
 * a handled exception, and the view is told nothing either way.
 */
package com.evmetor.ui.document.document_form;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.loader.app.LoaderManager;

import com.evmetor.EvmetorApplication;
import com.evmetor.interactor.DocumentTagsEditInteractor;
import com.evmetor.interactor.DocumentTagsObserverInteractor;
import com.newrelic.agent.android.NewRelic;

import java.util.LinkedList;
import java.util.List;

public class TagsFormPresenterImpl implements TagsFormPresenter {

    private static final String TAG = "TagsFormPresenterImpl";

    public final TagsFormView view;

    public final DocumentTagsEditInteractor tagsEditor;
    public final DocumentTagsObserverInteractor tagsObserver;

    public final List<String> currentTags;

    public TagsFormPresenterImpl(Context context, LoaderManager loaderManager, TagsFormView view,
            List<String> currentTags) {

        this.view = view;
        // Copies the caller's list, so later changes to that list do not alter what showTags sends
        // to the view.
        this.currentTags = new LinkedList<>(currentTags);

        tagsEditor = new DocumentTagsEditInteractor(
                context,
                EvmetorApplication.getRequestsFactoryEx());

        tagsObserver = new DocumentTagsObserverInteractor(context, loaderManager,
                635876793);
        // Fires on every finished load, and each load re-sends both lists to the view.
        tagsObserver.setCallback(new DocumentTagsObserverInteractor.CallbackAdapter() {
            @Override
            public void onLoadFinished(int loaderId, List<String> documentTags) {
                showTags(documentTags);
            }
        });
    }

    /**
     * Sets the existing tags first and then the current tags, which always come from the copy made
     * at construction.
     */
    public final void showTags(List<String> tags) {
        view.setExistingTags(tags);
        view.setCurrentTags(currentTags);
    }

    @Override
    public void onTagsEdited(List<String> newTags, Uri documentUri) {
        // With no document URI there is nothing to save to, so the edit is dropped without telling
        // the view.
        if (documentUri == null) {
            return;
        }

        tagsEditor.execute(
                new DocumentTagsEditInteractor.Params(documentUri, newTags),
                new DocumentTagsEditInteractor.CallbackAdapter() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "Tags edited");
                    }

                    @Override
                    public void onFailure(Exception exception) {
                        Log.e(TAG, "Could not save updated tags", exception);
                        NewRelic.recordHandledException(exception);
                    }
                });
    }

    @Override
    public void run() {
        // Loading starts only here, so no tags reach the view before run() is called.
        tagsObserver.init(null);
    }
}
