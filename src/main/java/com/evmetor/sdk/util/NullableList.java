/*
 * Wraps a List so that a null list can be handled like an empty one while still recording that it
 * was null. The constructor replaces a null argument with a fresh empty ArrayList and sets
 * wasNull. Every List method then passes straight through to the backing list, so reads and writes
 * reach the caller's list when one was given. isNull reflects only the constructor argument and
 * does not change after later adds or clears.
 */
package com.evmetor.sdk.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class NullableList<T> implements List<T>, Nullable {

    /**
     * Backing list; when one was passed in, it is the caller's own object rather than a copy, so
     * changes made through either side are seen by both.
     */
    public final List<T> list;
    public final boolean wasNull;

    public NullableList(List<T> list) {
        // Capacity 0 keeps the replacement list small; adds still work, so a wrapper built from
        // null can become non-empty while isNull stays true.
        this.list = list == null?new ArrayList<T>(0):list;
        this.wasNull = list == null;
    }

    @Override
    public void add(int location, T object) {
        list.add(location, object);
    }

    @Override
    public boolean add(T object) {
        return list.add(object);
    }

    @Override
    public boolean addAll(int location, Collection<? extends T> collection) {
        return list.addAll(location, collection);
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        return list.addAll(collection);
    }

    @Override
    public void clear() {
        list.clear();
    }

    @Override
    public boolean contains(Object object) {
        return list.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return list.containsAll(collection);
    }

    @Override
    public boolean equals(Object object) {
        // wasNull plays no part, so a wrapper built from null equals one built from an empty list.
        // It also equals a plain List holding the same elements in the same order.
        return list.equals(object);
    }

    @Override
    public T get(int location) {
        return list.get(location);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public int indexOf(Object object) {
        return list.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public boolean isNull() {
        return this.wasNull;
    }

    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return list.lastIndexOf(object);
    }

    @Override
    public ListIterator<T> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int location) {
        return list.listIterator(location);
    }

    @Override
    public T remove(int location) {
        return list.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        return list.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return list.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return list.retainAll(collection);
    }

    @Override
    public T set(int location, T object) {
        return list.set(location, object);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<T> subList(int start, int end) {
        // Returns a view of the backing list, not a NullableList, so the view has no isNull.
        return list.subList(start, end);
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T1> T1[] toArray(T1[] array) {
        return list.toArray(array);
    }
}
