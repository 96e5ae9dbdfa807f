/*
 * Deletes all process and activity search indexes and clears the Elastic indexing request queue,
 * and only when the Elastic experimental feature is on. Around the deletions, the cluster
 * transient setting action.destructive_requires_name is switched off and then back on. The task
 * reports success only when both repositories say their indexes were deleted.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.json.JsonData;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;

import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class DeleteIndicesTask {

    @Autowired
    private ProcessIndexingRepository processIndexingRepository;

    @Autowired
    private ActivityIndexingRepository activityIndexingRepository;

    @Autowired
    private ElasticClient elasticClient;

    @Autowired
    private Experimental experimental;

    @Autowired
    private ElasticQueueService elasticQueueService;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // Defined without parameters and without the cancelable flag, so a run cannot be stopped
        // midway.
        builder.id("delete-indices-task")
                .name("delete_indices_task_name")
                .description("delete_indices_task_desc")
                .create();
    }

    public ScheduledTaskResult execute() {
        if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
            return new ScheduledTaskResult("", false);
        }

        boolean processIndicesDeleted;
        boolean activityIndicesDeleted;

        // While this Elasticsearch setting is true, delete requests must name indexes explicitly,
        // so it is lifted for the repository deletions that follow.
        elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(false)));
        // Clears the client's cache of index existence before the indexes are removed.
        elasticClient.cleanIndexExistenceCache();
        processIndicesDeleted = processIndexingRepository.deleteIndexes();
        activityIndicesDeleted = activityIndexingRepository.deleteIndexes();
        // The setting is restored only on this path; if either deleteIndexes call throws,
        // execution never reaches this line.
        elasticClient.updateClusterTransientSettings(ImmutableMap.of("action.destructive_requires_name", JsonData.of(true)));

        // The queue is cleared whatever the deletion results were, so a partial failure still
        // drops all pending indexing requests.
        elasticQueueService.deleteAllIndexingRequests();

        // A false from either repository makes the whole task fail, with an empty message.
        boolean allIndicesDeleted = activityIndicesDeleted && processIndicesDeleted;

        return new ScheduledTaskResult("", allIndicesDeleted);
    }
}
