/*
 * A GroupFilter preset to match rows whose group_local_id is 0.
 */
package com.evmetor.content.cursorProvider.folders.filter;

public class UserLibraryGroupFilter extends GroupFilter {

    public UserLibraryGroupFilter() {
        super(0L);
    }
}
