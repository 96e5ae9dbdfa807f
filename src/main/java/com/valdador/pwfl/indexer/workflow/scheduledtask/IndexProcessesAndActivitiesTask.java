/*
 * Rebuilds the Elasticsearch indexes for workflow activities and their processes in batches,
 * resuming from a stored activity object id. execute returns a failure result at once if the
 * ELASTIC experimental feature is off. Otherwise it switches off the ELASTIC_ENABLED system
 * parameter for the run, optionally deletes the indexes on a fresh start, and then runs the batch
 * loop; the parameter is switched back on after an exception, a non-success result or success.
 * Each pass of the loop reads activity metas and their process, data, deadline and assignment
 * metas, converts them to models and passes them to the async repositories. It then stores the
 * last activity id as a task parameter, so a later run continues from there; once the loop drains,
 * that parameter goes back to 0. The log field is set at the start of execute and used by the
 * private methods.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.json.JsonData;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.workflow.activity.converter.ActivityConverter;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.process.converter.ProcessConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.indexer.workflow.scheduledtask.service.AsyncActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.scheduledtask.service.AsyncProcessIndexingRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class IndexProcessesAndActivitiesTask {

    @Autowired
    private ProcessConverter processConverter;
    @Autowired
    private AsyncProcessIndexingRepository asyncProcessIndexingRepository;
    @Autowired
    private ProcessIndexingRepository processIndexingRepository;
    @Autowired
    private ActivityConverter activityConverter;
    @Autowired
    private AsyncActivityIndexingRepository asyncActivityIndexingRepository;
    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;
    @Autowired
    private Experimental experimental;
    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;
    @Autowired
    private ElasticClient elasticClient;
    @Autowired
    private ScheduledTaskInfoService scheduledTaskInfoService;
    @Autowired
    private SystemParameterService systemParameterService;
    @Autowired
    private ElasticQueueService elasticQueueService;
    @Autowired
    private ScheduledTaskService scheduledTaskService;
    @Autowired
    private IndexProcessesAndActivitiesHelper indexProcessesAndActivitiesHelper;

    /**
     * Assigned from the task logger at the start of every execute call, so
     * indexProcessesAndActivitiesFast and deleteIndexes write to the current run's log.
     */
    private Logger log;

    public static final String LAST_INDEXED_ACTIVITY_ID_PARAM = "lastIndexedActivityId";

    @Define
    public void definition(final ScheduledTaskDefinitionBuilder builder) {
        // Seven optional parameters with these defaults: batchSize 250, lastIndexedActivityId 0,
        // maxRetry 3, waitForRetryTime 10 (multiplied by 1000 for Thread.sleep, so seconds),
        // maxIndexingRunningTimeInHours 96, deactivateAfterSuccess true and deleteIndexes false.
        builder
                .id("index-processes-and-activities-task")
                .name("index_processes_and_activities_task_name")
                .description("index_processes_and_activities_task_desc")
                .cancelable()
                .parameter()
                .id("batchSize")
                .name("index-processes-and-activities-task_batch_size")
                .description("index-processes-and-activities-task_batch_size_desc")
                .type((Type) Types.INTEGER)
                .defaultValue(250)
                .optional()
                .create()
                .parameter()
                .id(LAST_INDEXED_ACTIVITY_ID_PARAM)
                .name("index-processes-and-activities-task_last_indexed_activity_id")
                .description("index-processes-and-activities-task_last_indexed_activity_id_desc")
                .type((Type) Types.INTEGER)
                .defaultValue(0)
                .optional()
                .create()
                .parameter()
                .id("maxRetry")
                .name("index-processes-and-activities-task_max_retry")
                .description("index-processes-and-activities-task_max_retry_desc")
                .type((Type) Types.INTEGER)
                .defaultValue(3)
                .optional()
                .create()
                .parameter()
                .id("waitForRetryTime")
                .name("index-processes-and-activities-task_wait_for_retry_time")
                .description("index-processes-and-activities-task_wait_for_retry_time_desc")
                .type((Type) Types.INTEGER)
                .defaultValue(10)
                .optional()
                .create()
                .parameter()
                .id("maxIndexingRunningTimeInHours")
                .name("index-processes-and-activities-task_max_indexing_running_time_in_hours")
                .description("index-processes-and-activities-task_max_indexing_running_time_in_hours_desc")
                .type((Type) Types.INTEGER)
                .defaultValue(96)
                .optional()
                .create()
                .parameter()
                .id("deactivateAfterSuccess")
                .name("index-processes-and-activities-task_deactivate_after_success")
                .description("index-processes-and-activities-task_deactivate_after_success_desc")
                .type((Type) Types.BOOLEAN)
                .defaultValue(Boolean.TRUE)
                .optional()
                .create()
                .parameter()
                .id("deleteIndexes")
                .name("index-processes-and-activities-delete_indexes")
                .description("index-processes-and-activities-delete_indexes_desc")
                .type((Type) Types.BOOLEAN)
                .defaultValue(Boolean.FALSE)
                .optional()
                .create()
                .create();
    }

    public ScheduledTaskResult execute(@Param("batchSize") Integer batchSize, @Param(LAST_INDEXED_ACTIVITY_ID_PARAM) Long lastIndexedActivityId,
                                       @Param("maxRetry") Integer maxRetry, @Param("waitForRetryTime") Integer waitForRetryTime,
                                       @Param("maxIndexingRunningTimeInHours") Integer maxIndexingRunningTime, @Param("deactivateAfterSuccess") Boolean deactivateAfterSuccess,
                                       @Param("deleteIndexes") Boolean deleteIndexes, final ProgressHolder progressHolder, final CancelationHandler cancelationHandler,
                                       Logger taskLog, final ScheduledTaskContext context) {
        // Serves both as the origin of the maxIndexingRunningTime check inside the batch loop and
        // for the total-time trace below.
        Instant taskStartTime = Instant.now();
        log = taskLog;
        // One Date for the whole run; every converted activity and process model gets this same
        // value.
        final Date indexingDate = new Date();

        if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
            return new ScheduledTaskResult(MessageHelper.getMessage("index_processes_and_activities_task_flag_error"), false);
        }

        log.info("batchSize: " + batchSize);
        log.info("lastIndexedActivityId: " + lastIndexedActivityId);
        log.info("maxRetry: " + maxRetry);
        log.info("waitForRetryTime: " + waitForRetryTime);
        log.info("maxIndexingRunningTimeInHours: " + maxIndexingRunningTime);
        log.info("deactivateAfterSuccess: " + deactivateAfterSuccess);
        log.info("deleteIndexes: " + deleteIndexes);
        // Passed as indexingId to both converters, so every model built in this run carries the
        // same random id.
        String indexingUUID = UUID.randomUUID().toString();
        // Shared with the loop, where it is first seeded with the number of activities already
        // indexed before the resume point; that way progress on a resumed run continues from where
        // the previous run stopped.
        AtomicInteger activitiesAlreadyIndexed = new AtomicInteger(0);

        // Live indexing is switched off while the full reindex runs
        SystemParameter elasticEnabledParam = systemParameterService.getParameter(DefinedSystemParameter.ELASTIC_ENABLED.getKey());
        // The original value is kept so it is switched back on only if it was on; a system where
        // it was already off stays off after the task.
        boolean elasticEnabled = elasticEnabledParam.getValueBool();
        if (elasticEnabled) {
            systemParameterService.updateValue("false", elasticEnabledParam);
        }

        ScheduledTaskResult result;
        try {
            // Cache clearing and the shard and scroll updates run before any deletion or indexing.
            // They sit inside the try so that an exception from them also restores the parameter.
            elasticClient.cleanIndexExistenceCache();
            indexProcessesAndActivitiesHelper.updateShardsParameter();
            indexProcessesAndActivitiesHelper.updateMaxScrollParameter();
            // Deletes only when the flag is set and the run starts from 0; see deleteIndexes.
            deleteIndexes(deleteIndexes, lastIndexedActivityId, waitForRetryTime);

            result = indexProcessesAndActivitiesFast(batchSize, maxRetry, waitForRetryTime, lastIndexedActivityId,
                    cancelationHandler, progressHolder, activitiesAlreadyIndexed, indexingUUID, indexingDate, context, maxIndexingRunningTime,
                    taskStartTime);
        } catch (Throwable t) {
            // Throwable is caught only to restore live indexing, then rethrown, so an exception
            // does not leave ELASTIC_ENABLED set to false.
            if (elasticEnabled) {
                systemParameterService.updateValue("true", elasticEnabledParam);
            }
            throw t;
        }

        // Covers cancellation and the running-time limit. The stored lastIndexedActivityId keeps
        // the last finished batch, so the next run resumes there, and run_once is not set.
        if (!result.isSuccess()) {
            if (elasticEnabled) {
                systemParameterService.updateValue("true", elasticEnabledParam);
            }
            return result;
        }
        Instant finishTaskTime = Instant.now();

        log.trace("Indexing total time: " + Duration.between(taskStartTime, finishTaskTime).toMillis() + "ms");

        if (elasticEnabled) {
            systemParameterService.updateValue("true", elasticEnabledParam);
        }

        // run_once is set only here, after a fully successful run; cancellation, timeout and
        // exceptions leave earlier, so the task stays scheduled. The Boolean is unboxed, so it
        // must not be null.
        if (deactivateAfterSuccess) {
            scheduledTaskService.updateRunOnceOnTask(context.getScheduledTaskInfo().getId(), true);
            log.info("Scheduled task run_once parameter set to true");
        }

        return new ScheduledTaskResult("", true);
    }

    @SneakyThrows
    private ScheduledTaskResult indexProcessesAndActivitiesFast(final Integer batchSize, final Integer maxRetry, final Integer waitForRetryTime, final Long lastIndexedActivityId,
                                                                final CancelationHandler cancelationHandler, final ProgressHolder progressHolder, AtomicInteger activitiesAlreadyIndexed, final String indexingId, final Date indexingDate,
                                                                final ScheduledTaskContext context, final Integer maxIndexingRunningTime, Instant taskStartTime) {
        // The object id and version column names come from the database-specific layer and are
        // lowercased before being passed to every finder query in this method.
        String objectIdColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectIdColumnName());
        String objectVersionColumn = StringUtils.lowerCase(NativeDatabase.getSharkObjectVersionColumnName());
        Long taskId = context.getScheduledTaskInfo().getId();

        int bundle = 1;
        String bundleName = "[Bundle " + bundle + "] ";
        log.info("Started with last indexed activity ID parameter: " + lastIndexedActivityId);
        // Used only for the log line; progress is measured against allActivitiesSize instead.
        int activitiesSize = workflowIndexingMetaFinder.getActivitiesSize(lastIndexedActivityId, objectIdColumn, bundleName);
        log.info(activitiesSize + " activities to index");
        // Total count from id 0, used as the progress denominator. Example: 1000 total, resuming
        // with 400 already indexed; after one batch of 250, progress is 650 / 1000 = 0.65.
        int allActivitiesSize = workflowIndexingMetaFinder.getActivitiesSize(0L, objectIdColumn, bundleName);
        int activitiesAlreadyIndexedSize = workflowIndexingMetaFinder.getActivitiesAlreadyIndexedSize(lastIndexedActivityId, objectIdColumn, bundleName);
        activitiesAlreadyIndexed.addAndGet(activitiesAlreadyIndexedSize);
        // The loop ends when a fetch returns an empty or null list; each later fetch at the bottom
        // uses the updated resume id.
        List<ActivityMeta> activityMetas = workflowIndexingMetaFinder.getActivityMetas(batchSize, lastIndexedActivityId, objectIdColumn, objectVersionColumn, bundleName);
        // Updated only after a batch is indexed. The async repositories therefore receive the
        // resume point from before the current batch, not the current batch's last id.
        Long newLastIndexedActivityId = lastIndexedActivityId;

        while (CollectionUtils.isNotEmpty(activityMetas)) {
            // Cancellation is checked once per batch, before any work on it, so a batch already
            // started always runs through indexing and the parameter update.
            if (cancelationHandler.isCanceled()) {
                return new ScheduledTaskResult(MessageHelper.getMessage("index_processes_and_activities_task_canceled"), false);
            }
            // toHours truncates, so with the default 96, a run at 95h59m goes on with another
            // batch. The wait of waitForRetryTime seconds happens before the timeout result is
            // returned.
            if (Duration.between(taskStartTime, Instant.now()).toHours() >= maxIndexingRunningTime) {
                log.info("The maximum indexing time has been exceeded, the task will be stopped");
                Thread.sleep(waitForRetryTime * 1000L);
                return new ScheduledTaskResult(MessageHelper.getMessage("index_processes_and_activities_task_time_exceeded"), false);
            }

            // A fresh retry state is built for each batch, with the counter at 0. The activity and
            // process index calls for this batch both receive the same instance.
            IndexProcessesAndActivitiesRetryDto retryDto = IndexProcessesAndActivitiesRetryDto.builder()
                    .retryCounter(0)
                    .maxRetry(maxRetry)
                    .waitForRetryTime(waitForRetryTime)
                    .taskId(taskId)
                    .build();

            Instant bundleStart = Instant.now();

            // The first and last ids go to the helper as range bounds alongside the full id list;
            // the last id also becomes the resume point at the end of the pass.
            Long firstActivityObjectId = activityMetas.get(0).getObjectId();
            Long lastActivityObjectId = activityMetas.get(activityMetas.size() - 1).getObjectId();
            // Many activities share a process, so distinct makes each process load and convert
            // once per batch. A process whose activities span several batches is converted and
            // indexed again in each of them.
            List<Long> processObjectIds = activityMetas.stream()
                    .map(ActivityMeta::getProcess)
                    .distinct()
                    .collect(Collectors.toList());

            // Lookups go in groups of at most 10 ids; for example, 23 process ids give three calls
            // of 10, 10 and 3.
            List<List<Long>> processObjectIdsParts = Lists.partition(processObjectIds, 10);
            Map<Long, ProcessMeta> processMetaMap = new HashMap<>();
            List<ProcessMeta> processMetas = new ArrayList<>();

            // An effectively final copy is needed because the lambda cannot capture bundleName,
            // which is reassigned at the end of each pass.
            String tempBundleName = bundleName;
            processObjectIdsParts.forEach(ids -> processMetas.addAll(workflowIndexingMetaFinder.getProcessMetas(ids, objectIdColumn, objectVersionColumn, tempBundleName)));

            // Keyed by object id. A process missing from the lookup result has no entry here, so
            // its activities are skipped at the null check below.
            processMetas.forEach(meta -> processMetaMap.put(meta.getObjectId(), meta));
            Map<Long, List<ProcessDataMeta>> processDataMetaMap = indexProcessesAndActivitiesHelper.prepareProcessDataMeta(processObjectIdsParts, processObjectIds, bundleName);

            List<Long> activityObjectIds = activityMetas.stream()
                    .map(ActivityMeta::getObjectId)
                    .collect(Collectors.toList());

            Map<Long, List<ActivityDataMeta>> activityDataMetaMap = indexProcessesAndActivitiesHelper.prepareActivityDataMeta(activityObjectIds, firstActivityObjectId, lastActivityObjectId, bundleName);
            Map<Long, List<ActivityDeadlineMeta>> activityDeadlineMetaMap = indexProcessesAndActivitiesHelper.prepareActivityDeadlineMeta(activityObjectIds, firstActivityObjectId, lastActivityObjectId, bundleName);
            Map<Long, List<ActivityAssignmentMeta>> activityAssignmentMetaMap = indexProcessesAndActivitiesHelper.prepareActivityAssignmentMeta(activityObjectIds, firstActivityObjectId, lastActivityObjectId, bundleName);

            Instant activityConvertStart = Instant.now();
            List<ActivityModel> convertedActivities = new ArrayList<>();
            for (ActivityMeta activityMeta : activityMetas) {
                List<ActivityDataMeta> activityDataMetas = activityDataMetaMap.get(activityMeta.getObjectId());
                // Relies on the helper returning a list, possibly empty, for every activity id.
                // When it is empty, the previous activities of the same process are tried in the
                // order the finder returns them, and the first one with any data wins. If none has
                // data, the empty list is converted.
                if (activityDataMetas.isEmpty()) {
                    // Fall back to the data of the nearest previous activity that has any
                    List<Long> previousActivitiesIds = workflowIndexingMetaFinder.getPreviousActivitiesObjectIds(activityMeta.getProcess(), activityMeta.getObjectId(), objectIdColumn, bundleName);
                    for (Long previousActivityId : previousActivitiesIds) {
                        // The same id is passed as both range bounds, so the query covers only
                        // that single previous activity.
                        activityDataMetas = workflowIndexingMetaFinder.getActivityDataForBundle(previousActivityId, previousActivityId, bundleName);
                        if (!activityDataMetas.isEmpty()) {
                            break;
                        }
                    }
                }
                ProcessMeta processMeta = processMetaMap.get(activityMeta.getProcess());
                // Skipped activities are not indexed, but they still count toward progress and can
                // still set the resume id, so a resumed run will not revisit them.
                if (processMeta != null) {
                    convertedActivities.add(
                            activityConverter.convertFromMeta(activityMeta,
                                    processMeta,
                                    activityDataMetas,
                                    activityDeadlineMetaMap.get(activityMeta.getObjectId()),
                                    activityAssignmentMetaMap.get(activityMeta.getObjectId()),
                                    indexingId,
                                    indexingDate));
                } else {
                    log.info("Process of id: " + activityMeta.getProcessId() + " and objectId: " + activityMeta.getProcess() + " was skipped because process meta is null");
                }
            }
            Instant activityConvertFinish = Instant.now();
            log.trace(bundleName + "Converting activities to elastic models: " + Duration.between(activityConvertStart, activityConvertFinish).toMillis() + "ms");
            log.info(bundleName + convertedActivities.size() + " activities partition converted");

            Instant activityIndexStart = Instant.now();
            // Activities are handed to the repository before processes. Both calls must return
            // before the resume id is stored, so a run that stops in between redoes this whole
            // batch next time.
            asyncActivityIndexingRepository.index(convertedActivities, retryDto, newLastIndexedActivityId);
            Instant activityIndexFinish = Instant.now();
            log.trace(bundleName + "Indexing activities in elastic: " + Duration.between(activityIndexStart, activityIndexFinish).toMillis() + "ms");
            log.info(bundleName + convertedActivities.size() + " activities partition indexed");

            Instant processConvertStart = Instant.now();
            // Built from processMetaMap values, so only processes whose meta was loaded are
            // converted; their data comes from processDataMetaMap by object id.
            List<ProcessModel> convertedProcesses = processMetaMap.values().stream()
                    .map(process ->
                            processConverter.convertFromMeta(process, processDataMetaMap.get(process.getObjectId()), indexingId, indexingDate)
                    ).collect(Collectors.toList());
            Instant processConvertFinish = Instant.now();
            log.trace(bundleName + "Converting processes to elastic models: " + Duration.between(processConvertStart, processConvertFinish).toMillis() + "ms");
            log.info(bundleName + convertedProcesses.size() + " processes partition converted");

            Instant processIndexStart = Instant.now();
            asyncProcessIndexingRepository.index(convertedProcesses, retryDto, newLastIndexedActivityId);
            Instant processIndexFinish = Instant.now();
            log.trace(bundleName + "Indexing processes in elastic: " + Duration.between(processIndexStart, processIndexFinish).toMillis() + "ms");
            log.info(bundleName + convertedProcesses.size() + " processes partition indexed");

            Instant bundleFinish = Instant.now();
            log.trace(bundleName + "time: " + Duration.between(bundleStart, bundleFinish).toMillis() + "ms");
            bundle++;
            bundleName = "[Bundle " + bundle + "] ";
            // Advancing to the last element's id is what makes the next fetch move past this
            // batch. Storing it as a task parameter straight away is what lets a cancelled or
            // timed-out run resume.
            newLastIndexedActivityId = activityMetas.get(activityMetas.size() - 1).getObjectId();
            scheduledTaskInfoService.updateTaskParameterValue(taskId, LAST_INDEXED_ACTIVITY_ID_PARAM, String.valueOf(newLastIndexedActivityId));
            log.info("Updated last indexed activity ID parameter: " + newLastIndexedActivityId);
            activitiesAlreadyIndexed.addAndGet(activityMetas.size());
            double progress = (double) activitiesAlreadyIndexed.get() / (double) allActivitiesSize;
            // The ratio is capped at 1.0 because the counts are taken at different times, and rows
            // added during the run can push the counter past the initial total.
            progress = Math.min(progress, 1.0);
            progressHolder.setProgress(progress);
            activityMetas = workflowIndexingMetaFinder.getActivityMetas(batchSize, newLastIndexedActivityId, objectIdColumn, objectVersionColumn, bundleName);
        }

        // Set back to 0 only after the loop drains, so the next run starts from the beginning and
        // may delete the indexes again if deleteIndexes is set.
        scheduledTaskInfoService.updateTaskParameterValue(taskId, LAST_INDEXED_ACTIVITY_ID_PARAM, "0");
        return new ScheduledTaskResult("", true);
    }

    @SneakyThrows
    private void deleteIndexes(final Boolean deleteIndexes, final Long lastIndexedActivityId, final Integer waitForRetryTime) {
        if (deleteIndexes && lastIndexedActivityId.equals(0L)) {
            // The Elasticsearch cluster setting action.destructive_requires_name is set to false
            // for the duration of the two deletions and then set back to true. That end value does
            // not depend on what the setting was before.
            elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(false)));
            processIndexingRepository.deleteIndexes();
            activityIndexingRepository.deleteIndexes();
            elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(true)));
            // Pending indexing requests are also cleared. The thread then sleeps waitForRetryTime
            // seconds before indexing begins.
            elasticQueueService.deleteAllIndexingRequests();
            Thread.sleep(waitForRetryTime * 1000L);
        }
    }
}
