package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.List;

import lombok.Data;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * minCachedIndex is the result offset of activities.get(0); the constructor takes it, view and
 * activities, rejecting null for each.
 */
@Data
@RequiredArgsConstructor
public class SequentialCacheItem {
    /**
     * Start index of the first element in cache.
     */
    @NonNull
    private Integer minCachedIndex;
    /**
     * Are all elements before minCachedIndex cached?
     */
    private Boolean firstPageLoaded = false;
    /**
     * Are all remaining elements from the end of the result set cached?
     */
    private Boolean lastPageLoaded = false;
    /**
     * Search view configuration.
     */
    @NonNull
    private SequentialView view;
    /**
     * Cache of activities.
     */
    @NonNull
    private List<SequentialActivity> activities;
}
