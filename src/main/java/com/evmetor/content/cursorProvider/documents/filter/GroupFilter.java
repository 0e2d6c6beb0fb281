/*
 * Matches documents whose fk_group_id equals the id given at construction, passed as a bound
 * selection argument rather than written into the SQL.
 */
package com.evmetor.content.cursorProvider.documents.filter;

import android.content.Context;

import com.evmetor.content.cursorProvider.Filter;

public class GroupFilter extends Filter {
	public final Long groupId;
	
	public GroupFilter(long groupId) {
		this.groupId = groupId;
	}

	@Override
	public String[] getSelectionArgs() {
		return new String[]{String.valueOf(groupId)};
	}

	@Override
	public String getSelection(Context context) {
		return "fk_group_id = ?";
	}
}
