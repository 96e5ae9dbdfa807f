/*
 * Spring configuration that implements CacheFactory with Guava caches. Both cache methods start
 * from a fresh CacheBuilder and apply only the options the config sets, so a null option keeps
 * Guava's default, for example no size bound and no expiry. They then build a loading cache when a
 * load function is given, or a plain cache otherwise, and wrap it in GuavaCacheAdapter.
 * createTempFileCache builds a LocalTempFileCacheAdapter named by the cache id's key rather than a
 * Guava cache.
 */
package com.valdador.pwfl.cache.guava;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.Weigher;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;

import org.springframework.context.annotation.Configuration;

@Configuration
class GuavaCacheFactory implements CacheFactory {

    @Override
    public <K, V> PlusWorkflowCache<K, V> createCache(SystemCacheId id, DefaultCacheConfig<K, V> config) {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();

        if (config.getMaximumSize() != null) {
            cacheBuilder.maximumSize(config.getMaximumSize());
        }
        if (config.getExpireAfterWrite() != null) {
            cacheBuilder.expireAfterWrite(config.getExpireAfterWrite());
        }

        // On a miss, Guava calls load, which reads the config's load function again on each call
        // instead of capturing it once.
        Cache cache = config.getLoadFunction() != null ?
            cacheBuilder.build(new CacheLoader<K, V>() {
                public V load(K key) {
                    return config.getLoadFunction().apply(key);
                }
            }) :
            cacheBuilder.build();

        return new GuavaCacheAdapter<K, V>(cache);
    }

    @Override
    public <K, V> PlusWorkflowCache<K, V> createInMemoryCache(SystemCacheId id, InMemoryCacheConfig<K, V> config) {
        CacheBuilder<Object, Object> cacheBuilder = CacheBuilder.newBuilder();

        if (config.getMaximumSize() != null) {
            cacheBuilder.maximumSize(config.getMaximumSize());
        }
        if (config.getExpireAfterWrite() != null) {
            cacheBuilder.expireAfterWrite(config.getExpireAfterWrite());
        }
        // expireAfterRead maps onto Guava's expireAfterAccess, whose timer restarts on every read
        // or write of an entry.
        if (config.getExpireAfterRead() != null) {
            cacheBuilder.expireAfterAccess(config.getExpireAfterRead());
        }
        // Guava rejects maximumWeight together with maximumSize with IllegalStateException, and it
        // requires a weigher at build time when a maximum weight is set.
        if (config.getMaximumWeight() != null) {
            cacheBuilder.maximumWeight(config.getMaximumWeight());
        }
        if (config.getConcurrencyLevel() != null) {
            cacheBuilder.concurrencyLevel(config.getConcurrencyLevel());
        }

        if (config.getWeigher() != null) {
            // Adapts the project's weigher to Guava's Weigher interface and reads
            // config.getWeigher() on each weighing. It must be registered before build(), which
            // happens below.
            Weigher<? super K, ? super V> weigher = (key, value) -> config.getWeigher().weigh(key, value);
            cacheBuilder.weigher(weigher);
        }

        Cache cache = config.getLoadFunction() != null ?
                cacheBuilder.build(new CacheLoader<K, V>() {
                    public V load(K key) {
                        return config.getLoadFunction().apply(key);
                    }
                }) :
                cacheBuilder.build();

        return new GuavaCacheAdapter<K, V>(cache);
    }

    /**
     * A new adapter is returned on each call, so two calls with the same id give two separate
     * adapter objects.
     */
    public PlusWorkflowTempFileCache createTempFileCache(SystemCacheId id, TempFileCacheConfig config) {
        return new LocalTempFileCacheAdapter(id.getKey());
    }
}
