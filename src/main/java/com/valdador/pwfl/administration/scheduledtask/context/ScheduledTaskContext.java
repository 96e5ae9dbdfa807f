package com.valdador.pwfl.administration.scheduledtask.context;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskFileSaver;

import lombok.Getter;

import org.apache.log4j.Logger;

/**
 * What a run of a scheduled task component has beside its parameters: the configured task, its
 * cancellation, progress, log and result files. Bound to the run's thread while the task runs.
 */
@Getter
public class ScheduledTaskContext {

    private static final ThreadLocal<ScheduledTaskContext> CURRENT = new ThreadLocal<>();

    private final ScheduledTaskInstanceInfo scheduledTaskInfo;

    private final CancelationHandler cancelationHandler;

    private final Logger taskLogger;

    private final ProgressHolder progressHolder;

    private final ScheduledTaskFileSaver fileSaver;

    public ScheduledTaskContext(ScheduledTaskInstanceInfo scheduledTaskInfo, CancelationHandler cancelationHandler,
            Logger taskLogger, ProgressHolder progressHolder, ScheduledTaskFileSaver fileSaver) {
        this.scheduledTaskInfo = scheduledTaskInfo;
        this.cancelationHandler = cancelationHandler;
        this.taskLogger = taskLogger;
        this.progressHolder = progressHolder;
        this.fileSaver = fileSaver;
    }

    /**
     * @return the context of the run on this thread; null outside a run
     */
    public static ScheduledTaskContext current() {
        return CURRENT.get();
    }

    public static void activate(ScheduledTaskContext context) {
        CURRENT.set(context);
    }

    public static void deactivate() {
        CURRENT.remove();
    }
}
