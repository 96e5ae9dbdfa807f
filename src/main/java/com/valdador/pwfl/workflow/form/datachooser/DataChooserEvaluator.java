/*
 * Offers two steps that can be run apart. getParameters finds the registered chooser, evaluates
 * the declaration's parameters against the variables, and flags whether any of them reaches a
 * function with a context override. call then invokes the chooser with such parameters, taking the
 * query and the result to fill from the data chooser context active on the current thread. A
 * chooser id with no registered chooser fails both steps with IllegalStateException.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.ComponentEvaluator;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.core.function.FunctionOverride;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Evaluates the parameters that a variable declares for its registered data chooser, and runs the
 * chooser with them for the query of the active data chooser context, into that context's result.
 */
@Component
public class DataChooserEvaluator extends ComponentEvaluator {

	private final FunctionRegistry functionRegistry;
	private final WorkflowComponentRegistry componentRegistry;

	@Autowired
	public DataChooserEvaluator(FunctionRegistry functionRegistry, WorkflowComponentRegistry componentRegistry) {
		super(functionRegistry);
		this.functionRegistry = functionRegistry;
		this.componentRegistry = componentRegistry;
	}

	/**
	 * The chooser's parameters evaluated against the variables; they tell whether a function that
	 * they call reads the context of the call.
	 */
	public Parameters getParameters(DataChooserDeclaration declaration, Map<String, Variable> variables) {
		DataChooser dataChooser = getDataChooser(declaration);
		Parameters parameters = buildParameters(declaration, dataChooser, variables, new ContextVariables(dataChooser));
		// The evaluated arguments are copied into a new Parameters so that the context-function
		// flag computed below can be attached to them.
		List<com.valdador.pwfl.component.Argument> arguments = new ArrayList<>();
		for (int i = 0; i < parameters.size(); i++) {
			arguments.add(parameters.getArgument(i));
		}
		// True when any declared parameter, at any depth, calls a context function. For example, a
		// parameter f(g(x)) where only g has a context override yields true through the recursion
		// into f's parameters.
		boolean contextFunction = declaration.getParameters().values().stream().anyMatch(this::callsContextFunction);
		return new Parameters(arguments, contextFunction);
	}

	public void call(DataChooserDeclaration declaration, ActivityContextMap contextMap, Parameters parameters) {
		DataChooser dataChooser = getDataChooser(declaration);
		// The data chooser context must have been activated on this thread before this call. The
		// query and result come from that context, not from the arguments.
		DataChooserContext context = DataChooserContext.current();
		// A new ContextVariables is built here, separate from the one used when the parameters
		// were evaluated.
		dataChooser.invokeWithResult(parameters, context.getQueryData(), context.getResult(), contextMap, new ContextVariables(dataChooser));
	}

	private DataChooser getDataChooser(DataChooserDeclaration declaration) {
		DataChooser dataChooser = componentRegistry.getDataChooser(declaration.getId());
		if (dataChooser == null) {
			throw new IllegalStateException("Data chooser [" + declaration.getId() + "] is not registered");
		}
		return dataChooser;
	}

	private boolean callsContextFunction(ParameterDeclaration parameter) {
		if (parameter == null) {
			// A null entry in the parameters map counts as no context function rather than as an
			// error.
			return false;
		}
		if (parameter.isArray()) {
			return ((List<?>) parameter.getValue()).stream().anyMatch(value -> callsContextFunction((ParameterValue) value));
		}
		return callsContextFunction((ParameterValue) parameter.getValue());
	}

	private boolean callsContextFunction(ParameterValue value) {
		if (value == null || value.getType() != Types.FUNCTION) {
			return false;
		}
		FunctionDeclaration function = (FunctionDeclaration) value.getValue();
		// A function counts if any of its overrides is a context override, not only the one the
		// declaration picks. It also counts if any of its own parameters counts.
		return functionRegistry.getFunction(function.getName()).getOverrides().stream().anyMatch(FunctionOverride::isContext)
				|| function.getParameters().stream().anyMatch(this::callsContextFunction);
	}
}
