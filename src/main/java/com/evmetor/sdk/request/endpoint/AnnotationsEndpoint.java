/*
 * Holds the filter fields for an annotations request; every field is a reference type, so any of
 * them can stay null.
 */
package com.evmetor.sdk.request.endpoint;

/**
 * Annotations of documents (/annotations).
 */
public class AnnotationsEndpoint {

    public static class AnnotationRequestParameters {
        public String groupId;
        public String documentId;
        public Integer limit;
        public String modifiedSince;
        public String deletedSince;
        public Boolean includeTrashed;
    }
}
