package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.WorkflowContext;

/**
 * The context of a data chooser's query, on the thread that runs it.
 */
public class DataChooserContext extends WorkflowContext {

	private static final ThreadLocal<DataChooserContext> CURRENT = new ThreadLocal<>();

	private DataChooserContext(String processId, String activityId) {
		super(processId, activityId);
	}

	public static DataChooserContext current() {
		return current(CURRENT, DataChooserContext.class);
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}
}
