package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.variable.Variable;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;

/**
 * The variables of an activity, as a form, a tool or a validator reads and changes them; the
 * changed values go back to the activity when it is synchronized.
 */
public class ActivityContextMap {

	private final String processId;
	private final String activityId;
	private final Map<String, Variable> variables;
	private final Map<String, Object> synchronizedValues = new HashMap<>();

	public ActivityContextMap(String processId, String activityId, Map<String, Variable> variables) {
		this.processId = processId;
		this.activityId = activityId;
		this.variables = variables;
		variables.forEach((id, variable) -> synchronizedValues.put(id, variable.getValueAsBasicType()));
	}

	public String getProcessId() {
		return processId;
	}

	public String getActivityId() {
		return activityId;
	}

	public Map<String, Variable> getVariables() {
		return variables;
	}

	public Variable getVariable(String id) {
		return variables.get(id);
	}

	/** The variables whose value changed since they were read or last synchronized, in their stored form. */
	public Map<String, Object> getValuesToSynchronize() {
		Map<String, Object> values = new LinkedHashMap<>();
		variables.forEach((id, variable) -> {
			Object value = variable.getValueAsBasicType();
			if (!Objects.equals(value, synchronizedValues.get(id))) {
				values.put(id, value);
			}
		});
		return values;
	}

	/** Writes the changed values to the activity in the engine. */
	public void synchronize(SharkTransaction transaction) throws BaseException, InvalidData, UpdateNotAllowed {
		Map<String, Object> values = getValuesToSynchronize();
		if (!values.isEmpty()) {
			SharkUtilities.getActivity(transaction, processId, activityId).set_process_context(transaction, values);
			synchronizedValues.putAll(values);
		}
	}
}
