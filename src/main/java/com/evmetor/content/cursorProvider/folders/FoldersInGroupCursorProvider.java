package com.evmetor.content.cursorProvider.folders;

import com.evmetor.content.cursorProvider.folders.filter.GroupFilter;
import com.evmetor.content.cursorProvider.folders.filter.NoParentFolderFilter;

import unnamed.BaseFoldersCursorProvider;

/**
 * This provider will load the list of parent folders (i.e., those with no parent) in a group.
 */

public class FoldersInGroupCursorProvider extends BaseFoldersCursorProvider {

    /**
     * @param groupId The group from which we'll get all the parent folders
     */
    public FoldersInGroupCursorProvider(long groupId) {
        super();
        // Adds a group filter and a no-parent filter, which together select the top-level folders
        // of groupId.
        addFilters(new GroupFilter(groupId));
        addFilters(new NoParentFolderFilter());
    }
}
