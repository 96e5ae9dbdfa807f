package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * All reads and writes of the session map happen under lock, since HashMap itself is not
 * synchronized.
 */
@Service
public class SequentialActivityCache {

    /**
     * Synchronizing lock
     */
    private final Object lock = new Object[0];
    /**
     * The underlying cache.
     * Keys are session IDs (unique).
     * Values are {@link SequentialCacheItem} objects.
     */
    private Map<String, SequentialCacheItem> cache = new HashMap<>();

    /**
     * Caches result elements of a search.
     * This method is for initial caching of items, when there isn't any cached data for given session ID.
     */
    public void cacheViewResults(String sessionId, SequentialView view, int start, int limit, List<AdvanceSearchResult> results) {
        synchronized (lock) {
            if (results != null) {
                // Rows lacking a process or activity ID are not cached.
                List<SequentialActivity> toCache = results.stream()
                        .filter(item -> StringUtils.isNotEmpty(item.getProcessId()) && StringUtils.isNotEmpty(item.getActivityId()))
                        .map(item -> {
                            // A row counts as accepted when it offers no OpenActivity action.
                            boolean isOpen = item.getActions().stream().anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
                            SequentialActivity activity = new SequentialActivity(item.getProcessId(), item.getActivityId());
                            activity.setAccepted(!isOpen);
                            return activity;
                        })
                        .collect(Collectors.toList());

                cachePrivate(sessionId, start, limit, view, toCache);
                // Page exhaustion is judged on the unfiltered rows, since filtering can shorten a full page.
                cache.get(sessionId).setLastPageLoaded(results.size() < limit);
            } else {
                // Null results remove the session entry instead of caching an empty page.
                cache.remove(sessionId);
            }
        }
    }

    public Boolean isCached(String sessionId) {
        synchronized (lock) {
            return cache.containsKey(sessionId);
        }
    }


    /**
     * Caches the list of activities for given session ID.
     */
    public void cache(String sessionId, int start, int limit, SequentialView view, List<SequentialActivity> activities) {
        synchronized (lock) {
            cachePrivate(sessionId, start, limit, view, activities);
        }
    }

    private void cachePrivate(String sessionId, int start, int limit, SequentialView view, List<SequentialActivity> activities) {
        SequentialCacheItem item = new SequentialCacheItem(start, view, activities);

        // Start 0 means no results precede this page.
        if (start == 0) {
            item.setFirstPageLoaded(true);
        }

        // A short page means the search is exhausted, e.g. limit 20 with 15 activities marks the
        // last page.
        if (activities.size() < limit) {
            item.setLastPageLoaded(true);
        }

        // Replaces any earlier item for the session, with its chains and page flags.
        cache.put(sessionId, item);
    }

    /**
     * Finds list of all cached activities for given session ID.
     * @return list of all cached activities for given session ID.
     * Returns an empty list if session is not found.
     */
    public List<SequentialActivity> findActivitiesForSession(String sessionId) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                // Returns the cached list itself, so later cache changes show through it.
                return cache.get(sessionId).getActivities();
            }
            // An unknown session yields a fresh empty list; no entry is created.
            return new LinkedList<SequentialActivity>();
        }
    }

    /**
     * Finds a cached top-level activity whose chain of next activities contains one matching given activity.
     * @return the found activity or Optional.empty() if either the session was not found in cache or no activity
     * with the same process ID and activity ID exists in any cached chain.
     */
    public Optional<SequentialActivity> findParentActivity(String sessionId, SequentialActivity activity) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                return cache.get(sessionId).getActivities().stream()
                        .filter(item -> item.matches(activity))
                        .findFirst();
            }

            return Optional.empty();
        }
    }

    /**
     * Caches next activity of given activity.
     */
    public void cacheNextActivity(String sessionId, SequentialActivity currentActivity, SequentialActivity nextActivity) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                // In every top-level chain containing currentActivity, the matching node's next is
                // replaced, dropping whatever followed it.
                cache.get(sessionId).getActivities().stream()
                        .map(activity -> activity.findMatching(currentActivity))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .forEach(activity -> {
                            activity.setNextActivity(nextActivity);
                        });
            }
        }
    }

    /**
     * Invalidates cache (clears it) for given session ID.
     */
    public void invalidate(String sessionId) {
        synchronized (lock) {
            cache.remove(sessionId);
        }
    }

    /**
     * Marks an item as accepted in the cache.
     */
    public void markActivityAccepted(String processId, String activityId) {
        synchronized (lock) {
            SequentialActivity acceptedActivity = new SequentialActivity(processId, activityId);
            // Applies to every session, not just one; existsInView false lets
            // findNextPageStartIndex skip it.
            cache.values().stream()
                    .flatMap(sequentialCacheItem -> sequentialCacheItem.getActivities().stream())
                    .map(activity -> activity.findMatching(acceptedActivity))
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .forEach(item -> {
                        item.setAccepted(true);
                        item.setExistsInView(false);
                    });
        }
    }

    public Optional<SequentialView> getViewForSession(String sessionId) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                return Optional.of(cache.get(sessionId).getView());
            }
            return Optional.empty();
        }
    }


    public Optional<Integer> findNextPageStartIndex(String sessionId) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                SequentialCacheItem cachedItem = cache.get(sessionId);
                // Entries whose whole chain is accepted and whose last node left the view are
                // taken as gone from the results.
                long acceptedActivitiesCount = cachedItem.getActivities().stream()
                        .filter(activity -> !activity.findLastNotAccepted().isPresent() && !activity.findLast().getExistsInView())
                        .count();
                int cachedActivitiesCount = cachedItem.getActivities().size();

                // Example: minCachedIndex 40, 20 cached entries, 3 gone gives next start 57.
                long result = cachedActivitiesCount - acceptedActivitiesCount + cachedItem.getMinCachedIndex();

                // Throws ArithmeticException if the result exceeds the int range.
                return Optional.of(Math.toIntExact(result));
            }

            return Optional.empty();
        }
    }

    /**
     * Caches next page of results.
     * @param lastPageLoaded an indicator, whether this page is the last page.
     */
    public void cacheNextPage(String sessionId, List<SequentialActivity> activities, Boolean lastPageLoaded) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                SequentialCacheItem cachedItem = cache.get(sessionId);
                List<SequentialActivity> cachedActivities = cachedItem.getActivities();
                // Activities matched anywhere in a cached chain are only flagged back into the
                // view; others are appended, so the cached list must accept additions.
                activities.forEach(activity -> {
                    Optional<SequentialActivity> matchingActivity = cachedActivities.stream()
                            .map(cachedActivity -> cachedActivity.findMatching(activity))
                            .filter(Optional::isPresent).map(Optional::get).findFirst();
                    matchingActivity.ifPresent(sequentialActivity -> sequentialActivity.setExistsInView(true));
                    if (!matchingActivity.isPresent()) {
                        cachedActivities.add(activity);
                    }
                });
                cachedItem.setLastPageLoaded(lastPageLoaded);
            }
        }
    }

    public void findPreviousPageStartIndex(String sessionId, Integer limit, BiConsumer<Integer, Integer> consumer) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                SequentialCacheItem cachedItem = cache.get(sessionId);
                // Example: minCachedIndex 40, limit 20 gives (20, 20); minCachedIndex 15 gives (0,
                // 15), fetching only what precedes the cache. The consumer is not called for an
                // unknown session.
                int index = cachedItem.getMinCachedIndex() - limit;
                if (index < 0) {
                    consumer.accept(0, cachedItem.getMinCachedIndex());
                }
                else {
                    consumer.accept(index, limit);
                }
            }
        }
    }

    /**
     * Caches previous page of results.
     * @param firstPageLoaded an indicator, if this page is the first page.
     */
    public void cachePreviousPage(String sessionId, List<SequentialActivity> activities, Boolean firstPageLoaded) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                SequentialCacheItem cachedItem = cache.get(sessionId);
                List<SequentialActivity> cachedActivities = cachedItem.getActivities();

                // Keeps the previous page's order while dropping activities already present in any
                // cached chain.
                List<SequentialActivity> previousPageActivities = activities.stream().sequential()
                        .filter(activity -> cachedActivities.stream().noneMatch(cachedActivity -> cachedActivity.matches(activity)))
                        .collect(Collectors.toList());


                // Builds a new list so the earlier page sits before the cached entries.
                List<SequentialActivity> newActivitiesCache = new LinkedList<>();
                newActivitiesCache.addAll(previousPageActivities);
                newActivitiesCache.addAll(cachedActivities);
                cachedItem.setActivities(newActivitiesCache);

                int minCachedIndex = cachedItem.getMinCachedIndex();
                // Lowered only by the activities actually added and never below 0, e.g. 20 minus
                // 20 new gives 0.
                minCachedIndex -= previousPageActivities.size();
                if (minCachedIndex < 0) {
                    minCachedIndex = 0;
                }
                cachedItem.setMinCachedIndex(minCachedIndex);

                cachedItem.setFirstPageLoaded(firstPageLoaded);
            }
        }
    }

    /**
     * Checks whether the latest page is already added to cache.
     * @return Was latest page already added to cache, or not.
     */
    public Boolean isLastPageLoaded(String sessionId) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                return cache.get(sessionId).getLastPageLoaded();
            }

            // An unknown session reports true, as if nothing remained to load.
            return true;
        }
    }

    /**
     * Checks whether the first page is already added to cache.
     * @return Was first page already added to cache, or not.
     */
    public Boolean isFirstPageLoaded(String sessionId) {
        synchronized (lock) {
            if (cache.containsKey(sessionId)) {
                return cache.get(sessionId).getFirstPageLoaded();
            }

            // Same as isLastPageLoaded: unknown sessions report true.
            return true;
        }
    }
}
