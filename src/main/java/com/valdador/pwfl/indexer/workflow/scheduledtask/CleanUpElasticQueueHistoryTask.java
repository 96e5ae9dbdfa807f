/*
 * Purges Elastic queue history older than a configured number of days, and runs only when the
 * Elastic experimental feature is on. A cutoff moment is computed from the current time and handed
 * to ElasticQueueService.deleteAlreadyIndexedEntries.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class CleanUpElasticQueueHistoryTask {

    @Autowired
    private Experimental experimental;

    @Autowired
    private ElasticQueueService elasticQueueService;

    @Autowired
    private MessageHelperBean messageHelperBean;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        // The single integer parameter, preserved-history-days, defaults to 7 when the caller does
        // not set it.
        builder.id("clean-up-elastic-queue-history-task")
                .name("clean-up-elastic-queue-history-task-name")
                .description("clean-up-elastic-queue-history-task-desc")
                .parameter()
                .id("preserved-history-days")
                .name("clean-up-elastic-queue-history-task-preserved-history-days-name")
                .description("clean-up-elastic-queue-history-task-preserved-history-days-desc")
                .type(Types.INTEGER)
                .defaultValue(7)
                .create()
                .create();
    }

    public ScheduledTaskResult execute(@Param("preserved-history-days") int preservedHistoryDays) {
        if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
            return new ScheduledTaskResult("", false);
        }

        // Zero or negative values are rejected with a translated message before anything is
        // deleted, so the cutoff is always in the past.
        if(preservedHistoryDays <= 0) {
            return new ScheduledTaskResult(messageHelperBean.getMessage("clean-up-elastic-queue-history-task-invalid-days"), false);
        }

        // Instant.minus with DAYS subtracts whole 24-hour spans; with 7, a run at 12:00 on a given
        // day gives a cutoff of 12:00 seven days earlier.
        Instant momentDaysAgo = Instant.now().minus(preservedHistoryDays, ChronoUnit.DAYS);
        // The queue service takes a java.util.Date, so the cutoff is converted through epoch
        // milliseconds, which keeps its millisecond precision.
        Date dateDaysAgo = new Date(momentDaysAgo.toEpochMilli());

        elasticQueueService.deleteAlreadyIndexedEntries(dateDaysAgo);

        return new ScheduledTaskResult("", true);
    }
}
