/*
 * Holds the filter fields for a folders request; both may stay null.
 */
package com.evmetor.sdk.request.endpoint;

/**
 * Folders of the library and of groups (/folders).
 */
public class FoldersEndpoint {

    public static class FolderRequestParameters {
        public String groupId;
        public Integer limit;
    }
}
