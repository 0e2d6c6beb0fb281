/*
 * Plain holder of optional filters for an annotation request; the boxed Integer and Boolean fields
 * can stay null.
 */
package com.evmetor.api.params;

public class AnnotationRequestParameters {
    public String groupId;

    public String documentId;

    public Integer limit;

    public String modifiedSince;

    public String deletedSince;

    public Boolean includeTrashed;
}
