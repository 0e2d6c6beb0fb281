/*
 * Declares one method, isNull, for objects that can report whether they were built from a null
 * value.
 */
package com.evmetor.sdk.util;

public interface Nullable {
    public boolean isNull();
}
