package com.valdador.pwfl.workflow.activity.indexer;

import java.util.List;
import java.util.Map;

/**
 * Keeps the activities' documents of the search server up to date.
 */
public interface ActivityIndexingService {

	void indexSync(String processId, String activityId, boolean forceSharkService, boolean waitFor);

	/** The activities, by their process's id. */
	void indexSync(Map<String, List<String>> activityIdsByProcessId, boolean forceSharkService);
}
