/*
 * Mutable, builder-created holder for a task's retry counter, retry limit, retry wait time and
 * task id.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Builder
public class IndexProcessesAndActivitiesRetryDto {
    int retryCounter;
    int maxRetry;
    int waitForRetryTime;
    long taskId;
}
