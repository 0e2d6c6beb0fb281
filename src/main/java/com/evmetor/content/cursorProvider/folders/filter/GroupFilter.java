/*
 * Restricts a query to rows whose group_local_id equals one id, passed as a bound argument rather
 * than inlined in the SQL.
 */
package com.evmetor.content.cursorProvider.folders.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class GroupFilter extends Filter {

    public final long groupLocalId;

    public GroupFilter(long groupLocalId) {
        this.groupLocalId = groupLocalId;
    }

    @Override
    public String[] getSelectionArgs() {
        // One argument, matching the single placeholder.
        return new String[] {
                String.valueOf(groupLocalId)
        };
    }

    @Override
    public String getSelection(Context context) {
        return "group_local_id" + " = ?";
    }
}
