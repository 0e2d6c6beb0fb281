/*
 * Two-way contract for a document search: the screen drives the presenter with start, query and
 * selection calls, and SearchView receives either a loading state or a results cursor.
 */
package com.evmetor.ui.news_feed.post;

import android.database.Cursor;

import com.evmetor.ui.news_feed.model.SelectableDocument;

import java.util.List;

public interface UserPostSearchPresenter {

	void run();

	void onSearchQueryChanged(String query);

	String getSearchQuery();

	void onDisplaySelectedDocuments(List<SelectableDocument> uiDocuments);

	void onUpdateSelectedDocuments(List<SelectableDocument> uiDocuments);

	interface SearchView {

		void showDocumentsResults(Cursor documentsCursor);

		void showLoadingDocumentsResults();

	}

}
