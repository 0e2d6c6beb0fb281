/*
 * Holds the only filter field of a groups request, a nullable limit.
 */
package com.evmetor.sdk.request.endpoint;

/**
 * Groups the user belongs to (/groups).
 */
public class GroupsEndpoint {

    public static class GroupRequestParameters {
        public Integer limit;
    }
}
