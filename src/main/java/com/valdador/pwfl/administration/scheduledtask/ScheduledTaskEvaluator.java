package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskDeclaration;

/**
 * Runs a declared scheduled task component with its declared parameters, in the current run's
 * context.
 */
public interface ScheduledTaskEvaluator {

    /**
     * @return what the task's method returns
     */
    Object call(ScheduledTaskDeclaration taskDeclaration);
}
