/*
 * Plain holder of an optional limit for group requests.
 */
package com.evmetor.api.params;

public class GroupRequestParameters {

    public Integer limit;
}
