/*
 * Matches documents by trashed state. The flag is written into the SQL as trashed =1 or trashed
 * =0, so no selection arguments are used.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class TrashedFilter extends Filter {
	public final boolean trashed;
	
	public TrashedFilter(boolean flag) {
		this.trashed = flag;
	}

	@Override
	public String getSelection(Context context) {
		return "trashed =" + (trashed ? "1" : "0");
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}

}
