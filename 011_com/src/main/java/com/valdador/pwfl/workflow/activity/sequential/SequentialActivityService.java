/*
 * Provides next and previous navigation through a paged, cached list of workflow activities, and
 * only when the license grants the sequential-activity feature. The public next and previous calls
 * go through proceedIfFeatureExists. They then walk the shared SequentialActivityCache inside a
 * Shark transaction, asking the paging service for the neighbouring entry. When the walk reaches a
 * page edge, they fetch more rows from the cache's provider. Each neighbour found is checked with
 * canOpen; one the user cannot open is still returned, but it is first marked accepted in the
 * cache.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityProvider;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SequentialActivityService {

    private static final Logger log = LoggerFactory.getLogger(SequentialActivityService.class);

    /**
     * License feature key checked on every public next and previous call.
     */
    private static final String FEATURE_KEY = "sequential-activity";

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private SequentialActivityCacheService cachePagingService;

    @Autowired
    private SequentialActivityCache cache;

    @Autowired
    private InternalProcessService internalProcessService;

    @Autowired
    private TransactionWrapper transactionWrapper;

    public boolean hasFeature() {
        return licenseService.hasFeature(FEATURE_KEY);
    }

    /**
     * Wraps the ids in a new SequentialActivity. Its equality uses only these two ids, so it
     * matches cached entries that carry the same ids.
     */
    public Optional<SequentialActivity> next(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, String processId, String activityId, String username) {
        return next(sequentialCacheKeyId, sourceType, new SequentialActivity(processId, activityId), username);
    }

    /**
     * Returns empty without touching the cache or opening a transaction when the feature is not
     * licensed.
     */
    public Optional<SequentialActivity> next(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, String username) {
        return proceedIfFeatureExists(() -> nextInternal(sequentialCacheKeyId, sourceType, currentActivity, username), Optional.empty());
    }

    private Optional<SequentialActivity> nextInternal(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, String username) {
        @SuppressWarnings("rawtypes")
		Optional<SequentialActivityProvider> providerOptional = cache.getProvider(sequentialCacheKeyId, sourceType);
        // Both are AtomicReference so the transaction lambda can write the result and read the
        // starting point; plain locals captured by a lambda must be effectively final.
        AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
        AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference<>(currentActivity);

        // The current activity is stored as recently visited before the loop below reads the
        // recently visited entry.
        cache.cacheRecentlyVisitedActivity(sequentialCacheKeyId, sourceType, currentActivity);
        // Computed once, before the loop. When the current activity is not cached, no next page is
        // ever loaded and the loop may fall back to the recently visited entry.
        boolean isActivityCached = cache.isActivityCached(sequentialCacheKeyId, sourceType, lastCheckedActivity.get());
        // Without any cache for this key and source, the transaction is skipped and the result
        // stays empty.
        if (cache.isCached(sequentialCacheKeyId, sourceType)) {
            transactionWrapper.doInSharkTransaction(transaction -> {
                do {
                    // A page is fetched only when all four hold: a provider exists, the current
                    // activity is cached, nothing follows it in the cached data, and the cache
                    // knows its page index.
                    boolean pageLoadable = providerOptional.isPresent() && isActivityCached
                            && isLastItem(sequentialCacheKeyId, sourceType, lastCheckedActivity.get())
                            && cache.getCurrentPageIndex(sequentialCacheKeyId, sourceType, currentActivity).isPresent();
                    if (pageLoadable) {
                        loadNextPage(sequentialCacheKeyId, sourceType, providerOptional.get(), currentActivity);
                    }
                    // lastCheckedActivity is never reassigned, so each pass asks again from the
                    // same starting activity, now with any newly added page in place.
                    Optional<SequentialActivity> optionalNext = cachePagingService.next(sequentialCacheKeyId, sourceType, lastCheckedActivity.get());
                    if (optionalNext.isPresent()) {
                        SequentialActivity next = optionalNext.get();
                        // A neighbour the user cannot open is still returned; the only difference
                        // is that it is marked accepted in the cache.
                        if (!canOpen(next, username, transaction)) {
                            cache.markActivityAccepted(next.getProcessId(), next.getActivityId());
                        }
                        optionalResultActivity.set(optionalNext);
                        return;
                    }
                    Optional<SequentialActivity> recentlyVisitedActivity = cache.getRecentlyVisitedActivity(sequentialCacheKeyId, sourceType);
                    // Fallback used only when the current activity was not in the cache; it looks
                    // for the entry after the recently visited one instead.
                    if (recentlyVisitedActivity.isPresent() && !isActivityCached) {
                        Optional<SequentialActivity> next = cachePagingService.next(sequentialCacheKeyId, sourceType, recentlyVisitedActivity.get());
                        if (next.isPresent()) {
                            SequentialActivity nextActivity = next.get();
                            if (!canOpen(nextActivity, username, transaction)) {
                                cache.markActivityAccepted(nextActivity.getProcessId(), nextActivity.getActivityId());
                            }
                            optionalResultActivity.set(next);
                            return;
                        }
                    }
                    // No page was loaded this pass, so another pass would give the same answer and
                    // the result stays empty. Otherwise the loop repeats until the cache reports
                    // the last page loaded.
                    if (!pageLoadable) {
                        return;
                    }
                } while (!cache.isLastPageLoaded(sequentialCacheKeyId, sourceType));
            });
        }
        // Empty when there is no cache, nothing follows, or the loop ended at the last page
        // without a match.
        return optionalResultActivity.get();
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, String processId, String activityId, String username) {
        return previous(sequentialCacheKeyId, sourceType, new SequentialActivity(processId, activityId), username);
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, String username) {
        return proceedIfFeatureExists(() -> previousInternal(sequentialCacheKeyId, sourceType, currentActivity, username), Optional.empty());
    }

    /**
     * Mirrors nextInternal, with three differences. It does not require an existing cache. It does
     * not record a recently visited activity. It loads a previous page whenever the page before
     * lastCheckedActivity is missing and the cache can supply its boundary.
     */
    private Optional<SequentialActivity> previousInternal(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, String username) {
        @SuppressWarnings("rawtypes")
		Optional<SequentialActivityProvider> providerOptional = cache.getProvider(sequentialCacheKeyId, sourceType);
        AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
        AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference<>(currentActivity);

        // Unlike next, failures here are logged and swallowed. The caller then gets whatever
        // result was recorded before the failure, or empty if none was.
        try {
            transactionWrapper.doInSharkTransaction(transaction -> {
                do {
                    boolean pageLoadable = providerOptional.isPresent() && shouldLoadPreviousPage(sequentialCacheKeyId, sourceType, lastCheckedActivity.get())
                            && cache.findPreviousPageBoundary(sequentialCacheKeyId, sourceType, lastCheckedActivity.get()).isPresent();
                    if (pageLoadable) {
                        loadPreviousPage(sequentialCacheKeyId, sourceType, providerOptional.get(), lastCheckedActivity.get());
                    }
                    Optional<SequentialActivity> optionalPrevious = cachePagingService.previous(sequentialCacheKeyId, sourceType, lastCheckedActivity.get());
                    if (optionalPrevious.isPresent()) {
                        SequentialActivity previous = optionalPrevious.get();
                        if (!canOpen(previous, username, transaction)) {
                            cache.markActivityAccepted(previous.getProcessId(), previous.getActivityId());
                        }
                        optionalResultActivity.set(optionalPrevious);
                        return;
                    }
                    // Stop when no page was loaded this pass; otherwise repeat until the cache
                    // reports the first page loaded.
                    if (!pageLoadable) {
                        return;
                    }
                } while (!cache.isFirstPageLoaded(sequentialCacheKeyId, sourceType));
            });
        } catch (Exception e) {
            log.error("Błąd podczas pobierania poprzedniego zadania. Przycisk przejścia zostanie zablokowany", e);
        }
        return optionalResultActivity.get();
    }

    /**
     * True when the paging service finds no entry after this activity in the data cached so far;
     * this is one of the conditions for loading the next page.
     */
    @SuppressWarnings("rawtypes")
	private boolean isLastItem(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType,
                               SequentialActivity activity) {
        return !cachePagingService.next(sequentialCacheKeyId, sourceType, activity).isPresent();
    }

    /**
     * Does nothing once the cache marks the last page loaded, or when it has no page index for the
     * current activity. Fetched rows are stored starting at that index.
     */
    @SuppressWarnings("rawtypes")
	private void loadNextPage(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType,
                              SequentialActivityProvider provider, SequentialActivity currentActivity) {
        if (!cache.isLastPageLoaded(sequentialCacheKeyId, sourceType)) {
            cache.getCurrentPageIndex(sequentialCacheKeyId, sourceType, currentActivity).ifPresent(index -> {
                Integer pageSize = cache.getPageSize(sequentialCacheKeyId, sourceType);
                // Twice the page size is requested, and the last-page flag compares against the
                // same amount. With pageSize 25, up to 50 rows are fetched; any fewer than 50 rows
                // sets the flag true.
                List<SequentialActivity> results = provider.provide(index, pageSize * 2);
                cache.cacheNextPage(sequentialCacheKeyId, sourceType, results, index, results.size() < pageSize * 2);
            });
        }
    }

    /**
     * True when the page before this activity is not yet in the cache.
     */
    @SuppressWarnings("rawtypes")
	private boolean shouldLoadPreviousPage(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity activity) {
        return !cache.isPreviousPageLoaded(sequentialCacheKeyId, sourceType, activity);
    }

    /**
     * The cache supplies both the start index and the row count for this fetch, so the size of a
     * previous page is decided there rather than here.
     */
    @SuppressWarnings("rawtypes")
	private void loadPreviousPage(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType,
                                  SequentialActivityProvider provider, SequentialActivity sequentialActivity) {
        cache.findPreviousPageBoundary(sequentialCacheKeyId, sourceType, sequentialActivity).ifPresent(pageBoundary -> {
            List<SequentialActivity> results = provider.provide(pageBoundary.getIndex(), pageBoundary.getLimit());
            cache.cachePreviousPage(sequentialCacheKeyId, sourceType, results, pageBoundary.getIndex());
        });
    }

    /**
     * Looks up the activity's state through the Shark activity service on every call. A state that
     * is not open gives false without asking the process service. Any exception from
     * checkIfCanOpen also gives false, so a refused permission is never propagated to the caller.
     */
    private boolean canOpen(SequentialActivity activity, String username, SharkTransaction transaction) {
        Activity activityDomain;
        ActivityService activityService = ServiceFactory.getSharkActivityService();
        activityDomain = activityService.getActivity(activity.getProcessId(), activity.getActivityId());
        ActivityState state = activityDomain.getState();

        if (ActivityState.isOpen(state)) {
            try {
                internalProcessService.checkIfCanOpen(transaction, username, activity.getProcessId(), activity.getActivityId());
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    /**
     * The supplier runs only when the license check passes, so no cache access or transaction
     * happens otherwise.
     */
    private <T> T proceedIfFeatureExists(Supplier<T> supplier, T elseResult) {
        if (hasFeature()) {
            return supplier.get();
        }
        return elseResult;
    }
}
