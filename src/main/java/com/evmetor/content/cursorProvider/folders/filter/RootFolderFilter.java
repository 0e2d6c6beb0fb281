/*
 * Selects rows with a null parent_local_id; since "= ?" never matches NULL in SQL, it uses IS NULL
 * and binds no arguments.
 */
package com.evmetor.content.cursorProvider.folders.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class RootFolderFilter extends Filter {

    @Override
    public String getSelection(Context context) {
        return "parent_local_id" + " is null";
    }

    @Override
    public String[] getSelectionArgs() {
        return null;
    }
}
