/*
 * Converts documents to Elasticsearch models and sends them in chunks through the client's
 * asynchronous bulk call, with each chunk's outcome handled in a completion callback. If any item
 * in a chunk reports an error, every document of that chunk is put back on the indexing queue. If
 * the whole request fails, the chunk is resent after a delay, bounded by a counter in the retry
 * DTO that all chunks of the run share. When retries run out, the last indexed activity id is
 * stored as a task parameter and the scheduled task is cancelled. Collaborators arrive through
 * setter injection.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask.service;

import co.elastic.clients.elasticsearch.core.bulk.BulkResponseItem;

import com.google.common.collect.Lists;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.exception.IndexingException;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.scheduledtask.IndexProcessesAndActivitiesRetryDto;
import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AsyncIndexingRepository<T extends AbstractDocument> {

    private static final Logger log = LoggerFactory.getLogger(AsyncIndexingRepository.class);
    /**
     * Upper size of one bulk request; subclasses can change it through the protected batchSize
     * field.
     */
    private static final int DEFAULT_BATCH_SIZE = 10000;

    protected ElasticClient elasticClient;
    private ElasticQueueService elasticQueueService;
    protected ElasticConfig elasticConfig;
    private ScheduledTaskInfoService scheduledTaskInfoService;
    /**
     * Separate history logger, so each message below is written both to the class log and to the
     * task history.
     */
    private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();
    protected int batchSize = DEFAULT_BATCH_SIZE;

    /**
     * An empty list returns at once, so no log lines and no client calls are made for it.
     */
    public void index(final List<T> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        if (documents.isEmpty())
            return;
        log.info("Async indexing [{}] documents with retryDto [{}]", documents.size(), retryDto);
        taskLog.info("Async indexing [{}] documents with retryDto [{}]", documents.size(), retryDto);
        List<ElasticDocumentModel> mappedDocuments = documents.stream()
                .map(AbstractDocument::toDocument)
                .collect(Collectors.toList());
        indexBatch(mappedDocuments, retryDto, lastIndexedActivityId);
    }

    protected void indexBatch(List<ElasticDocumentModel> mappedDocuments, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        List<ElasticDocumentModel> mappedDocumentsWithoutIndexed = new ArrayList<>(mappedDocuments);
        try {
            // Lists.partition yields consecutive views of at most batchSize elements; 25000
            // documents with the default size give chunks of 10000, 10000 and 5000. Each
            // indexAsync call only registers a completion callback, so the loop sends chunks
            // without waiting for earlier responses.
            for (List<ElasticDocumentModel> elasticDocumentModels : Lists.partition(mappedDocuments, batchSize)) {
                indexAsync(elasticDocumentModels, retryDto, lastIndexedActivityId);
                mappedDocumentsWithoutIndexed.removeAll(elasticDocumentModels);
            }
        } catch (Exception e) {
            throw new IndexingException("Error during indexing documents", e);
        }
    }

    protected void indexAsync(final List<ElasticDocumentModel> documents, IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        elasticClient.indexAsync(documents).whenComplete((bulkResponse, exception) -> {
            // the response is absent when the request itself failed
            List<BulkResponseItem> errors = bulkResponse == null ? Collections.emptyList() : bulkResponse.items().stream()
                    .filter(item -> item.error() != null)
                    .collect(Collectors.toList());

            // One failed item re-queues the whole chunk, not just the failed items: a single error
            // among 10000 items produces 10000 queue requests.
            if (!errors.isEmpty()) {
                String incorrectlyDocsLog = errors.stream()
                        .map(item -> String.join(" reason: ", item.index(), item.error().reason()))
                        .collect(Collectors.joining("\n"));
                log.error("The package contains incorrectly indexed documents:");
                log.error(incorrectlyDocsLog);
                taskLog.error("The package contains incorrectly indexed documents:");
                taskLog.error(incorrectlyDocsLog);
                for (ElasticDocumentModel document : documents) {
                    addDocumentToAsyncQueue(document.getDocument());
                }
            }

            // Checked independently of the item errors; when the request itself fails the response
            // is null, so normally only this branch runs.
            if (Objects.nonNull(exception)) {
                log.error("Elastic async index exception ", exception);
                taskLog.error("Elastic async index exception ", exception);
                indexAsyncRetry(documents, retryDto, lastIndexedActivityId);
            }
        });
    }

    /**
     * SneakyThrows lets the InterruptedException from Thread.sleep escape without a checked
     * declaration.
     */
    @SneakyThrows
    private void indexAsyncRetry(final List<ElasticDocumentModel> documents,  IndexProcessesAndActivitiesRetryDto retryDto, Long lastIndexedActivityId) {
        boolean retry;
        // The DTO is shared by the callbacks of every chunk, so the check and the increment are
        // locked together; the counter therefore limits retries for the whole run, not per chunk.
        // With maxRetry 3, the first three failures retry and the fourth cancels the task.
        synchronized (retryDto) {
            retry = retryDto.getRetryCounter() < retryDto.getMaxRetry();
            if (retry) {
                retryDto.setRetryCounter(retryDto.getRetryCounter() + 1);
            }
        }
        if (retry) {
            // Waits waitForRetryTime seconds on the callback's thread, then resends the same
            // chunk, which registers a fresh callback and can come back here.
            Thread.sleep(retryDto.getWaitForRetryTime() * 1000L);
            indexAsync(documents, retryDto, lastIndexedActivityId);
        } else {
            // The activity id is written under the parameter name lastIndexedActivityId before the
            // task is cancelled; with a null id only the cancel happens.
            if (lastIndexedActivityId != null) {
                scheduledTaskInfoService.updateTaskParameterValue(retryDto.getTaskId(), "lastIndexedActivityId", String.valueOf(lastIndexedActivityId));
            }
            ScheduledTasksManager.getInstance().getExecutor().cancelTask(retryDto.getTaskId());
        }
    }

    /**
     * Turns a document back into a queue request: an activity is queued by process id and activity
     * id at NORMAL priority, a process by process id. Any other model type throws, and that
     * happens inside the completion callback.
     */
    private void addDocumentToAsyncQueue(AbstractDocumentModel documentModel) {
        if (documentModel instanceof ActivityModel) {
            ActivityModel activityModel = (ActivityModel) documentModel;
            elasticQueueService.addActivityIndexingRequestToQueue(activityModel.getProcessDetails().getProcessId(),
                    activityModel.getActivityDetails().getActivityId(), ElasticIndexingPriority.NORMAL);
        } else if (documentModel instanceof ProcessModel) {
            ProcessModel processModel = (ProcessModel) documentModel;
            elasticQueueService.addProcessIndexingRequestToQueue(processModel.getProcessDetails().getProcessId());
        } else {
            throw new RuntimeException("The document could not be converted for indexing");
        }
    }

    /**
     * Setter injection keeps the fields assignable for subclasses that are Spring beans.
     */
    @Autowired
    public void setElasticClient(ElasticClient elasticClient) {
        this.elasticClient = elasticClient;
    }

    @Autowired
    public void setElasticIndexingQueueService(ElasticQueueService elasticQueueService) {
        this.elasticQueueService = elasticQueueService;
    }

    @Autowired
    public void setElasticConfig(ElasticConfig elasticConfig) {
        this.elasticConfig = elasticConfig;
    }

    @Autowired
    public void setScheduledTaskInfoService(ScheduledTaskInfoService scheduledTaskInfoService) {
        this.scheduledTaskInfoService = scheduledTaskInfoService;
    }

}
