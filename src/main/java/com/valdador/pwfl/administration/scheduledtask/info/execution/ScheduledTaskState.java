package com.valdador.pwfl.administration.scheduledtask.info.execution;

/**
 * The states of a scheduled task's run, under the numbers that the task keeps them by.
 */
public enum ScheduledTaskState {
    NOT_STARTED(0), RUNNING(1), CANCELLING(2), DONE(3);

    private final int stateId;

    ScheduledTaskState(int stateId) {
        this.stateId = stateId;
    }

    public static ScheduledTaskState getByStateId(int stateId) {
        for (ScheduledTaskState state : values()) {
            if (state.stateId == stateId) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown state of a scheduled task: " + stateId);
    }
}
