/*
 * Finds a recommended document in the local documents table by its title, among rows whose
 * fk_group_id is 0. It returns the content Uri of the first match, or null when nothing matches.
 * The cursor is closed in a finally block on every path.
 */
package com.evmetor.ui.news_feed.interactor;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evmetor.database.EvmetorContentProvider;
import com.evmetor.interactor.Interactor;
import com.evmetor.ui.news_feed.model.RecommendedDocument;

public class DocumentLocalUriResolverInteractor extends Interactor<RecommendedDocument, Uri> {

    /**
     * Only the local id column is projected, because that is all the result Uri needs.
     */
    private static final String [] documentIdColumns = {"_document_id"};

    public DocumentLocalUriResolverInteractor(Context context) {
        super(context);
    }

    @Override
    public Uri doExecuteBlocking(RecommendedDocument feedItem) {
        Cursor cursor = null;
        try {
            // Matching is by title, not by a server id, so documents that share a title resolve to
            // whichever row comes first. The group id 0 is passed as a string because selection
            // arguments are strings.
            cursor = getContext().getContentResolver().query(EvmetorContentProvider.DOCUMENTS_CONTENT_URI,
                    documentIdColumns,
                    "title =? and fk_group_id = ?",
                    new String[] {feedItem.title, String.valueOf(0L)},
                    null);
            // moveToFirst is false on an empty result, which gives null.
            if (cursor.moveToFirst()) {
                long localDocumentId = cursor.getLong(cursor.getColumnIndex("_document_id"));
                // For example, local id 42 gives DOCUMENTS_CONTENT_URI with 42 appended.
                return ContentUris.withAppendedId(EvmetorContentProvider.DOCUMENTS_CONTENT_URI, localDocumentId);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
