/*
 * Holds the filter fields for a documents request and the View choices. Every field is a reference
 * type, so any of them can be left null.
 */
package com.evmetor.sdk.request.endpoint;

/**
 * Documents of the library and of groups (/documents).
 */
public class DocumentEndpoint {

    public static String DOCUMENTS_BASE_URL = "https://api.evmetor.com/documents";

    public static class DocumentRequestParameters {
        public String groupId;
        public Integer limit;
        public View view;
        public Boolean reverse;
        public String modifiedSince;
        public String deletedSince;

        /**
         * How much of each document the server returns.
         */
        public enum View {
            BIB("bib"),
            CLIENT("client"),
            TAGS("tags"),
            PATENT("patent"),
            ALL("all");

            /**
             * value holds each view's lowercase string, which differs from name(): BIB has name()
             * "BIB" but value "bib".
             */
            public final String value;

            View(String value) {
                this.value = value;
            }
        }
    }
}
