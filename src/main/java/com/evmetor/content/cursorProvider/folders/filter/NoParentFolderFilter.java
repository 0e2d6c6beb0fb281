package com.evmetor.content.cursorProvider.folders.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

/**
 * This filter indicates that only folders on the top of the tree will be provided.
 */
public class NoParentFolderFilter
        extends Filter {

    @Override
    public String getSelection(Context context) {
        // This needs IS NULL, because "= null" never matches in SQL. There are no bind arguments.
        return "parent_local_id is null";
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }
}
