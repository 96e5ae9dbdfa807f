package com.valdador.pwfl.cache;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;

/**
 * A cache of the system. With a load function in its config, get computes a missing entry; a
 * failure of the load function arrives wrapped, with the failure as its cause.
 */
public interface PlusWorkflowCache<K, V> {

    V get(K key) throws ExecutionException;

    V getUnchecked(K key);

    V getIfPresent(Object key);

    void put(K key, V value);

    void invalidate(Object key);

    void invalidateAll();

    ConcurrentMap<K, V> asMap();
}
