/*
 * Matches documents that have any read_position_date at all, with no time window; the clause needs
 * no arguments.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class RecentlyReadFilter extends Filter {

	@Override
	public String getSelection(Context context) {
		return "read_position_date IS NOT NULL";
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}

}
