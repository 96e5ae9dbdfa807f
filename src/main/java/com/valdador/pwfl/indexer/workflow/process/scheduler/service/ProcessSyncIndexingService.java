/*
 * Operations on the indexed processes: indexing one or several by id, deleting processes together
 * with their activities, and replacing a login, which returns a string.
 */
package com.valdador.pwfl.indexer.workflow.process.scheduler.service;

import java.util.List;

/**
 * The operations that ProcessSyncIndexingServiceImpl offers.
 */
public interface ProcessSyncIndexingService {

	void index(String processId, boolean forceSharkService, boolean waitFor);

	void index(List<String> processIds, boolean forceSharkService, boolean waitFor);

	void deleteWithActivities(List<String> processIds);

	String updateLogin(String oldLogin, String newLogin);
}
