/*
 * Plain holder of an optional group id and limit for folder requests.
 */
package com.evmetor.api.params;

public class FolderRequestParameters {

    public String groupId;

    public Integer limit;
}
