/*
 * Looks up the chooser registered under the declaration's id and evaluates its declared parameters
 * against the form's variables. It then invokes the chooser's method with the query, a new result
 * carrying the query's pagination, and an activity context built from the process, the activity
 * and the variables. The result it returns is the one that invocation was handed to fill.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs a registered data chooser: its declared parameters evaluated against the form's variables,
 * its method handed the query, the result to fill and the activity's context.
 */
@Component
public class DataChooserCallerImpl extends ComponentEvaluator implements DataChooserCaller {

	private final WorkflowComponentRegistry componentRegistry;

	@Autowired
	public DataChooserCallerImpl(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
		super(functionRegistry);
		this.componentRegistry = componentRegistry;
	}

	@Override
	public DataChooserResult call(String variableId, String processId, String activityId, DataChooserDeclaration declaration,
			ComponentQueryData queryData, Map<String, Variable> variables) {
		DataChooser dataChooser = componentRegistry.getDataChooser(declaration.getId());
		if (dataChooser == null) {
			// The message names both the chooser and the variable, so a failing declaration can be
			// traced back to the variable that holds it.
			throw new IllegalStateException("Data chooser [" + declaration.getId() + "] of variable [" + variableId + "] is not registered");
		}
		DataChooserResult result = new DataChooserResult(queryData.getPagination());
		// One ContextVariables instance serves both the parameter building and the invocation, so
		// both see the same values.
		ContextVariables contextVariables = new ContextVariables(dataChooser);
		Parameters parameters = buildParameters(declaration, dataChooser, variables, contextVariables);
		dataChooser.invokeWithResult(parameters, queryData, result, new ActivityContextMap(processId, activityId, variables), contextVariables);
		return result;
	}
}
