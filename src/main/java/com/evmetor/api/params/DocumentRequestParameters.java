/*
 * Plain holder of optional document request settings; every field is a reference type and may stay
 * null.
 */
package com.evmetor.api.params;

public class DocumentRequestParameters {

    public String groupId;

    public Integer limit;

    public View view;

    public Sort sort;

    public Order order;

    public Boolean reverse;

    public String modifiedSince;
}
