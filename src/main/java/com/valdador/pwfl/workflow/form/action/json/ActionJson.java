package com.valdador.pwfl.workflow.form.action.json;

import com.valdador.pwfl.workflow.form.action.ActionTarget;

import java.util.Map;

import lombok.Setter;

/**
 * A declared action as an activity's form gets it: the registered action's id and context
 * variables, and the declaration's target, condition and parameter values by parameter id.
 */
@Setter
public class ActionJson {

	private String id;
	private ActionTarget target;
	private Map<String, Object> condition;
	private Map<String, Object> contextVariables;
	private Map<String, Object> parameters;
}
