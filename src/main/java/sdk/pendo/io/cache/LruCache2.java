package sdk.pendo.io.cache;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import sdk.pendo.io.cached.CachedValue;

/**
 * Least Recently Used Cache implements {@link Cache2}.
 * Implementation assures the cache will hold the last n items.
 */
public class LruCache2 implements Cache2 {

    /**
     * The lock guards only accessOrder. The map is a ConcurrentHashMap and is not covered by it.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final Map<String, CachedValue> map = new ConcurrentHashMap();
    /**
     * Head is the most recently used key and tail the least. put adds a key here only when the map
     * did not already hold it.
     */
    public final Deque<String> accessOrder = new LinkedList();

    /// @maxSize: the maximum number of items to hold in the cache at any given moment.
    public final int maxSize;

    /// @constructor
    /// @maxSize: the maximum number of items to hold in the cache at any given moment.
    public LruCache2(int maxSize) {
        this.maxSize = maxSize;
    }


    /**
     * Removes the oldest key from the access order and returns it.
     *
     * @return the removed key.
     */
    public final String removeOldestKey() {
        this.lock.lock();

        try {
            // The tail holds the least recently used key. LinkedList.removeLast throws
            // NoSuchElementException when the deque is empty.
            return this.accessOrder.removeLast();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Searches for the param key in the map and returns its value.
     *
     * @param key of the value that is to be returned.
     * @return the mapped value, or null if there is none.
     */
    @Override
    public CachedValue get(String key) {
        /// call get on the map
        CachedValue value = this.map.get(key);

        /// if the value from the map isn't null - touch the key
        if (value != null) {
            touchKey(key);
        }

        /// return mapped value
        return value;
    }

    /**
     * Adds a key and value to the map and evicts the oldest key if the cache grew too large.
     * @param key of the value that is to be stored.
     * @param value of the key that is to be stored.
     */
    @Override
    public void put(String key, CachedValue value) {
        /// if putting the value in the map returns not null value -
        /// the key is already in the map. So we need to touch it
        if (this.map.put(key, value) != null) {
            // Replacing a value counts as a use, so the existing key moves to the front instead of
            // being added a second time.
            touchKey(key);

        /// else - the key is a new key so we should add it.
        } else {
            addKey(key);
        }

        /// if the map size is larger than the max size - remove the oldest key from the map.
        if (this.map.size() > this.maxSize) {
            // One eviction per put is enough because a put adds at most one entry. With maxSize 2
            // and puts of a, b, c, key a is removed.
            this.map.remove(removeOldestKey());
        }
    }

    /**
     * Marks the key as newest access object.
     *
     * @param key the key to add.
     */
    public final void addKey(String key) {
        this.lock.lock();

        try {
            this.accessOrder.addFirst(key);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Marks the key as newest access object.
     *
     * @param key the key to move to the front.
     */
    public final void touchKey(String key) {
        this.lock.lock();

        try {
            this.accessOrder.removeFirstOccurrence(key);
            this.accessOrder.addFirst(key);
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public String toString() {
        return this.map.toString();
    }
}
