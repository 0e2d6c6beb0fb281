/*
 * Cursor loader for the document list that also watches data about files, folder membership and
 * read positions.
 */
package com.evmetor.ui.document_list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.evmetor.content.cursorProvider.CursorProviderLoader;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.database.EvmetorContentProvider;

public class DocumentsListCursorProviderLoader extends CursorProviderLoader {

    public DocumentsListCursorProviderLoader(Context context, SqlQueryCursorProvider cursorProvider) {
        super(context, cursorProvider);
    }

    @Override
    protected void registerContentObserver(Cursor cursor, ContentObserver contentObserver) {
        // After the base registration, it adds three content URIs with notifyForDescendants set to
        // true, so changes to any row under files, folder-to-document links or read positions
        // reach the same observer as changes to the cursor's own data.
        super.registerContentObserver(cursor, contentObserver);

        getContext().getContentResolver().registerContentObserver(EvmetorContentProvider.FILES_CONTENT_URI, true, contentObserver);
        getContext().getContentResolver().registerContentObserver(EvmetorContentProvider.FOLDER_TO_DOCUMENT_CONTENT_URI, true, contentObserver);
        getContext().getContentResolver().registerContentObserver(EvmetorContentProvider.READ_POSITIONS_CONTENT_URI, true, contentObserver);
    }

}
