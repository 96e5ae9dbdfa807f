package com.valdador.pwfl.workflow.process.indexer;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Keeps the processes' documents of the search server up to date.
 */
public interface ProcessIndexingService {

	void appendIndexAsync(SharkTransaction sharkTransaction, String processId);

	void indexSync(String processId, boolean forceSharkService);

	void indexSync(List<String> processIds, boolean forceSharkService);

	void deleteWithActivitiesSync(List<String> processIds);
}
