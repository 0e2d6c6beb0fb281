/*
 * Searches documents with two fixed filters, a GroupFilter for id 0 and a TrashedFilter set to
 * false, plus the given sort order. Unlike DocumentsCursorProvider, an empty search text adds no
 * query parameter, and changes are watched only through the loaded cursor, not through extra URIs.
 */
package com.evmetor.content.cursorProvider.documents;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evmetor.content.cursorProvider.SortOrder;
import com.evmetor.content.cursorProvider.SqlQueryCursorProvider;
import com.evmetor.content.cursorProvider.documents.filter.GroupFilter;
import com.evmetor.content.cursorProvider.documents.filter.TrashedFilter;
import com.evmetor.database.EvmetorContentProvider;

public class UserPostSearchDocumentsCursorProvider extends SqlQueryCursorProvider {

    public String searchText;

    public UserPostSearchDocumentsCursorProvider(String searchText, SortOrder sortOrder) {

        this.searchText = searchText;

        addFilters(new GroupFilter(0L));

        addFilters(new TrashedFilter(false));

        setSortOrder(sortOrder);
    }

    @Override
    public Uri getContentUri() {
        Uri.Builder builder = EvmetorContentProvider.DOCUMENTS_CONTENT_URI.buildUpon();

        // TextUtils.isEmpty skips both null and empty text.
        if (!TextUtils.isEmpty(searchText)) {
            builder.appendQueryParameter("search", searchText);
        }

        return builder.build();
    }

    @Override
    public void registerContentObserver(ContentResolver contentResolver, ContentObserver observer, Cursor data) {
        super.registerContentObserver(contentResolver, observer, data);
    }
}
