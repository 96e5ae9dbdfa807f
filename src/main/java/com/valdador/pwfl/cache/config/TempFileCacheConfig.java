package com.valdador.pwfl.cache.config;

/**
 * The settings of a temporary file cache; it has none of its own yet.
 */
public class TempFileCacheConfig {
}
