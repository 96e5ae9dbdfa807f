package com.valdador.pwfl.cache.config;

import com.google.common.cache.Weigher;

import java.time.Duration;
import java.util.function.Function;

import lombok.Builder;
import lombok.Getter;

/**
 * The settings of a cache kept in this node's memory; a setting left null is not applied.
 */
@Getter
@Builder
public class InMemoryCacheConfig<K, V> {

    private final Long maximumSize;
    private final Long maximumWeight;
    private final Integer concurrencyLevel;
    private final Duration expireAfterWrite;
    private final Duration expireAfterRead;
    private final Weigher<K, V> weigher;
    private final Function<K, V> loadFunction;

    public static class InMemoryCacheConfigBuilder<K, V> {

        /** Takes an int or a long size alike. */
        public InMemoryCacheConfigBuilder<K, V> maximumSize(long maximumSize) {
            this.maximumSize = maximumSize;
            return this;
        }
    }
}
