/*
 * Runs a scheduled task whose row names a registered component. innerExecute finds the component
 * by the row's class name and parses the row's stored parameters against the component's declared
 * ones. It then activates a context holding a cancellation handler for the running thread, a
 * logger, a fresh progress holder and a file saver tied to the run's history entry, and evaluates
 * the declaration. getProgress reads the holder from other threads while the run goes on.
 */
package com.talrarex.util.scheduledTasks;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskEvaluator;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskDeclaration;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskParameterParser;
import com.valdador.pwfl.administration.scheduledtask.file.ScheduledTaskResultFileHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.customfile.CustomFileService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import org.apache.log4j.Logger;

/**
 * A scheduled task whose row names a registered scheduled task component: a run evaluates the
 * component with the row's stored parameters, in a context that gives it the run's cancellation,
 * progress, log and result files.
 */
public class ComponentTask extends Task {

    /**
     * Volatile because the run's thread assigns it while callers such as getTaskProgress read it
     * from elsewhere; null until innerExecute creates it.
     */
    private volatile ProgressHolder progressHolder;

    public ComponentTask(Long id, Long maxWorkingMinutes) {
        super(id, maxWorkingMinutes);
    }

    @Override
    protected Object innerExecute() throws Exception {
        ScheduledTask component = SpringContext.getBean(ScheduledTaskHelper.class).getComponent(getClassName());
        ScheduledTaskDeclaration declaration = new ScheduledTaskDeclaration(row.getClass_name(), component);
        // With no component found, the declaration keeps no parsed parameters and goes to the
        // evaluator as it is.
        if (component != null) {
            declaration.setParameters(SpringContext.getBean(ScheduledTaskParameterParser.class)
                    .getParsed(row.getScheduled_tasks_parameters(), component.getParameters()));
        }
        ScheduledTaskInstanceInfo info = row.toScheduledTaskInstanceInfo();
        // A new holder per run, so progress is never read from an earlier run of this object.
        progressHolder = new ProgressHolder();
        // The cancellation handler is bound to the thread that runs innerExecute, the one the
        // evaluation blocks.
        ScheduledTaskContext.activate(new ScheduledTaskContext(info, new CancelationHandler(Thread.currentThread()),
                Logger.getLogger("ScheduledTask"), progressHolder,
                new ScheduledTaskFileSaverImpl(history, SpringContext.getBean(CustomFileService.class),
                        SpringContext.getBean(ScheduledTaskResultFileHelper.class), TransactionWrapper.get())));
        // The started condition is signalled only once the context is active, so anyone woken by
        // it finds the run set up.
        mainLock.lock();
        try {
            started.signalAll();
        } finally {
            mainLock.unlock();
        }
        try {
            return SpringContext.getBean(ScheduledTaskEvaluator.class).call(declaration);
        } finally {
            // In a finally block, so the context is cleared whether the evaluation returns or
            // throws.
            ScheduledTaskContext.deactivate();
        }
    }

    @Override
    public Double getProgress() {
        // One read of the volatile field, so the null check and the call use the same holder.
        ProgressHolder holder = progressHolder;
        return holder == null ? null : holder.getProgress();
    }
}
