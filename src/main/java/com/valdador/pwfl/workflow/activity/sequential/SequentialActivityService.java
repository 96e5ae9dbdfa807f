/*
 * Steps a user forward or backward through a session's sequential list of activities, but only
 * when the license has the sequential-activity feature. The session's cached view defines the
 * list. Pages of up to CACHE_LIMIT entries are resolved from that view on demand and stored in the
 * session cache, and SequentialActivityCacheService picks the neighbouring candidate from what is
 * cached. Inside one Shark transaction each candidate is checked with canOpen, and those the user
 * cannot open are marked accepted in the cache and skipped.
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
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialView;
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
	 * License feature key checked by hasFeature. Without the feature, next and previous return an
	 * empty result and never touch the cache.
	 */
	public static final String FEATURE_KEY = "sequential-activity";

	/**
	 * Page size for forward loading, and the limit handed to the cache when it computes a backward
	 * page. A forward page shorter than this is recorded as the last page.
	 */
	private static final int CACHE_LIMIT = 100;

	@Autowired
	private LicenseService licenseService;

	@Autowired
	private SequentialViewResolver resolver;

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

	public Optional<SequentialActivity> next(String sessionId, String processId, String activityId, String username) {
		return next(sessionId, new SequentialActivity(processId, activityId), username);
	}

	public Optional<SequentialActivity> next(String sessionId, SequentialActivity currentActivity, String username) {
		return proceedIfFeatureExists(() -> nextInternal(sessionId, currentActivity, username), Optional.empty());
	}

	/**
	 * If the session has no cached view there is no list to page through, so the result is empty
	 * before any transaction starts.
	 */
	private Optional<SequentialActivity> nextInternal(String sessionId, SequentialActivity currentActivity, String username) {
		Optional<SequentialView> optionalView = cache.getViewForSession(sessionId);
		if (!optionalView.isPresent()) {
			return Optional.empty();
		}

		SequentialView view = optionalView.get();

		// The AtomicReference holders let the transaction lambda report its result and move the
		// cursor, since captured locals must be effectively final.
		AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
		AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference(currentActivity);

		transactionWrapper.doInSharkTransaction(transaction -> {
			while (true) {
				// When the cursor has no cached successor, one more page is loaded first so that
				// the lookup below can see entries beyond the cached end.
				if (isLastItem(sessionId, lastCheckedActivity.get())) {
					loadNextPage(sessionId, view);
				}

				Optional<SequentialActivity> optionalNext = cachePagingService.next(sessionId, lastCheckedActivity.get());
				if (optionalNext.isPresent()) {
					SequentialActivity next = optionalNext.get();
					// A candidate the user cannot open is marked accepted and becomes the new
					// cursor, so the next pass looks past it. An openable candidate ends the loop
					// as the result.
					if (!canOpen(next, username, transaction)) {
						cache.markActivityAccepted(next.getProcessId(), next.getActivityId());
						lastCheckedActivity.set(next);
					} else {
						optionalResultActivity.set(optionalNext);
						break;
					}
				} else {
					// When no candidate is left, the loop stops only once the last page is cached.
					// Otherwise it repeats, and the check at the top loads another page.
					if (cache.isLastPageLoaded(sessionId)) {
						break;
					}
				}
			}
		});

		return optionalResultActivity.get();
	}

	public Optional<SequentialActivity> previous(String sessionId, String processId, String activityId, String username) {
		return previous(sessionId, new SequentialActivity(processId, activityId), username);
	}

	public Optional<SequentialActivity> previous(String sessionId, SequentialActivity currentActivity, String username) {
		return proceedIfFeatureExists(() -> previousInternal(sessionId, currentActivity, username), Optional.empty());
	}

	private Optional<SequentialActivity> previousInternal(String sessionId, SequentialActivity currentActivity, String username) {
		Optional<SequentialView> optionalView = cache.getViewForSession(sessionId);
		if (!optionalView.isPresent()) {
			return Optional.empty();
		}

		SequentialView view = optionalView.get();

		AtomicReference<Optional<SequentialActivity>> optionalResultActivity = new AtomicReference<>(Optional.empty());
		AtomicReference<SequentialActivity> lastCheckedActivity = new AtomicReference(currentActivity);

		// Runs the same loop as nextInternal, but backwards: an earlier page is loaded when the
		// cursor is at the cached start, and the search stops once the first page is loaded.
		transactionWrapper.doInSharkTransaction(transaction -> {
			while (true) {
				if (isFirstItem(sessionId, lastCheckedActivity.get())) {
					loadPreviousPage(sessionId, view);
				}

				Optional<SequentialActivity> optionalPrevious = cachePagingService.previous(sessionId, lastCheckedActivity.get());
				if (optionalPrevious.isPresent()) {
					SequentialActivity previous = optionalPrevious.get();
					if (!canOpen(previous, username, transaction)) {
						cache.markActivityAccepted(previous.getProcessId(), previous.getActivityId());
						lastCheckedActivity.set(previous);
					} else {
						optionalResultActivity.set(optionalPrevious);
						break;
					}
				} else {
					if (cache.isFirstPageLoaded(sessionId)) {
						break;
					}
				}
			}
		});

		return optionalResultActivity.get();
	}

	private boolean isLastItem(String sessionId, SequentialActivity activity) {
		return !cachePagingService.next(sessionId, activity).isPresent();
	}

	/**
	 * Fetches the page at the cache's next start index. For example, a start of 200 that returns
	 * 37 rows is cached as the last page, because 37 is less than 100.
	 */
	private void loadNextPage(String sessionId, SequentialView view) {
		if (!cache.isLastPageLoaded(sessionId)) {
			cache.findNextPageStartIndex(sessionId).ifPresent(index -> {
				List<SequentialActivity> results = resolver.resolve(view, index, CACHE_LIMIT);
				cache.cacheNextPage(sessionId, results, results.size() < CACHE_LIMIT);
			});
		}
	}

	private boolean isFirstItem(String sessionId, SequentialActivity activity) {
		return !cachePagingService.previous(sessionId, activity).isPresent();
	}

	/**
	 * The cache computes the start index and limit of the earlier page and calls back with them. A
	 * page that starts at index 0 is recorded as the first page.
	 */
	private void loadPreviousPage(String sessionId, SequentialView view) {
		if (!cache.isFirstPageLoaded(sessionId)) {
			cache.findPreviousPageStartIndex(sessionId, CACHE_LIMIT, (index, limit) -> {
				List<SequentialActivity> results = resolver.resolve(view, index, limit);
				cache.cachePreviousPage(sessionId, results, index == 0);
			});
		}
	}

	/**
	 * True only if the activity, read through the Shark activity service, is in an open state and
	 * checkIfCanOpen completes for this user within the given transaction. Any exception from that
	 * check counts as not openable.
	 */
	private boolean canOpen(SequentialActivity activity, String username, SharkTransaction transaction) {
		ActivityService activityService = ServiceFactory.getSharkActivityService();
		Activity activityDomain = activityService.getActivity(activity.getProcessId(), activity.getActivityId());
		ActivityState state = activityDomain.getState();

		if (ActivityState.isOpen(state)) {
			try {
				internalProcessService.checkIfCanOpen(transaction, username, activity.getProcessId(), activity.getActivityId());
				return true;
			} catch (Exception ex) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * The supplier runs only when the feature is licensed; otherwise elseResult is returned and no
	 * work is done.
	 */
	private <T> T proceedIfFeatureExists(Supplier<T> supplier, T elseResult) {
		if (hasFeature()) {
			return supplier.get();
		} else {
			return elseResult;
		}
	}
}
