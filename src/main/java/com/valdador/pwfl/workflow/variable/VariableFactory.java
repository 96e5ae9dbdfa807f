/*
 * Declares four ways to build typed variables keyed in a map: from process and activity ids, or
 * from a parsed package with definition ids. Each comes in a plain and an immutable form.
 */
package com.valdador.pwfl.workflow.variable;

import java.util.Map;

import org.enhydra.shark.xpdl.elements.Package;

/**
 * Builds the typed variables of a process or activity from the engine's context values.
 */
public interface VariableFactory {

	Map<String, Variable> createVariables(String processId, String activityId, Map<String, Object> context,
			boolean compatibleValuesTypes);

	Map<String, Variable> createImmutableVariables(String processId, String activityId, Map<String, Object> context,
			boolean compatibleValuesTypes);

	Map<String, Variable> createVariables(Package pack, String processDefId, String activityDefId,
			Map<String, Object> context, boolean compatibleValuesTypes);

	Map<String, Variable> createImmutableVariables(Package pack, String processDefId, String activityDefId,
			Map<String, Object> context, boolean compatibleValuesTypes);
}
