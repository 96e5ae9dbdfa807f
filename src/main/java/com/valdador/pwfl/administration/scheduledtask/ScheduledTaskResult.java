package com.valdador.pwfl.administration.scheduledtask;

import lombok.Getter;

/**
 * How a run of a scheduled task component ended: its message and whether it succeeded.
 */
@Getter
public class ScheduledTaskResult {

    private final String message;

    private final boolean success;

    public ScheduledTaskResult(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    @Override
    public String toString() {
        return message;
    }
}
