/*
 * Collects items from single values, lists and arrays in append order into one typed array; a null
 * argument is skipped and each append returns this for chaining.
 */
package com.evmetor.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayBuilder<T> { // does not support primitive types
    public final List<T> items = new ArrayList<>();

    public ArrayBuilder<T> append(T item) {
        if (item != null) {
            items.add(item);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public T[] toArray(Class<T> clazz) {
        // Array.newInstance is needed because a generic T[] cannot be created directly.
        T[] array = (T[]) Array.newInstance(clazz, items.size());
        items.toArray(array);
        return array;
    }

    public ArrayBuilder<T> append(List<T> list) {
        if (list != null) {
            items.addAll(list);
        }
        return this;
    }

    public ArrayBuilder<T> append(T[] array) {
        if (array != null) {
            // Only a null array is skipped; null elements inside a list or array are kept.
            items.addAll(Arrays.asList(array).subList(0, array.length));
        }
        return this;
    }
}
