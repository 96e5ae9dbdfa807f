/*
 * Finds, within a session's cached list of sequential activities, the nearest entry after or
 * before the current one that still has an activity not yet accepted. Both directions share
 * proceedCachedActivities. It locates the current activity's parent entry and that entry's index
 * in the session list, keeps only entries whose findLastNotAccepted is present, and lets a
 * direction-specific filter chain pick one by list position.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SequentialActivityCacheService {

	private static final Logger log = LoggerFactory.getLogger(SequentialActivityCacheService.class);

	@Autowired
	private SequentialActivityCache cache;

	public Optional<SequentialActivity> next(String sessionId, String processId, String activityId) {
		return next(sessionId, new SequentialActivity(processId, activityId));
	}

	/**
	 * Picks the lowest list index above the current one. For example, with entries A, B, C, D, the
	 * current parent B at index 1, and only D still holding a not-accepted activity, the result is
	 * D's last not-accepted activity.
	 */
	public Optional<SequentialActivity> next(String sessionId, SequentialActivity currentActivity) {
		return proceedCachedActivities(sessionId, currentActivity, (currentIndex, activities, stream) ->
			stream
				.filter(item -> activities.indexOf(item) > currentIndex)
				.min((o1, o2) -> {
					int o1Index = activities.indexOf(o1);
					int o2Index = activities.indexOf(o2);
					// The subtraction cannot overflow, because indexOf values are at least -1 and
					// bounded by the list size.
					return o1Index - o2Index;
				})
		);
	}

	public Optional<SequentialActivity> previous(String sessionId, String processId, String activityId) {
		return previous(sessionId, new SequentialActivity(processId, activityId));
	}

	/**
	 * Mirror of next: it takes the highest index below the current one, so the closest earlier
	 * entry wins.
	 */
	public Optional<SequentialActivity> previous(String sessionId, SequentialActivity currentActivity) {
		return proceedCachedActivities(sessionId, currentActivity, (currentIndex, activities, stream) ->
			stream
				.filter(item -> activities.indexOf(item) < currentIndex)
				.max((o1, o2) -> {
					int o1Index = activities.indexOf(o1);
					int o2Index = activities.indexOf(o2);
					return o1Index - o2Index;
				})
		);
	}

	private Optional<SequentialActivity> proceedCachedActivities(
			String sessionId,
			SequentialActivity currentActivity,
			ActivityFilterChain filterChain) {
		// An unknown parent yields Optional.empty without the list being read. A null returned
		// from the mapping below also becomes an empty Optional.
		return cache.findParentActivity(sessionId, currentActivity).map(parentActivity -> {
			List<SequentialActivity> activities = cache.findActivitiesForSession(sessionId);
			// indexOf uses equals, so if the list holds duplicate entries the first match counts.
			// A parent missing from the list gives -1, which makes next consider every entry and
			// previous none.
			int currentActivityIndex = activities.indexOf(parentActivity);

			Stream<SequentialActivity> streamToFilter = activities.stream()
				.filter(item -> item.findLastNotAccepted().isPresent());

			return filterChain.filter(currentActivityIndex, activities, streamToFilter)
					.map(activity -> activity.findLastNotAccepted().get())
					.orElse(null);
		});
	}
}
