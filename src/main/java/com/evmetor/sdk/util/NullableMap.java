/*
 * Wraps a Map so that a null map behaves as an empty HashMap, while wasNull records that it was
 * null. Every Map method passes through to the backing map, which is the caller's own map when one
 * was given. isNull reflects only the constructor argument, not later puts or clears.
 */
package com.evmetor.sdk.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NullableMap<K, V> implements Map<K, V>, Nullable {

    public final boolean wasNull;
    public final Map<K, V> map;

    public NullableMap(Map<K, V> map) {
        this.wasNull = map == null;
        this.map = map == null?new HashMap<K, V>(0):map;
    }

    @Override
    public void clear() {
        this.map.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return this.map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return this.map.containsValue(value);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return this.map.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // wasNull is ignored, so wrappers of null and of an empty map are equal; hashCode likewise
        // comes from the backing map, which keeps the two consistent.
        return this.map.equals(o);
    }

    @Override
    public V get(Object key) {
        return this.map.get(key);
    }

    @Override
    public int hashCode() {
        return this.map.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public boolean isNull() {
        return this.wasNull;
    }

    @Override
    public Set<K> keySet() {
        return this.map.keySet();
    }

    @Override
    public V put(K key, V value) {
        return this.map.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // The parameter shadows the field: this.map is the target and map is the source.
        this.map.putAll(map);
    }

    @Override
    public V remove(Object key) {
        return this.map.remove(key);
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public Collection<V> values() {
        return this.map.values();
    }
}
