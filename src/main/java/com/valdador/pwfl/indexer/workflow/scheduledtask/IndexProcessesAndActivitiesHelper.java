/*
 * Loads workflow metadata rows for processes and activities through WorkflowIndexingMetaFinder and
 * regroups them into maps from each process or activity object id to that owner's rows. Each
 * prepare method runs one fetch (one per id batch for process data), then builds the map in memory
 * and times only that grouping step, writing the duration at trace level to both the class logger
 * and the scheduled-task history logger. Methods without the ForView suffix key the map on a
 * caller-given id list; ForView methods key it on the object ids of the passed metas and fetch by
 * string ids against objectIdColumn. The two update methods only ever raise two Elasticsearch
 * cluster persistent settings. No state is shared between calls apart from the injected beans.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.json.JsonData;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;
import com.valdador.pwfl.indexer.workflow.finder.WorkflowIndexingMetaFinder;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("PMD.CommentSize")
public class IndexProcessesAndActivitiesHelper {

    private static final Logger log = LoggerFactory.getLogger(IndexProcessesAndActivitiesHelper.class);
    /**
     * Value assumed for cluster.max_shards_per_node when the cluster has no persistent setting for
     * it.
     */
    private static final Long MAX_SHARDS_PARAM_DEFAULT_VALUE = 1000L;
    /**
     * Serves both as the threshold below which search.max_open_scroll_context is raised and as the
     * value written.
     */
    private static final Long MAX_OPEN_SCROLL_DEFAULT_VALUE = 10000L;
    /**
     * History logger for the scheduled task; every trace and info message here is written to it as
     * well as to log.
     */
    private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();

    /**
     * Source of every metadata list and of the minimum shard count used by updateShardsParameter.
     */
    @Autowired
    private WorkflowIndexingMetaFinder workflowIndexingMetaFinder;

    /**
     * Reads and writes Elasticsearch cluster persistent settings and reports the Kibana shard
     * count.
     */
    @Autowired
    private ProcessIndexingRepository processIndexingRepository;

    /**
     * Fetches process data once per batch in processObjectIdsParts and concatenates the results,
     * then maps every id in processObjectIds to its rows. Ids with no rows get an empty list, and
     * rows for processes not in processObjectIds are dropped, so the two arguments should cover
     * the same ids.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ProcessDataMeta>> prepareProcessDataMeta(List<List<Long>> processObjectIdsParts, List<Long> processObjectIds, String bundleName) {
        List<ProcessDataMeta> processDataMetas = new ArrayList<>();
        processObjectIdsParts.forEach(ids -> processDataMetas.addAll(workflowIndexingMetaFinder.getProcessDatas(ids, bundleName)));

        Instant start = Instant.now();
        Map<Long, List<ProcessDataMeta>> processDataMetaMap = new HashMap<>();
        // Each id rescans the whole fetched list, so the cost grows as ids times rows; a repeated
        // id just overwrites its own equal entry.
        processObjectIds.forEach(processObjectId ->
                processDataMetaMap.put(processObjectId, processDataMetas.stream()
                        .filter(meta -> meta.getProcess().equals(processObjectId))
                        .collect(Collectors.toList())));
        Instant finish = Instant.now();

        // The logged duration covers only the grouping, not the database fetch, and bundleName is
        // joined to the label without a separator.
        log.trace(bundleName + "prepareProcessDataMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareProcessDataMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return processDataMetaMap;
    }

    /**
     * Fetches process data by the string ids matched on objectIdColumn, then keys the result on
     * the object id of each entry in processMetas, so rows are matched by object id even though
     * the fetch used processIds.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ProcessDataMeta>> prepareProcessDataMetaForView(List<ProcessMeta> processMetas, List<String> processIds, String objectIdColumn, String bundleName) {
        List<ProcessDataMeta> processDataMetas = workflowIndexingMetaFinder.getProcessDatasByIds(processIds, objectIdColumn, bundleName);

        Instant start = Instant.now();
        // Collectors.toMap throws IllegalStateException if two metas share an object id, unlike
        // the HashMap.put loops in the non-view methods.
        Map<Long, List<ProcessDataMeta>> processDataMetasMap = processMetas.stream()
                .map(ProcessMeta::getObjectId)
                .collect(Collectors.toMap(Function.identity(), processObjectId ->
                        processDataMetas.stream()
                        .filter(meta -> meta.getProcess().equals(processObjectId))
                        .collect(Collectors.toList())));
        Instant finish = Instant.now();

        log.trace(bundleName + "prepareProcessDataMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareProcessDataMetaForView: " + Duration.between(start, finish).toMillis() + "ms");

        return processDataMetasMap;
    }

    /**
     * Fetches every activity data row for the object id range bounded by firstActivityObjectId and
     * lastActivityObjectId, then keeps only rows of the ids in activityObjectIds. For example,
     * with range 100 to 105 and ids [100, 103], the map has two keys and any rows fetched for
     * activity 101 are dropped.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ActivityDataMeta>> prepareActivityDataMeta(List<Long> activityObjectIds, Long firstActivityObjectId, Long lastActivityObjectId, String bundleName) {
        List<ActivityDataMeta> activityDataMetas = workflowIndexingMetaFinder.getActivityDataForBundle(firstActivityObjectId, lastActivityObjectId, bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDataMeta>> activityDataMetaMap = new HashMap<>();
        // Ids without rows still get an empty list, so callers can look up every requested id.
        activityObjectIds.forEach(activityObjectId ->
                activityDataMetaMap.put(activityObjectId, activityDataMetas.stream()
                        .filter(meta -> meta.getActivity().equals(activityObjectId))
                        .collect(Collectors.toList())));
        Instant finish = Instant.now();

        log.trace(bundleName + "prepareActivityDataMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDataMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDataMetaMap;
    }

    /**
     * Same grouping as prepareActivityDataMeta, but the fetch is also narrowed by packageId and
     * processDefId and uses objectIdColumn; its trace label is the same as that method's.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ActivityDataMeta>> prepareActivityDataMetaForDefinition(String packageId, String processDefId, List<Long> activityObjectIds, Long firstActivityObjectId, Long lastActivityObjectId, String objectIdColumn, String bundleName) {
        List<ActivityDataMeta> activityDataMetas = workflowIndexingMetaFinder.getActivityDataForDefinitionBundle(packageId, processDefId, firstActivityObjectId, lastActivityObjectId, objectIdColumn, bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDataMeta>> activityDataMetaMap = new HashMap<>();
        activityObjectIds.forEach(activityObjectId ->
                activityDataMetaMap.put(activityObjectId, activityDataMetas.stream()
                        .filter(meta -> meta.getActivity().equals(activityObjectId))
                        .collect(Collectors.toList())));
        Instant finish = Instant.now();

        log.trace(bundleName + "prepareActivityDataMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDataMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDataMetaMap;
    }


    /**
     * View variant for activity data: the fetch uses activityIds against objectIdColumn, the keys
     * come from the object ids of activityMetas, and a duplicate object id makes toMap throw
     * IllegalStateException.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ActivityDataMeta>> prepareActivityDataMetaForView(
            List<ActivityMeta> activityMetas,
            List<String> activityIds,
            String objectIdColumn,
            String bundleName) {

        List<ActivityDataMeta> activityDataMetas =
                workflowIndexingMetaFinder.getActivityDataForBundleByIds(
                        activityIds,
                        objectIdColumn,
                        bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDataMeta>> activityDataMetasMap = activityMetas.stream()
                .map(ActivityMeta::getObjectId)
                .collect(Collectors.toMap(
                        Function.identity(), activityObjectId ->
                        activityDataMetas.stream()
                                .filter(meta -> meta.getActivity().equals(activityObjectId))
                                .collect(Collectors.toList())));
        Instant finish = Instant.now();

        log.trace(bundleName + "prepareActivityDataMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDataMetaForView: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDataMetasMap;
    }

    /**
     * Deadline counterpart of prepareActivityDataMeta: one range fetch, then each id in
     * activityObjectIds gets its deadlines or an empty list.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ActivityDeadlineMeta>> prepareActivityDeadlineMeta(
            List<Long> activityObjectIds,
            Long firstActivityObjectId,
            Long lastActivityObjectId,
            String bundleName) {

        List<ActivityDeadlineMeta> activityDeadlineMetas =
                workflowIndexingMetaFinder
                        .getDeadlineMetaForBundle(
                                firstActivityObjectId,
                                lastActivityObjectId,
                                bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDeadlineMeta>> activityDeadlineMetaMap = new HashMap<>();
        activityObjectIds.forEach(activityObjectId ->
                activityDeadlineMetaMap.put(
                        activityObjectId,
                        activityDeadlineMetas.stream()
                                .filter(meta -> meta.getActivity().equals(activityObjectId))
                                .collect(Collectors.toList())));
        Instant finish = Instant.now();

        log.trace(bundleName + "prepareActivityDeadlineMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDeadlineMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDeadlineMetaMap;
    }

    /**
     * Deadline counterpart of prepareActivityDataMetaForView, with the same failure on duplicate
     * object ids.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ActivityDeadlineMeta>> prepareActivityDeadlineMetaForView(
            List<ActivityMeta> activityMetas,
            List<String> activityIds,
            String objectIdColumn,
            String bundleName) {

        List<ActivityDeadlineMeta> activityDeadlineMetas =
                workflowIndexingMetaFinder
                        .getDeadlineMetaForBundleByIds(
                                activityIds,
                                objectIdColumn,
                                bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityDeadlineMeta>> activityDeadlineMetasMap = activityMetas.stream()
                .map(ActivityMeta::getObjectId)
                .collect(Collectors.toMap(
                        Function.identity(), activityObjectId ->
                        activityDeadlineMetas.stream()
                                .filter(meta -> meta.getActivity().equals(activityObjectId))
                                .collect(Collectors.toList())));
        Instant finish = Instant.now();

        log.trace(bundleName + "prepareActivityDeadlineMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityDeadlineMetaForView: " + Duration.between(start, finish).toMillis() + "ms");

        return activityDeadlineMetasMap;
    }

    /**
     * Assignment counterpart of prepareActivityDataMeta, grouped the same way by getActivity.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ActivityAssignmentMeta>> prepareActivityAssignmentMeta(
            List<Long> activityObjectIds,
            Long firstActivityObjectId,
            Long lastActivityObjectId,
            String bundleName) {

        List<ActivityAssignmentMeta> activityAssignmentMetas =
                workflowIndexingMetaFinder
                        .getAssignmentMetaForBundle(
                                firstActivityObjectId,
                                lastActivityObjectId,
                                bundleName);

        Instant start = Instant.now();
        Map<Long, List<ActivityAssignmentMeta>> activityAssignmentMetaMap = new HashMap<>();
        activityObjectIds.forEach(activityObjectId ->
                activityAssignmentMetaMap.put(
                        activityObjectId,
                        activityAssignmentMetas.stream()
                                .filter(meta -> meta.getActivity().equals(activityObjectId))
                                .collect(Collectors.toList())));
        Instant finish = Instant.now();

        log.trace(bundleName + "prepareActivityAssignmentMeta: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityAssignmentMeta: " + Duration.between(start, finish).toMillis() + "ms");

        return activityAssignmentMetaMap;
    }

    /**
     * Assignment counterpart of prepareActivityDataMetaForView; rows whose activity is not among
     * the metas' object ids are dropped.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public Map<Long, List<ActivityAssignmentMeta>> prepareActivityAssignmentMetaForView(
            List<ActivityMeta> activityMetas,
            List<String> activityIds,
            String objectIdColumn,
            String bundleName) {

        List<ActivityAssignmentMeta> activityAssignmentMetas =
                workflowIndexingMetaFinder
                        .getAssignmentMetaForBundleByIds(activityIds,
                                objectIdColumn,
                                bundleName
                        );

        Instant start = Instant.now();
        Map<Long, List<ActivityAssignmentMeta>> activityAssignmentMetasMap = activityMetas.stream()
                .map(ActivityMeta::getObjectId)
                .collect(Collectors.toMap(
                        Function.identity(), activityObjectId ->
                        activityAssignmentMetas.stream()
                                .filter(meta -> meta.getActivity().equals(activityObjectId))
                                .collect(Collectors.toList())));
        Instant finish = Instant.now();

        log.trace(bundleName + "prepareActivityAssignmentMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        taskLog.trace(bundleName + "prepareActivityAssignmentMetaForView: " + Duration.between(start, finish).toMillis() + "ms");
        return activityAssignmentMetasMap;
    }

    /**
     * Ensures cluster.max_shards_per_node is at least the finder's minimum plus the Kibana shard
     * count, writing a new value only when the current one is lower.
     */
    public void updateShardsParameter() {
        JsonData maxShardsSetting = processIndexingRepository.getClusterPersistentSetting("cluster.max_shards_per_node");
        // An unset setting counts as 1000, so when the requirement is 1000 or less nothing is
        // written.
        Long valueFromElastic = maxShardsSetting == null ? MAX_SHARDS_PARAM_DEFAULT_VALUE : maxShardsSetting.to(Long.class);
        Long parameterMinValue = workflowIndexingMetaFinder.getMinimumShardsParameterValue();
        Long kibanaShardsCount = processIndexingRepository.getKibanaShardsCount();

        // The finder and repository values are unboxed here, so a null from either throws
        // NullPointerException.
        if (valueFromElastic >= parameterMinValue + kibanaShardsCount) {
            return;
        }
        // rounded up to a full thousand
        Long valueToUpdate = (long) (Math.ceil((double) (parameterMinValue + kibanaShardsCount) / 1000) * 1000);
        processIndexingRepository.updateClusterPersistentSettings(ImmutableMap.of("cluster.max_shards_per_node", JsonData.of(valueToUpdate)));
        log.info("Elastic cluster.max_shards_per_node parameter updated to: " + valueToUpdate);
        taskLog.info("Elastic cluster.max_shards_per_node parameter updated to: " + valueToUpdate);
    }

    /**
     * Raises search.max_open_scroll_context to 10000 when it is unset or lower; larger values are
     * left alone, and nothing is logged either way.
     */
    public void updateMaxScrollParameter() {
        JsonData maxOpenScroll = processIndexingRepository.getClusterPersistentSetting("search.max_open_scroll_context");
        if (maxOpenScroll == null || maxOpenScroll.to(Long.class) < MAX_OPEN_SCROLL_DEFAULT_VALUE) {
            processIndexingRepository.updateClusterPersistentSettings(ImmutableMap.of("search.max_open_scroll_context", JsonData.of(MAX_OPEN_SCROLL_DEFAULT_VALUE)));
        }
    }

}
