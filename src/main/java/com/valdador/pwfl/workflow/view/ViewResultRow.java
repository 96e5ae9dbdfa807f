package com.valdador.pwfl.workflow.view;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

/**
 * A row of a view's result: the process (and, in an activity view, the activity) that it stands
 * for, the actions offered on it, the shown value of each column, by column id, and what marks a
 * column's value (the view's distinction that picks it out), where anything does.
 */
@Getter
@Builder
public class ViewResultRow {

	private final String processId;
	private final String processDefId;
	private final String activityId;
	private final String activityDefId;
	private final List<ViewResultAction> actions;
	private final Map<String, String> values;
	private final Map<String, Object> parameters;
}
