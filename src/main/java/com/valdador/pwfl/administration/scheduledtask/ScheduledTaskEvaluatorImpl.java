/*
 * Runs a registered scheduled-task component. call checks that the declaration has a component,
 * builds its Parameters through the inherited buildParameters, reads the current
 * ScheduledTaskContext and invokes the component with those parameters plus helpers supplied by
 * the context. The class logger records the start of each run, while a logger named
 * "ScheduledTask" receives debug detail about it.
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
	 * Looked up by name rather than by class; it gets the component id, the instance id and name,
	 * and the built parameters at debug level.
	 */
	private static Logger scheduledTaskLog = LoggerFactory.getLogger("ScheduledTask");

	@Autowired
	public ScheduledTaskEvaluatorImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
		super(functionRegistry);
	}

	@Override
	public Object call(ScheduledTaskDeclaration taskDeclaration) {
		// A declaration whose component is null fails with ComponentNotRegisteredException before
		// any parameter building or context lookup.
		ScheduledTask scheduledTask = taskDeclaration.getTaskComponent();
		
		if (scheduledTask == null) {
			throw new ComponentNotRegisteredException("Declared scheduled task["+taskDeclaration.getId()+"] is not registered.");
		}
		
		log.info("Evaluating scheduled task [{}]", scheduledTask);
		
		ContextVariables contextVariables = new ContextVariables(scheduledTask);
        Parameters parameters = buildParameters(taskDeclaration, scheduledTask, new HashMap<>(), contextVariables);

        // The context is dereferenced straight away below, so a current ScheduledTaskContext must
        // already be set up whenever call runs.
        ScheduledTaskContext context = ScheduledTaskContext.current();
        
        ScheduledTaskInstanceInfo scheduledTaskInfo = context.getScheduledTaskInfo();
        
        scheduledTaskLog.debug("Component: {}, Id: {}, Name: {}", scheduledTask.getId(), scheduledTaskInfo.getId(), scheduledTaskInfo.getName());
        
    	scheduledTaskLog.debug("Parameters: {}", parameters);
    	
    	// The extra arguments are passed by position: cancelation handler, task logger, progress
    	// holder, file saver, the context itself, then the instance info. The component's result
    	// is returned unchanged.
    	return scheduledTask.invokeWithResult(
        		parameters,
        		new Object[] { 
        				context.getCancelationHandler(),
        				context.getTaskLogger(),
        				context.getProgressHolder(),
        				context.getFileSaver(),
        				context,
        				scheduledTaskInfo }
        		);
	}

}
