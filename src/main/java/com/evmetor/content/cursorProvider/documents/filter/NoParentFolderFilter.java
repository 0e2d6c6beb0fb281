/*
 * Matches documents with no folder, meaning a null fk_folder_local_id; the clause has no
 * placeholders, so the arguments are null.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class NoParentFolderFilter extends Filter {

	@Override
	public String getSelection(Context context) {
		return "fk_folder_local_id is null";
	}

	@Override
	public String[] getSelectionArgs() {
		return null;
	}

}
