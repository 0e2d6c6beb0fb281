/*
 * Contract for values that can report whether they represent null.
 */
package com.evmetor.api.util;

public interface Nullable {

    boolean isNull();
}
