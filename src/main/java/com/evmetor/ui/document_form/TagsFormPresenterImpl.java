/*
 * Loads the existing tags through a LoaderManager and gives both tag lists to the view. run
 * registers the loader callbacks, which later call deliverTags. dispatchTags then sets the
 * existing tags first and the selected tags second. The fragment depends on that order to take
 * selected tags out of its suggestions.
 */
package com.evmetor.ui.document_form;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import java.util.LinkedList;
import java.util.List;

import unnamed.TagsLoaderCallbacks;

public class TagsFormPresenterImpl implements TagsFormPresenter {

    private final Context context;
    private final LoaderManager loaderManager;
    private final TagsFormView view;

    private final List currentTags;

    // Accessors used by the loader callbacks
    public static Context getContext(TagsFormPresenterImpl presenter) {
        return presenter.context;
    }

    public static void deliverTags(TagsFormPresenterImpl presenter, List existingTags) {
        presenter.dispatchTags(existingTags);
    }

    public TagsFormPresenterImpl(Context context, LoaderManager loaderManager,
                                 TagsFormView view, List initialTags) {
        this.context = context;
        this.loaderManager = loaderManager;
        this.view = view;

        // LinkedList's constructor copies the list, so later changes to the caller's list do not
        // affect the tags sent to the view.
        this.currentTags = new LinkedList(initialTags);
    }

    @Override
    public void run() {
        // initLoader reuses a loader already registered under this id, so calling it again hands
        // the callbacks that loader's existing results instead of starting a new load.
        loaderManager.initLoader(65868,
                null, new TagsLoaderCallbacks(this, null));
    }

    private void dispatchTags(List existingTags) {
        view.setExistingTags(existingTags);
        view.setCurrentTags(currentTags);
    }
}
