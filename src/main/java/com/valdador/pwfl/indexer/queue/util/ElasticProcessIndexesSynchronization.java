/*
 * A transaction callback that runs the synchronous indexing of one process after the engine
 * transaction commits. Equality and hash use only the process id, so two instances for the same
 * process are equal whatever their forceSharkService flag.
 */
package com.valdador.pwfl.indexer.queue.util;

import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronizationAdapter;
import com.valdador.pwfl.util.SpringContext;

import java.util.Objects;

/**
 * Indexes the process in the search server once the engine transaction has committed; one per
 * process and transaction.
 */
public class ElasticProcessIndexesSynchronization extends SharkTransactionSynchronizationAdapter {

	private final String processId;
	private final boolean forceSharkService;

	public ElasticProcessIndexesSynchronization(String processId, boolean forceSharkService) {
		this.processId = processId;
		this.forceSharkService = forceSharkService;
	}

	@Override
	public void afterCommit() {
		// The service is fetched from the Spring context only when the callback fires. The last
		// argument is always false here, while forceSharkService is passed on as given.
		SpringContext.getBean(ProcessSyncIndexingService.class).index(processId, forceSharkService, false);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ElasticProcessIndexesSynchronization
				&& processId.equals(((ElasticProcessIndexesSynchronization) other).processId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(processId);
	}
}
