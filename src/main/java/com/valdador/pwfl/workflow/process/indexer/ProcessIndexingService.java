package com.valdador.pwfl.workflow.process.indexer;

import java.util.List;

/**
 * Brings processes into the search server's index, or takes them out, for the process service.
 */
public interface ProcessIndexingService {

	void indexSync(String processId, boolean forceSharkService);

	void indexSync(List<String> processIds, boolean forceSharkService);

	void deleteWithActivitiesSync(List<String> processIds);
}
