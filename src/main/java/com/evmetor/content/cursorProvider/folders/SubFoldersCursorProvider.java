package com.evmetor.content.cursorProvider.folders;

import com.evmetor.content.cursorProvider.folders.filter.ParentFolderFilter;

import unnamed.BaseFoldersCursorProvider;

/**
 * This provider will load the list of sub folders in a folder.
 */

public class SubFoldersCursorProvider extends BaseFoldersCursorProvider {

    /**
     *
     * @param parentLocalId The local id of the parent folder
     */
    public SubFoldersCursorProvider(long parentLocalId) {
        super();
        // Selects only the direct children of parentLocalId, not deeper descendants.
        addFilters(new ParentFolderFilter(parentLocalId));
    }
}
