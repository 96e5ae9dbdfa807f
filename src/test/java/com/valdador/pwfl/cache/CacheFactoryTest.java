/*
 * Starts a Spring context by scanning the cache package and takes from it the CacheFactory that
 * both tests share. One test drives a failed-login register built on that factory and checks that
 * counts are kept per id. The other creates a loading cache and a plain cache through createCache.
 * It checks how often the load function runs, how a load failure reaches the caller and what a
 * miss returns when there is no loader.
 */
package com.valdador.pwfl.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.administration.user.security.AbstractFailedLoggingRegister;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class CacheFactoryTest {

    private static AnnotationConfigApplicationContext context;
    private static CacheFactory cacheFactory;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext("com.valdador.pwfl.cache");
        cacheFactory = context.getBean(CacheFactory.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /** A register of failed logins within five minutes, as the login services keep them. */
    static class FailedLogins extends AbstractFailedLoggingRegister {

        /**
         * 300000, read as milliseconds, is the five-minute window handed to the base class
         * together with the factory.
         */
        FailedLogins(CacheFactory cacheFactory) {
            super(300000L, cacheFactory);
        }

        /**
         * Exposes the inherited count so the test can read it.
         */
        int count(String id) {
            return getFailedLoggingAttemptsCount(id);
        }
    }

    @Test
    void failedLoginsAreCountedPerUserInTheInMemoryCacheUntilCleared() {
        FailedLogins register = new FailedLogins(cacheFactory);

        // Two failures for one id and one for another show that counts are kept per id and that
        // invalidating one id leaves the other untouched.
        register.registerFailedLoginAttempt("anna");
        register.registerFailedLoginAttempt("anna");
        register.registerFailedLoginAttempt("jan");

        assertEquals(2, register.count("anna"));
        register.invalidateFailedLogins("anna");
        assertEquals(0, register.count("anna"));
        assertEquals(1, register.count("jan"));
    }

    @Test
    void aLoadingCacheLoadsEachKeyOnceUntilInvalidatedAndWrapsTheLoadersFailure() throws Exception {
        AtomicInteger loads = new AtomicInteger();
        PlusWorkflowCache<String, String> cache = cacheFactory.createCache(SystemCacheId.SYSTEM_PARAMETER_CACHE,
                DefaultCacheConfig.<String, String>builder().maximumSize(10).loadFunction(key -> {
                    loads.incrementAndGet();
                    if (key.isEmpty()) {
                        throw new IllegalArgumentException("no key");
                    }
                    return key.toUpperCase();
                }).build());

        // The second get is served from the cache; after invalidate, getUnchecked loads again,
        // which makes 2 loads in all.
        assertEquals("A", cache.get("a"));
        assertEquals("A", cache.get("a"));
        cache.invalidate("a");
        assertEquals("A", cache.getUnchecked("a"));
        assertEquals(2, loads.get());
        // The loader's IllegalArgumentException is expected as the cause of the RuntimeException
        // that get throws.
        assertEquals(IllegalArgumentException.class, assertThrows(RuntimeException.class, () -> cache.get("")).getCause().getClass());

        // Built without a load function, so get on a missing key returns null instead of loading,
        // and put makes the value visible to getIfPresent.
        PlusWorkflowCache<String, String> plain = cacheFactory.createCache(SystemCacheId.LICENSE_FEATURE_CACHE, DefaultCacheConfig.<String, String>builder().build());
        assertNull(plain.get("x"));
        plain.put("x", "y");
        assertEquals("y", plain.getIfPresent("x"));
    }
}
