/*
 * Entry point for process indexing requests, gated on the ELASTIC experimental feature: every
 * method returns at once when the feature is off. A request is put on the ElasticQueueService
 * queue, attached to a shark transaction as a synchronization, or sent to
 * ProcessSyncIndexingService to run immediately. The ELASTIC_ENABLED system parameter chooses
 * between queueing and immediate indexing.
 */
package com.valdador.pwfl.indexer.workflow.process.service.impl;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.queue.util.ElasticProcessIndexesSynchronization;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingService;

import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.enhydra.shark.api.SharkTransaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProcessIndexingServiceImpl implements ProcessIndexingService {

	@Autowired
	private ProcessSyncIndexingService processSyncIndexingService;

	@Autowired
	private ElasticQueueService elasticQueueService;

	@Autowired
	private Experimental experimental;

	public void indexAsync(String processId) {
		indexAsync(processId, false);
	}

	public void indexAsync(String processId, boolean forceSharkService) {
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}
		elasticQueueService.addProcessIndexingRequestToQueue(processId);
	}

	public void appendIndexAsync(SharkTransaction sharkTransaction, String processId) {
		appendIndexAsync(sharkTransaction, processId, false);
	}

	public void appendIndexAsync(SharkTransaction sharkTransaction, String processId, boolean forceSharkService) {
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}
		// The synchronization carries the id and the forceSharkService flag and is registered on
		// the extended form of the caller's shark transaction; no indexing starts here.
		ExtendedSharkTransaction extendedSharkTransaction = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(sharkTransaction);
		log.info("Appending elastic process indexes synchronization on processId [{}] with forceSharkService [{}] to shark transaction", processId, forceSharkService);
		ElasticProcessIndexesSynchronization synchronization = new ElasticProcessIndexesSynchronization(processId, forceSharkService);
		extendedSharkTransaction.addTransactionSynchronization(synchronization);
	}

	@Override
	public void indexSync(String processId, boolean forceSharkService) {
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}
		// With ELASTIC_ENABLED false the request goes to the queue instead; otherwise indexing
		// runs now with waitFor set to true.
		if (!SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
			indexAsync(processId, forceSharkService);
		} else {
			processSyncIndexingService.index(processId, forceSharkService, true);
		}
	}

	@Override
	public void indexSync(List<String> processIds, boolean forceSharkService) {
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}
		if (!SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
			// The whole list is queued in one request here, rather than id by id through
			// indexAsync.
			elasticQueueService.addProcessIndexingRequestToQueue(processIds);
		} else {
			processSyncIndexingService.index(processIds, forceSharkService, true);
		}
	}

	@Override
	public void deleteWithActivitiesSync(List<String> processIds) {
		if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
			return;
		}
		// Unlike indexSync, deletion skips the ELASTIC_ENABLED check and always goes to the
		// synchronous service once the feature is on.
		processSyncIndexingService.deleteWithActivities(processIds);
	}
}
