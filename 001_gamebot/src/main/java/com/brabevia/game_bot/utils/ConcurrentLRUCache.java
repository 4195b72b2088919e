package com.brabevia.game_bot.utils;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.ConcurrentMap;

/**
 * A thread-safe map bounded to a maximum number of entries. When it is full, the entry least
 * recently written or read is evicted first.
 */
public class ConcurrentLRUCache<K, V> {

    private final Cache<K, V> cache;

    public ConcurrentLRUCache(long maxSize) {
        // Guava may evict slightly before the cache is full. A maxSize of 0 keeps nothing, and a
        // negative one throws IllegalArgumentException.
        this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();
    }

    public void put(K key, V value) {
        // Guava caches reject null keys and values, so put throws NullPointerException for either.
        cache.put(key, value);
    }

    /**
     * A hit counts as a use, so the entry moves away from eviction.
     */
    public boolean contains(K key) {
        return key != null && cache.getIfPresent(key) != null;
    }

    public void remove(K key) {
        if (key != null) {
            cache.invalidate(key);
        }
    }

    /**
     * A live, thread-safe view: changes to the cache show in it and it may be iterated while
     * other threads write.
     */
    public ConcurrentMap<K, V> asMap() {
        return cache.asMap();
    }
}
