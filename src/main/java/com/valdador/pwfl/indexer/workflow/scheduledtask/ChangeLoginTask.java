/*
 * Replaces one login with another in the process and activity search indexes, and does nothing
 * unless the Elastic experimental feature is on. execute asks each sync indexing service to start
 * its own update, and each call returns an Elasticsearch task id. The method then polls both ids
 * through ElasticClient every ten seconds. It succeeds once both tasks report completed, and it
 * fails as soon as either task reports an error. The logger passed to execute is kept in a field
 * for the error messages written during polling.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.ActivitySyncIndexingService;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.ProcessSyncIndexingService;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class ChangeLoginTask {
    @Autowired
    private ElasticClient elasticClient;

    @Autowired
    private Experimental experimental;

    @Autowired
    private ProcessSyncIndexingService processSyncIndexingService;

    @Autowired
    private ActivitySyncIndexingService activitySyncIndexingService;

    /**
     * Assigned from the taskLog argument at the start of each execute call that passes the feature
     * check, so it holds the logger of the latest run and is null before any run.
     */
    private Logger log;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // Declares two string parameters whose ids, oldLogin and newLogin, are the names that the
        // @Param annotations on execute bind to.
        builder.id("change-login-task")
                .name("change_login_task_name")
                .description("change_login_task_desc")
                .parameter()
                    .id("oldLogin")
                    .name("change-login-task_old_login")
                    .description("change-login-task_old_login_desc")
                    .type(Types.STRING)
                    .create()
                .parameter()
                    .id("newLogin")
                    .name("change-login-task_new_login")
                    .description("change-login-task_new_login_desc")
                    .type(Types.STRING)
                    .create()
                .create();
    }

    /**
     * Lets the checked InterruptedException from Thread.sleep leave execute without a throws
     * clause.
     */
    @SneakyThrows
    public ScheduledTaskResult execute(@Param("oldLogin") String oldLogin, @Param("newLogin") String newLogin, Logger taskLog) {
        // When the feature is off, no update is started and the result is a failure with an empty
        // message.
        if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
            return new ScheduledTaskResult("", false);
        }

        this.log = taskLog;

        boolean loginChangedInProcesses = false;
        boolean loginChangedInActivities = false;

        // Both updates are started before any polling, so they run at the same time and only their
        // task ids are carried into the loop.
        String processesTaskId = processSyncIndexingService.updateLogin(oldLogin, newLogin);
        String activitiesTaskId = activitySyncIndexingService.updateLogin(oldLogin, newLogin);

        // The loop has no iteration limit and ends only when both flags are true or an error is
        // returned; once a side is complete, its task is not queried again.
        while (!loginChangedInProcesses || !loginChangedInActivities) {
            if (!loginChangedInProcesses) {
                GetTasksResponse processesResult = elasticClient.checkTaskResult(processesTaskId);

                // An error on the process task returns a failure at once, and the activity task is
                // no longer polled from here.
                if (processesResult.error() != null) {
                    log.error("Error during change login in processes: " + processesResult.error().reason());
                    return new ScheduledTaskResult(MessageHelper.getMessage("change_login_task_processes_canceled"), false);
                }

                loginChangedInProcesses = processesResult.completed();
            }

            if (!loginChangedInActivities) {
                GetTasksResponse activitiesResult = elasticClient.checkTaskResult(activitiesTaskId);

                // An error on the activity task also returns at once, even if the process task is
                // still running.
                if (activitiesResult.error() != null) {
                    log.error("Error during change login in activities: " + activitiesResult.error().reason());
                    return new ScheduledTaskResult(MessageHelper.getMessage("change_login_task_activities_canceled"), false);
                }

                loginChangedInActivities = activitiesResult.completed();
            }

            // The wait comes after the checks, so even when both tasks finish on the first pass,
            // execute returns only after one ten-second sleep.
            Thread.sleep(10000);
        }

        return new ScheduledTaskResult("", true);
    }
}
