package com.evmetor.content.cursorProvider.documents.filter;

/**
 * A group filter fixed to group id 0, giving fk_group_id = ? with the argument "0".
 */
public class UserLibraryGroupFilter extends GroupFilter {

	public UserLibraryGroupFilter() {
		super(0L);
	}

}
