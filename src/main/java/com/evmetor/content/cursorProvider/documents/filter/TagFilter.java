/*
 * Matches documents whose tag column equals the string given at construction, passed as the one
 * bound argument for the placeholder.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class TagFilter extends Filter {
	public final String tag;
	
	public TagFilter(String tag) {
		this.tag = tag;
	}

	@Override
	public String[] getSelectionArgs() {
		return new String[]{ tag };
	}

	@Override
	public String getSelection(Context context) {
		return "tag=?";
	}

}
