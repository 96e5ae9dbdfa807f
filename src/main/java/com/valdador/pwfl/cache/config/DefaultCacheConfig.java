package com.valdador.pwfl.cache.config;

import java.time.Duration;
import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;

/**
 * The settings of a cache; a setting left null is not applied.
 */
@Getter
@Builder
public class DefaultCacheConfig<K, V> {

    private final Long maximumSize;
    private final Duration expireAfterWrite;
    private final Function<K, V> loadFunction;

    public static class DefaultCacheConfigBuilder<K, V> {

        /** Takes an int or a long size alike. */
        public DefaultCacheConfigBuilder<K, V> maximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }
    }
}
