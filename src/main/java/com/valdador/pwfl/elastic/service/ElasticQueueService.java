package com.valdador.pwfl.elastic.service;

import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import java.util.Date;
import java.util.List;

/**
 * The queue of requests to index processes and activities in the search server.
 */
public interface ElasticQueueService {

	void addProcessIndexingRequestToQueue(String processId);

	void addProcessIndexingRequestToQueue(List<String> processIds);

	void addActivityIndexingRequestToQueue(String processId, String activityId, ElasticIndexingPriority priority);

	/**
	 * Queues the processes for indexing now; the requests reach the asynchronous indexing only if
	 * the transaction closes uncommitted.
	 */
	IndexingTransaction startIndexingProcess(String processId);

	IndexingTransaction startIndexingProcess(List<String> processIds);

	/**
	 * As startIndexingProcess, for removing the processes and their activities from the index.
	 */
	IndexingTransaction startIndexingProcessDeletion(List<String> processIds);

	void deleteAllIndexingRequests();

	void deleteAlreadyIndexedEntries(Date beforeDate);

	/**
	 * Requests that failed are queued again.
	 */
	void rescheduleElasticRequestsMarkedAsError();

	/**
	 * True when few enough requests wait that searching may use the index.
	 */
	boolean isIndexingCloseToFinish();
}
