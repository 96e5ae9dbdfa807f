/*
 * Forwards every PlusWorkflowCache call to the wrapped Guava cache unchanged; only get and
 * getUnchecked check whether that cache is a LoadingCache, since only such a cache can compute
 * missing entries.
 */
package com.valdador.pwfl.cache.guava;

import com.google.common.cache.Cache;
import com.google.common.cache.LoadingCache;
import com.valdador.pwfl.cache.PlusWorkflowCache;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * A PlusWorkflowCache over a Guava cache. A cache built without a load function only answers
 * what was put into it.
 */
class GuavaCacheAdapter<K, V> implements PlusWorkflowCache<K, V> {

    private final Cache<K, V> cache;

    GuavaCacheAdapter(Cache<K, V> cache) {
        this.cache = cache;
    }

    @Override
    public V get(K key) throws ExecutionException {
        // A LoadingCache computes a missing entry here and may block while loading; a plain cache
        // returns null for a missing key.
        return cache instanceof LoadingCache ? ((LoadingCache<K, V>) cache).get(key) : cache.getIfPresent(key);
    }

    @Override
    public V getUnchecked(K key) {
        // On a load failure this throws an unchecked exception instead of ExecutionException.
        return cache instanceof LoadingCache ? ((LoadingCache<K, V>) cache).getUnchecked(key) : cache.getIfPresent(key);
    }

    @Override
    public V getIfPresent(Object key) {
        return cache.getIfPresent(key);
    }

    @Override
    public void put(K key, V value) {
        cache.put(key, value);
    }

    @Override
    public void invalidate(Object key) {
        cache.invalidate(key);
    }

    @Override
    public void invalidateAll() {
        cache.invalidateAll();
    }

    @Override
    public ConcurrentMap<K, V> asMap() {
        // Guava's map is a live view, so writes to it change the cache.
        return cache.asMap();
    }
}
