package com.valdador.pwfl.cache;

import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;

/**
 * Creates the system's caches, each under its own id.
 */
public interface CacheFactory {

    <K, V> PlusWorkflowCache<K, V> createCache(SystemCacheId id, DefaultCacheConfig<K, V> config);

    <K, V> PlusWorkflowCache<K, V> createInMemoryCache(SystemCacheId id, InMemoryCacheConfig<K, V> config);
}
