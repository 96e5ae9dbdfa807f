package com.valdador.pwfl.indexer.workflow.activity.scheduler.service;

import java.util.List;
import java.util.Map;

/**
 * The activity documents of the search server, changed at once rather than through the queue.
 */
public interface ActivitySyncIndexingService {

	/**
	 * Starts replacing the login in every activity document; returns the server's task id.
	 */
	String updateLogin(String oldLogin, String newLogin);

	/**
	 * Deletes the documents of the activities, given by their process's id.
	 */
	void deleteActivities(Map<String, List<String>> activityIdsByProcessId);
}
