package com.valdador.pwfl.administration.scheduledtask.info;

/**
 * How the next run of a scheduled task is planned.
 */
public enum PlanMode {
    PERIODIC, AT_THE_END_OF_MONTH, RUN_ONCE
}
