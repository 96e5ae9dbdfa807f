package com.valdador.pwfl.workflow.activity.sequential;

import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Picks, from the session's cached activities that still have one not accepted, the one to go to
 * from the current index.
 */
@FunctionalInterface
public interface ActivityFilterChain {

	Optional<SequentialActivity> filter(int currentIndex, List<SequentialActivity> activities, Stream<SequentialActivity> candidates);
}
