/*
 * Plain holder of optional filters for a file request; every field may stay null.
 */
package com.evmetor.api.params;

public class FileRequestParameters {

    public String groupId;

    public String documentId;

    public String catalogId;

    public Integer limit;

    public String addedSince;

    public String deletedSince;
}
