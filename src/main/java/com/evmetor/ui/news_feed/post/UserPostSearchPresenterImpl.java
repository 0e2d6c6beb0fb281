/*
 * Runs a document search through a loader. run() starts the loader with a provider built from the
 * current query, and each changed query restarts it with a new provider. Loaded cursors go to the
 * view, and a loader reset sends null so the view drops the old results. Selection calls are
 * passed straight to the activity, with an analytics event first whenever the list is non-empty.
 */
package com.evmetor.ui.news_feed.post;

import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evmetor.EvmetorApplication;
import com.evmetor.content.CursorProviderLoader;
import com.evmetor.content.cursorProvider.documents.UserPostSearchDocumentsCursorProvider;
import com.evmetor.interactor.LoaderObserverInteractor;
import com.evmetor.ui.news_feed.model.SelectableDocument;

import java.util.List;

public class UserPostSearchPresenterImpl implements UserPostSearchPresenter {

	private static final String TAG = UserPostSearchPresenterImpl.class.getName();

	private final UserPostActivity activity;
	private final SearchView searchView;
	private final LoaderObserverInteractor<UserPostSearchDocumentsCursorProvider, Cursor> documentsInteractor;
	/**
	 * Compared with equals in onSearchQueryChanged, so the value given to the constructor must not
	 * be null.
	 */
	@NonNull
	private String searchQuery;

	public UserPostSearchPresenterImpl(final UserPostActivity activity, SearchView searchView,
	                                   LoaderManager loaderManager, String searchQuery) {
		this.activity = activity;
		this.searchView = searchView;
		this.searchQuery = searchQuery;
		// Each loader created through this interactor wraps the provider in a CursorProviderLoader
		// tied to the activity.
		documentsInteractor = new LoaderObserverInteractor<UserPostSearchDocumentsCursorProvider, Cursor>
				(activity, loaderManager, 8456457) {

			@Override
			public Loader<Cursor> createLoader(int id, Bundle args, UserPostSearchDocumentsCursorProvider input) {
				return createCursorLoader(id, args, input);
			}

			protected Loader<Cursor> createCursorLoader(int id, Bundle args, UserPostSearchDocumentsCursorProvider
					model) {
				return new CursorProviderLoader(activity, model);
			}
		};

		documentsInteractor.setCallback(new LoaderObserverInteractor.Callback<Cursor>() {
			@Override
			public void onLoadFinished(int id, Cursor result) {
				showResults(id, result);
			}

			public void showResults(int id, Cursor result) {
				UserPostSearchPresenterImpl.this.searchView.showDocumentsResults(result);
			}

			@Override
			public void onNoResult() {
				// Do nothing
			}

			@Override
			public void onLoadReset(int id) {
				// A reset clears the displayed results by passing null instead of a cursor.
				UserPostSearchPresenterImpl.this.searchView.showDocumentsResults(null);
			}
		});
	}

	@Override
	public void run() {
		startLoading();
	}

	@Override
	public void onSearchQueryChanged(@NonNull String query) {
		// An unchanged query is ignored, so typing "ab" and then reporting "ab" again loads only
		// once.
		if (!searchQuery.equals(query)) {
			searchQuery = query;
			restartLoading();
		}
	}

	@Override
	public String getSearchQuery() {
		return searchQuery;
	}

	private void startLoading() {
		// The loading state is shown before the request so the view shows progress until
		// onLoadFinished delivers the cursor.
		searchView.showLoadingDocumentsResults();
		documentsInteractor.init(createDocumentsProvider(searchQuery));
	}

	private void restartLoading() {
		searchView.showLoadingDocumentsResults();
		// Restart rather than init, so the new query's provider replaces the one the current
		// loader was built with.
		documentsInteractor.restart(createDocumentsProvider(searchQuery));
	}

	@NonNull
	private UserPostSearchDocumentsCursorProvider createDocumentsProvider(String query) {
		// A new provider is built for every load; the second constructor argument is left null,
		// and the projection is the column set declared by UserPostDocumentsAdapter.
		UserPostSearchDocumentsCursorProvider documentsCursorProvider = new UserPostSearchDocumentsCursorProvider
				(query, null);
		documentsCursorProvider.setProjection(UserPostDocumentsAdapter.DOCUMENTS_PROJECTION);
		return documentsCursorProvider;
	}

	@Override
	public void onDisplaySelectedDocuments(List<SelectableDocument> uiDocuments) {
		activity.onDisplaySelectedDocuments(uiDocuments);
	}

	@Override
	public void onUpdateSelectedDocuments(List<SelectableDocument> uiDocuments) {
		// The event is logged only for a non-empty selection; an empty list still reaches the
		// activity.
		if (!uiDocuments.isEmpty()) {
			// Analytics
			EvmetorApplication.getEventsLogger().logFeedAttachDocumentClicked();
		}
		activity.onUpdateSelectedDocuments(uiDocuments);
	}
}
