/*
 * Adds indexing requests to the queue table through the DAO, running each write in its own
 * Hibernate transaction from TransactionWrapper. The plain add methods store requests already
 * visible to the queue. The start methods store them hidden and return a QueuedIndexingTransaction
 * holding their ids. The caller then either commits or closes it, and whichever comes second does
 * nothing. Deletion differs from indexing only by the toDelete flag. Cleanup, rescheduling and
 * counting are delegated to the DAO.
 */
package com.valdador.pwfl.elastic.service;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.elastic.dao.ElasticIndexingQueueDao;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the indexing requests in pm_elastic_indexing_req. A request is visible to the queue when
 * the asynchronous indexing may take it; requests of an indexing done right away stay hidden until
 * it fails.
 */
@Service
public class ElasticQueueServiceImpl implements ElasticQueueService {

	/**
	 * At most this many waiting requests count as indexing close to its end.
	 */
	static final long CLOSE_TO_FINISH_REQUESTS = 100;

	@Autowired
	private ElasticIndexingQueueDao dao;

	@Autowired
	private TransactionWrapper transactionWrapper;

	@Override
	public void addProcessIndexingRequestToQueue(String processId) {
		addProcessIndexingRequestToQueue(Collections.singletonList(processId));
	}

	@Override
	public void addProcessIndexingRequestToQueue(List<String> processIds) {
		save(processIds, false, true);
	}

	@Override
	public void addActivityIndexingRequestToQueue(String processId, String activityId, ElasticIndexingPriority priority) {
		// Activity requests are visible at once and carry the priority's number, whereas save sets
		// no priority on process requests.
		ElasticIndexingRequest request = ElasticIndexingRequest.builder().processId(processId).activityId(activityId)
				.visibleToQueue(true).priority(priority.getPriority()).build();
		transactionWrapper.doInHibernateTransaction(session -> dao.save(request));
	}

	@Override
	public IndexingTransaction startIndexingProcess(String processId) {
		return startIndexingProcess(Collections.singletonList(processId));
	}

	@Override
	public IndexingTransaction startIndexingProcess(List<String> processIds) {
		// Saved hidden, so the asynchronous indexing does not take them while the caller indexes
		// the processes itself.
		return new QueuedIndexingTransaction(save(processIds, false, false));
	}

	@Override
	public IndexingTransaction startIndexingProcessDeletion(List<String> processIds) {
		return new QueuedIndexingTransaction(save(processIds, true, false));
	}

	@Override
	public void deleteAllIndexingRequests() {
		transactionWrapper.doInHibernateTransaction((Session session) -> dao.deleteAllIndexingRequests());
	}

	@Override
	public void deleteAlreadyIndexedEntries(Date beforeDate) {
		transactionWrapper.doInHibernateTransaction((Session session) -> dao.deleteAlreadyIndexedEntries(beforeDate));
	}

	@Override
	public void rescheduleElasticRequestsMarkedAsError() {
		transactionWrapper.doInHibernateTransaction((Session session) -> dao.cleanUpErrorFlagOnAllElasticRequests());
	}

	@Override
	public boolean isIndexingCloseToFinish() {
		// Only standard requests, as the DAO counts them, are compared: 100 waiting gives true,
		// 101 gives false.
		return transactionWrapper.doInHibernateTransaction(session -> dao.countRemainingStandardIndexingRequests())
				<= CLOSE_TO_FINISH_REQUESTS;
	}

	/**
	 * Saves one request per process id within a single transaction and returns the generated ids
	 * in input order. An empty list saves nothing and yields an empty list, leaving the returned
	 * transaction nothing to update.
	 */
	private List<Long> save(List<String> processIds, boolean toDelete, boolean visibleToQueue) {
		return transactionWrapper.doInHibernateTransaction(session -> processIds.stream()
				.map(processId -> dao.save(ElasticIndexingRequest.builder().processId(processId).toDelete(toDelete)
						.visibleToQueue(visibleToQueue).build()))
				.collect(Collectors.toList()));
	}

	/**
	 * Marks its hidden requests indexed on commit, or shows them to the queue when closed first.
	 */
	private class QueuedIndexingTransaction implements IndexingTransaction {

		private final List<Long> requestIds;
		/**
		 * Set by the first commit or close, so a commit followed by the try-with-resources close
		 * leaves the requests marked indexed and still hidden.
		 */
		private boolean done;

		QueuedIndexingTransaction(List<Long> requestIds) {
			this.requestIds = requestIds;
		}

		@Override
		public void commit() {
			update(request -> request.setIndexedAt(new Date()));
		}

		@Override
		public void close() {
			update(request -> request.setVisibleToQueue(true));
		}

		/**
		 * The flag is set before the update runs, so a later call does nothing even if this update
		 * throws.
		 */
		private void update(Consumer<ElasticIndexingRequest> change) {
			if (done) {
				return;
			}
			done = true;
			transactionWrapper.doInHibernateTransaction((Session session) -> requestIds.forEach(id -> {
				// A request that no longer exists, for example after deleteAllIndexingRequests, is
				// skipped.
				ElasticIndexingRequest request = dao.get(id);
				if (request != null) {
					change.accept(request);
					dao.update(request);
				}
			}));
		}
	}
}
