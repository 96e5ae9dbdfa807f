package com.valdador.pwfl.workflow.component;

import java.util.HashMap;
import java.util.Map;

/**
 * The values that a component's run offers to its declared parameters besides the process's
 * variables, by id.
 */
public class ContextVariables {

	private final WorkflowComponent component;
	private final Map<String, Object> values = new HashMap<>();

	public ContextVariables(WorkflowComponent component) {
		this.component = component;
	}

	public WorkflowComponent getComponent() {
		return component;
	}

	public boolean contains(String id) {
		return values.containsKey(id);
	}

	public Object get(String id) {
		return values.get(id);
	}

	public void put(String id, Object value) {
		values.put(id, value);
	}

	public Map<String, Object> getValues() {
		return new HashMap<>(values);
	}
}
