/*
 * Restricts a query to rows whose parent_local_id equals the given id, bound to the single
 * placeholder as its decimal string, e.g. 42 becomes "42".
 */
package com.evmetor.content.cursorProvider.folders.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class ParentFolderFilter extends Filter {

    public final long parentLocalId;

    public ParentFolderFilter(long parentLocalId) {
        this.parentLocalId = parentLocalId;
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[] {
                String.valueOf(parentLocalId)
        };
    }

    @Override
    public String getSelection(Context context) {
        return "parent_local_id" + " = ?";
    }
}
