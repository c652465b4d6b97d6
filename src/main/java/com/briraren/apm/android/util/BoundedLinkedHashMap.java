package com.briraren.apm.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backing map of a RingLruCache: drops its eldest entry once it holds more than the cache's
 * capacity.
 */
class BoundedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private final RingLruCache<K, V> cache;

    BoundedLinkedHashMap(RingLruCache<K, V> cache, int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
        this.cache = cache;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > cache.capacity;
    }
}
