/*
 * Restricts document queries to rows with starred = 1; the value is written into the SQL, so
 * getSelectionArgs returns null.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class FavoritesFilter extends Filter {

	@Override
	public String getSelection(Context context) {
		return "starred = 1";
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}
}
