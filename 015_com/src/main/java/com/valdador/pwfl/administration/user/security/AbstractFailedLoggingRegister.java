/*
 * Records failed login times per id and counts how many fall inside a sliding time window, for
 * subclasses to build lockout rules on. Every read and write of the shared cache is done while
 * holding the cache's own monitor, so adding a time and pruning old ones happen as one step.
 * Registering appends the current time, drops old entries and stores the list again. Counting
 * filters without storing, and invalidating removes the id's whole history.
 */
package com.valdador.pwfl.administration.user.security;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public abstract class AbstractFailedLoggingRegister {

    /**
     * An id's whole list is evicted one hour after it was last read or written, even if the window
     * is longer.
     */
    private final Cache<String, List<Date>> failedLogginsCache;
    /**
     * Window length in milliseconds, since it is subtracted from Date.getTime values.
     */
    protected Long failedLoginInvalidateTime;

    public AbstractFailedLoggingRegister(Long failedLoginsInvalidateTime) {
        failedLoginInvalidateTime = failedLoginsInvalidateTime;
        failedLogginsCache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).build();
    }

    /**
     * Counts only attempts inside the window; the stored list is pruned when the next attempt is
     * registered.
     */
    protected Integer getFailedLoggingAttemptsCount(String id) {
        synchronized (failedLogginsCache) {
            List<Date> attempts = failedLogginsCache.getIfPresent(id);
            if (attempts == null) {
                return 0;
            }
            return filterExpiredAttempts(attempts).size();
        }
    }

    public void registerFailedLoginAttempt(String id) {
        // The list is a plain LinkedList, so the read, add, prune and put must not interleave with
        // another thread.
        synchronized (failedLogginsCache) {
            List<Date> attempts = failedLogginsCache.getIfPresent(id);
            if (attempts == null) {
                attempts = new LinkedList<>();
            }
            attempts.add(new Date());
            attempts = filterExpiredAttempts(attempts);
            failedLogginsCache.put(id, attempts);
        }
    }


    // Keeps only attempts newer than the configured invalidation window
    private List<Date> filterExpiredAttempts(List<Date> attempts) {
        Long now = new Date().getTime();
        // With a window of 60000 and now at 100000, only attempts after 40000 survive; one exactly
        // at 40000 is dropped because the comparison is strict.
        return attempts.stream().filter(attemptTime -> attemptTime.getTime() > now - failedLoginInvalidateTime).collect(Collectors.toCollection(LinkedList::new));
    }

    public void invalidateFailedLogins(String id) {
        synchronized (failedLogginsCache) {
            failedLogginsCache.invalidate(id);
        }
    }
}
