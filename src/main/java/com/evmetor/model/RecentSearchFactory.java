/*
 * Turns the current cursor row's date, query and type columns into a RecentSearch, leaving the
 * type null when the stored string matches no Type.
 */
package com.evmetor.model;

import android.database.Cursor;

public class RecentSearchFactory {

    public static RecentSearch createRecentSearch(Cursor cursor) {
        long date = cursor.getLong(cursor.getColumnIndex("date"));
        String query = cursor.getString(cursor.getColumnIndex("query"));
        RecentSearch.Type type = RecentSearch.Type.fromName(cursor.getString(cursor.getColumnIndex("type")));

        return new RecentSearch(date, query, type);
    }
}
