/*
 * Runs the component bound to a scheduled-task declaration. It fails fast if no component is
 * bound, and builds parameters with the inherited ComponentEvaluator. It then invokes the
 * component with the cancelation, logging, progress and file-saving services of the current
 * ScheduledTaskContext. The call needs to run where ScheduledTaskContext.current() returns a
 * context, because that result is used without a check.
 */
package com.valdador.pwfl.administration.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.declaration.ScheduledTaskDeclaration;
import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskEvaluatorImpl extends ComponentEvaluator implements ScheduledTaskEvaluator {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskEvaluatorImpl.class);

    /**
     * This logger is named "ScheduledTask" rather than after the class, so the per-run debug lines
     * below can be switched on separately from the class logger.
     */
    private static Logger scheduledTaskLog = LoggerFactory.getLogger("ScheduledTask");

    @Autowired
    public ScheduledTaskEvaluatorImpl(FunctionRegistry functionRegistry,
                                      WorkflowComponentRegistry componentRegistry) {
        super(functionRegistry);
    }

    @Override
    public Object call(ScheduledTaskDeclaration taskDeclaration) {
        ScheduledTask scheduledTask = taskDeclaration.getTaskComponent();
        // A declaration with no component throws before any logging or parameter building, and the
        // message carries the declaration id.
        if (scheduledTask == null) {
            throw new ComponentNotRegisteredException("Declared scheduled task[" + taskDeclaration.getId() + "] is not registered.");
        }
        String customDescription = taskDeclaration.getShortenedCustomDescription();
        log.info("Evaluating scheduled task [{}, customDescription={}]", scheduledTask, customDescription);

        ContextVariables contextVariables = new ContextVariables(scheduledTask);
        // The inherited buildParameters gets an empty map of extra values and context variables
        // built around the component itself.
        Parameters parameters = buildParameters(taskDeclaration, scheduledTask, new HashMap<>(), contextVariables);

        // This is the context of the execution now running. Its task info and services are passed
        // to the component below.
        ScheduledTaskContext context = ScheduledTaskContext.current();
        ScheduledTaskInstanceInfo scheduledTaskInfo = context.getScheduledTaskInfo();

        scheduledTaskLog.debug("Component: {}, Id: {}, Name: {}",
                scheduledTask.getId(), scheduledTaskInfo.getId(), scheduledTaskInfo.getName());
        scheduledTaskLog.debug("Parameters: {}", parameters);

        // The component's result is returned unchanged. The context goes in both as separate
        // services and as a whole.
        return scheduledTask.invokeWithResult(parameters,
                context.getCancelationHandler(),
                context.getTaskLogger(),
                context.getProgressHolder(),
                context.getFileSaver(),
                context,
                scheduledTaskInfo);
    }
}
