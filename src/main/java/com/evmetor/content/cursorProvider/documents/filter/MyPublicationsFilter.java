/*
 * Matches documents whose authored column equals 1, supplied as the single bound argument for the
 * clause's one placeholder.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class MyPublicationsFilter extends Filter {

	@Override
	public String[] getSelectionArgs() {
		return new String[] { String.valueOf(1) };
	}

	@Override
	public String getSelection(Context context) {
		return "authored = ?";
	}

}
