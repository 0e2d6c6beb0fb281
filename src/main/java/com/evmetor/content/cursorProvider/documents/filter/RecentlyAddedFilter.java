/*
 * Matches documents whose created value is at or after a cutoff fourteen days before the moment
 * getSelectionArgs is called.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

import java.util.concurrent.TimeUnit;

public class RecentlyAddedFilter extends Filter {
	public static final long recentWindowMillis = TimeUnit.DAYS.toMillis(14L);
	
	@Override
	public String[] getSelectionArgs() {
		return new String[] {String.valueOf(System.currentTimeMillis() - recentWindowMillis) };
	}

	@Override
	public String getSelection(Context context) {
		return "created >= ?";
	}

}
