package com.valdador.pwfl.component;

import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The base of the evaluators of declared components: it evaluates a declaration's condition and
 * parameters against the process's variables (calling the functions that they name), and runs the
 * component with them.
 */
public abstract class ComponentEvaluator {

    private static final ParameterDefinition<Boolean> CONDITION = new ParameterDefinition<>("condition", Types.BOOLEAN);

    private final FunctionRegistry functionRegistry;

    protected ComponentEvaluator(FunctionRegistry functionRegistry) {
        this.functionRegistry = functionRegistry;
    }

    /**
     * Null when nothing is declared; a condition whose value is not true is not fulfilled.
     */
    protected Condition readCondition(ConditionDeclaration declaration, Map<String, Variable> variables,
            ContextVariables contextVariables) {
        if (declaration == null) {
            return null;
        }
        Argument value = new EvaluableParameter(CONDITION, new SingleParameterDeclaration(declaration), variables,
                functionRegistry, contextVariables).getEvaluated();
        return new Condition(Boolean.TRUE.equals(value.get()));
    }

    /**
     * Each parameter that the component defines, evaluated from its declaration.
     */
    protected Parameters buildParameters(ComponentDeclaration declaration, ComponentDefinition component,
            Map<String, Variable> variables, ContextVariables contextVariables) {
        List<Argument> arguments = new ArrayList<>();
        for (ParameterDefinition<?> parameter : component.getParameters()) {
            ParameterDeclaration parameterDeclaration = declaration.getParameters().get(parameter.getId());
            arguments.add(getArgument(declaration, parameter, parameterDeclaration, variables, contextVariables));
        }
        return new Parameters(arguments);
    }

    /**
     * An undeclared parameter takes its default value (null when it has none).
     */
    protected Argument getArgument(ComponentDeclaration declaration, ParameterDefinition<?> parameter,
            ParameterDeclaration parameterDeclaration, Map<String, Variable> variables, ContextVariables contextVariables) {
        if (parameterDeclaration == null) {
            return Argument.wrap(parameter.getDefaultValue(), parameter);
        }
        return new EvaluableParameter(parameter, parameterDeclaration, variables, functionRegistry, contextVariables)
                .getEvaluated();
    }

    /**
     * Runs the component with its evaluated parameters, the activity's context and the name of the
     * action that started it.
     */
    protected Object call(ComponentDeclaration declaration, WorkflowComponent component, ActivityContextMap contextMap,
            String actionName) {
        ContextVariables contextVariables = new ContextVariables(component);
        Parameters parameters = buildParameters(declaration, component, contextMap.getVariables(), contextVariables);
        return component.invokeWithResult(parameters, contextMap, actionName, contextVariables);
    }
}
