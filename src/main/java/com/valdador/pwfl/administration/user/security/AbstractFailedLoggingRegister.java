/*
 * Keeps an in-memory record, per key, of failed login timestamps and counts those inside a sliding
 * window whose length in milliseconds the subclass supplies. Each key maps to a list of dates held
 * in an in-memory cache created once at construction. Registering appends the current time, drops
 * entries older than the window and stores the pruned list back, while invalidating removes the
 * key. Every read and write happens while holding the cache object's monitor, so the
 * get-modify-put in registration cannot interleave with other calls on the same instance.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;

import java.time.Duration;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class AbstractFailedLoggingRegister {

    /**
     * Shared by all calls and also used as the lock object; the cache config makes entries expire
     * an hour after they are last read, independently of the attempt window.
     */
    private final PlusWorkflowCache<String, List<Date>> failedLogginsCache;
    /**
     * Window length in milliseconds, compared against Date.getTime(); an attempt counts only while
     * it is younger than this.
     */
    protected Long failedLoginInvalidateTime;

    public AbstractFailedLoggingRegister(Long failedLoginsInvalidateTime, CacheFactory cacheFactory) {
        this.failedLoginInvalidateTime = failedLoginsInvalidateTime;
        this.failedLogginsCache = initCache(cacheFactory);
    }

    private PlusWorkflowCache<String, List<Date>> initCache(CacheFactory cacheFactory) {
        InMemoryCacheConfig<String, List<Date>> cacheConfig = InMemoryCacheConfig.<String, List<Date>>builder()
                .expireAfterRead(Duration.ofHours(1))
                .build();

        return cacheFactory.createInMemoryCache(SystemCacheId.FAILED_LOGGINS_CACHE, cacheConfig);
    }

    protected Integer getFailedLoggingAttemptsCount(String id) {
        synchronized (failedLogginsCache) {
            List<Date> attempts = failedLogginsCache.getIfPresent(id);
            if (attempts == null) {
                return 0;
            }
            // Counts only attempts inside the window; the stored list is pruned when the next attempt
            // is registered.
            return filterExpiredAttempts(attempts).size();
        }
    }

    public void registerFailedLoginAttempt(String id) {
        synchronized (failedLogginsCache) {
            List<Date> attempts = failedLogginsCache.getIfPresent(id);
            if (attempts == null) {
                attempts = new LinkedList<>();
            }
            attempts.add(new Date());
            // Pruning after the append means the stored list never keeps attempts outside the
            // window, while the new attempt always survives for any positive window.
            attempts = filterExpiredAttempts(attempts);
            failedLogginsCache.put(id, attempts);
        }
    }

    private List<Date> filterExpiredAttempts(List<Date> attempts) {
        Long now = new Date().getTime();
        return attempts.stream()
                .filter(attemptTime -> attemptTime.getTime() > now - failedLoginInvalidateTime)
                .collect(Collectors.toCollection(LinkedList::new));
    }

    public void invalidateFailedLogins(String id) {
        synchronized (failedLogginsCache) {
            failedLogginsCache.invalidate(id);
        }
    }
}
