/*
 * Looks up at most four document tags containing the search text, alphabetically, through a LIKE
 * pattern built from that text.
 */
package com.evmetor.content.cursorProvider.tags;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evmetor.content.cursorProvider.CursorProvider;
import com.evmetor.database.EvmetorContentProvider;

public class TagsSearchCursorProvider extends CursorProvider {

    public String searchQuery = "";

    @NonNull
    public final String getSearchSelection() {
        // Empty text yields the selection "0", which is false for every row, so nothing is
        // returned.
        return !TextUtils.isEmpty(searchQuery) ? "tag" + " LIKE '%" + searchQuery.trim() + "%'" :
                "0";
    }

    public void setSearchQuery(String searchQuery) {
        // Doubles single quotes for the quoted literal, e.g. it's becomes it''s; a null argument
        // throws.
        this.searchQuery = searchQuery.replaceAll("'", "''");
    }

    @Override
    public Cursor get(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        // LIMIT 4 is appended through the sort clause.
        String sortOrder = "tag" + " ASC LIMIT 4";
        return contentResolver.query(EvmetorContentProvider.DOCUMENT_TAGS_CONTENT_URI, getProjection(), getSearchSelection(), null, sortOrder);
    }
}
