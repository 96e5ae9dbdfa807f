/*
 * Loads a workflow process, converts it to a ProcessModel and writes it to the process index
 * synchronously, and deletes processes together with their activity documents. Each write runs
 * inside an IndexingTransaction opened through ElasticQueueService for the affected ids. Commit is
 * called only after the repository calls return without throwing, and the Elastic exceptions are
 * caught and logged rather than rethrown. Process lookup asks the primary ProcessService first and
 * falls back to the shark-backed one.
 */
package com.valdador.pwfl.indexer.workflow.process.scheduler.service.impl;

import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.elastic.service.IndexingTransaction;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProcessSyncIndexingServiceImpl implements ProcessSyncIndexingService {

	/**
	 * Two ProcessService beans are injected by qualifier: this one is asked first, and
	 * sharkProcessService only when this one returns null or the caller forces it.
	 */
	@Autowired
	@Qualifier("processService")
	private ProcessService processService;

	@Autowired
	@Qualifier("sharkProcessService")
	private ProcessService sharkProcessService;

	@Autowired
	private ProcessConverter processConverter;

	@Autowired
	private ProcessIndexingRepository processIndexingRepository;

	@Autowired
	private ActivityIndexingRepository activityIndexingRepository;

	@Autowired
	private ElasticQueueService elasticQueueService;

	@Override
	public void index(String processId, boolean forceSharkService, boolean waitFor) {
		// A null model ends the call without opening a transaction; a missing process and a failed
		// shark lookup have both already been logged.
		ProcessModel processModel = getProcessModel(processId, forceSharkService);
		if (processModel == null) {
			return;
		}

		// The resource is closed on every path, but commit is reached only when the repository
		// index call returns normally, so each catch below leaves the transaction uncommitted.
		try (IndexingTransaction tx = elasticQueueService.startIndexingProcess(processId)) {
			processIndexingRepository.index(Collections.singletonList(processModel), waitFor);
			tx.commit();
		} catch (ElasticConnectionException e) {
			log.warn("Elastic connection error occurred while trying to index [processId={}, forceSharkService={}, waitFor={}], adding it to async queue", processId, forceSharkService, waitFor, e);
		} catch (IndexingBatchSizeTooLargeException e) {
			log.warn("Elastic indexing batch size too large error occurred (it shouldn't happen) while trying to index [processId={}, forceSharkService={}, waitFor={}], adding it to async queue", processId, forceSharkService, waitFor, e);
		} catch (ElasticRequestException e) {
			log.warn("Elastic request error occurred while trying to index [processId={}, forceSharkService={}, waitFor={}], adding it to async queue", processId, forceSharkService, waitFor, e);
		}
	}

	@Override
	public void index(List<String> processIds, boolean forceSharkService, boolean waitFor) {
		List<ProcessModel> processModels = new ArrayList<>();
		// Ids whose process cannot be loaded are dropped from the batch, but the transaction below
		// is still opened for the full processIds list. For ids a, b and c with b missing, two
		// models are indexed under a transaction for all three.
		processIds.forEach(processId -> {
			ProcessModel processModel = getProcessModel(processId, forceSharkService);
			if (processModel != null) {
				processModels.add(processModel);
			}
		});

		try (IndexingTransaction tx = elasticQueueService.startIndexingProcess(processIds)) {
			processIndexingRepository.index(processModels, waitFor);
			tx.commit();
		} catch (ElasticConnectionException e) {
			log.warn("Elastic connection error occurred while trying to index [processIds={}, forceSharkService={}, waitFor={}], adding it to async queue", processIds, forceSharkService, waitFor, e);
		} catch (IndexingBatchSizeTooLargeException e) {
			log.warn("Elastic indexing batch size too large error occurred (it shouldn't happen) while trying to index [processIds={}, forceSharkService={}, waitFor={}], adding it to async queue", processIds, forceSharkService, waitFor, e);
		} catch (ElasticRequestException e) {
			log.warn("Elastic request error occurred while trying to index [processIds={}, forceSharkService={}, waitFor={}], adding it to async queue", processIds, forceSharkService, waitFor, e);
		}
	}

	private ProcessModel getProcessModel(String processId, boolean forceSharkService) {
		// The primary lookup always runs; with forceSharkService set, its result is replaced by
		// the shark lookup even when the process was found.
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
		if (Objects.isNull(process) || forceSharkService) {
			// Only a ServiceException from the shark lookup is caught here, and it turns into a
			// null result.
			try {
				process = sharkProcessService.getProcess(processId, "processDefinition");
			} catch (ServiceException e) {
				log.error("Error occurred while obtaining shark process with process id [{}] with forceSharkService [{}], aborting indexing it.", processId, forceSharkService, e);
				return null;
			}
		}

		if (Objects.isNull(process)) {
			log.error("Tried to perform indexing process with process id [{}] with forceSharkService [{}], but none was found, aborting indexing it.", processId, forceSharkService);
			return null;
		}

		return processConverter.convert(process);
	}

	@Override
	public void deleteWithActivities(List<String> processIds) {
		// The transaction is keyed by the ids as passed in, before lowercasing.
		try (IndexingTransaction tx = elasticQueueService.startIndexingProcessDeletion(processIds)) {
			// Ids are lowercased before being matched against the ID field, so an id ABC deletes
			// documents whose id is abc. Once the list is reassigned, the catch blocks log the
			// lowercased list.
			processIds = processIds.stream()
					.map(String::toLowerCase)
					.collect(Collectors.toList());
			// Process documents are removed first; if that call throws, activity deletion is
			// skipped and the transaction is not committed.
			processIndexingRepository.deleteByProcessIds(processIds);
			activityIndexingRepository.deleteByProcessIds(processIds);
			tx.commit();
		} catch (ElasticConnectionException e) {
			log.warn("Elastic connection error occurred while trying to index processes deletion {}, adding it to async queue", processIds, e);
		} catch (ElasticRequestException e) {
			log.warn("Elastic request error occurred while trying to index processes deletion {}, adding it to async queue", processIds, e);
		}
	}

	@Override
	public String updateLogin(String oldLogin, String newLogin) {
		// Runs without an IndexingTransaction, and any exception from the repository reaches the
		// caller.
		return processIndexingRepository.updateLogin(oldLogin, newLogin);
	}
}
