/*
 * Callbacks a presenter uses to drive a document list screen: loading state, per-section cursors
 * and title.
 */
package com.evmetor.ui.document_list;

import android.database.Cursor;

public interface DocumentListView {

    void onLoadingListItems();
    void onListItemsLoaded();
    void onDocumentsLoaded(Cursor cursor);
    void onFoldersLoaded(Cursor cursor);
    void onTagsLoaded(Cursor cursor);
    void setTitle(String title);

}
