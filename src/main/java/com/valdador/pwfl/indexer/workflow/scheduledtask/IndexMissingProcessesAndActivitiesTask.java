/*
 * A cancelable scheduled task that asks ElasticQueueService to reschedule the Elastic requests
 * marked as error, and only when the Elastic experimental feature is on; otherwise it fails with
 * an empty message. It reports success whenever the service call returns.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class IndexMissingProcessesAndActivitiesTask {

    @Autowired
    private Experimental experimental;

    @Autowired
    private ElasticQueueService elasticQueueService;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("index-missing-processes-and-activities-task")
                .name("index_missing_processes_and_activities_task_name")
                .description("index_missing_processes_and_activities_task_desc")
                .cancelable()
                .create();
    }

    /**
     * Lets checked exceptions from the service call propagate without a throws clause.
     */
    @SneakyThrows
    public ScheduledTaskResult execute() {
        if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
            return new ScheduledTaskResult("", false);
        }

        // No count or result is read back, so success means only that the call returned without
        // throwing.
        elasticQueueService.rescheduleElasticRequestsMarkedAsError();

        return new ScheduledTaskResult("", true);
    }
}
