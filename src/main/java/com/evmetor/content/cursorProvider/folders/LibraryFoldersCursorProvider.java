package com.evmetor.content.cursorProvider.folders;

import com.evmetor.content.cursorProvider.folders.filter.NoParentFolderFilter;
import com.evmetor.content.cursorProvider.folders.filter.UserLibraryGroupFilter;

import unnamed.BaseFoldersCursorProvider;

/**
 * This provider will load the list of parent folders (i.e., those with no parent) in the library group.
 */

public class LibraryFoldersCursorProvider extends BaseFoldersCursorProvider {

    public LibraryFoldersCursorProvider() {
        super();
        // Limits results to the user library group and excludes folders that have a parent.
        addFilters(new UserLibraryGroupFilter());
        addFilters(new NoParentFolderFilter());
    }
}
