/*
 * Moves forward or backward through the ordered activity list that SequentialActivityCache holds
 * for a key and source type. The current activity is first resolved to its parent entry, and that
 * entry's position in the list is found. A filter chain then picks the nearest entry after it
 * (next) or before it (previous), and the pick is mapped through findLast. The result is empty
 * when no parent is found or no neighbour exists.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheKeyId;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SequentialActivityCacheService {

    private final static Logger log = LoggerFactory.getLogger(SequentialActivityCacheService.class);

    @Autowired
    private SequentialActivityCache cache;

    public Optional<SequentialActivity> next(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType,
                                             String processId, String activityId) {
        // Convenience overload that wraps the raw ids in a SequentialActivity.
        return next(sequentialCacheKeyId, sourceType, new SequentialActivity(processId, activityId));
    }

    public Optional<SequentialActivity> next(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType,
                                             SequentialActivity currentActivity) {
        // Picks the smallest list index greater than the current one. For [A, B, C] with current
        // index 1 this yields C. If the parent is not in the list, the index is -1 and next yields
        // the first entry.
        return proceedCachedActivities(sequentialCacheKeyId, sourceType, currentActivity, (currentIndex, activities, stream) -> {
            return stream
                    .filter(item -> activities.indexOf(item) > currentIndex)
                    .min((o1, o2) -> {
                        int o1Index = activities.indexOf(o1);
                        int o2Index = activities.indexOf(o2);
                        // Both values are list positions, so the difference cannot overflow.
                        return o1Index - o2Index;
                    });
        });
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType,
                                                 String processId, String activityId) {
        return previous(sequentialCacheKeyId, sourceType, new SequentialActivity(processId, activityId));
    }

    public Optional<SequentialActivity> previous(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType,
                                                 SequentialActivity currentActivity) {
        // Picks the largest list index below the current one. For [A, B, C] with current index 1
        // this yields A, and index 0 or -1 yields nothing.
        return proceedCachedActivities(sequentialCacheKeyId, sourceType, currentActivity, (currentIndex, activities, stream) -> {
            return stream
                    .filter(item -> activities.indexOf(item) < currentIndex)
                    .max((o1, o2) -> {
                        int o1Index = activities.indexOf(o1);
                        int o2Index = activities.indexOf(o2);
                        return o1Index - o2Index;
                    });
        });
    }

    private Optional<SequentialActivity> proceedCachedActivities(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType, SequentialActivity currentActivity, ActivityFilterChain filterChain) {
        // If the parent lookup is empty, the activity list is never loaded.
        return cache.findParentActivity(sequentialCacheKeyId, sourceType, currentActivity)
                .map(parentActivity -> {
                    List<SequentialActivity> activities = cache.findActivities(sequentialCacheKeyId, sourceType);
                    // indexOf matches by equals and returns the first match, so duplicates resolve
                    // to their earliest position.
                    int currentActivityIndex = activities.indexOf(parentActivity);
                    // When findLast returns null, Optional.map turns the result into an empty
                    // Optional.
                    return filterChain.filter(currentActivityIndex, activities, activities.stream())
                            .map(SequentialActivity::findLast)
                            .orElse(null);
                });
    }

    public void invalidate(SequentialCacheKeyId sequentialCacheKeyId, SequentialCacheSourceType sourceType) {
        cache.invalidate(sequentialCacheKeyId, sourceType);
    }
}
