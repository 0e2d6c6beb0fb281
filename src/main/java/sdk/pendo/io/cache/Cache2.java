package sdk.pendo.io.cache;

import sdk.pendo.io.cached.CachedValue;

/**
 * A cache of items keyed by string.
 */
public interface Cache2 {

    /**
     * Get the item from the cache.
     * @param key the key of the item.
     * @return the cached item, or null if it isn't in the cache.
     */
    public CachedValue get(String key);

    /**
     * Put the item in the cache.
     * If this key is already in the cache, update the value. If this is a new key, add it to the cache.
     * @param key the key of the item.
     * @param value the item to store.
     */
    public void put(String key, CachedValue value);
}
