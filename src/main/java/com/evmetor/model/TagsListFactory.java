/*
 * Turns a cursor of document tags into a list of strings, starting from the first row; the cursor
 * is moved but never closed, so the caller still owns it.
 */
package com.evmetor.model;

import android.content.res.Resources;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tag of each row of a document tags cursor into a list, in cursor order.
 */
public class TagsListFactory {

    /**
     * The one column createTagsList reads, for callers to query with.
     */
    public static final String[] PROJECTION = new String[]{
            "tag",
    };

    public List<String> createTagsList(Cursor cursor, Resources resources) {
        List<String> tags = new ArrayList<String>();
        // A null or empty cursor gives an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            int tagColumn = cursor.getColumnIndex("tag");
            do {
                tags.add(cursor.getString(tagColumn));
            } while (cursor.moveToNext());
        }
        return tags;
    }
}
