/*
 * Evaluates one declared parameter against a map of process variables. getEvaluated evaluates the
 * declaration, walking each element of an array and otherwise reading the single value. A value
 * typed as variable is resolved through the map or the context variables. One typed as function is
 * called after its own parameters are evaluated by the same steps, and anything else is returned
 * as it is. The definition's type decides both how variables are read and how the result is
 * wrapped.
 */
package com.valdador.pwfl.component;

import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.function.JavaFunction;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.process.internal.exception.VariableNotExistsException;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A declared parameter evaluated against the process's variables: a literal stays as it is, a
 * variable gives its value (or, for a parameter of the variable type, the variable itself; a
 * context variable of the component where the process has none), a function is called with its
 * own evaluated parameters.
 */
public class EvaluableParameter {

    private final ParameterDefinition<?> definition;
    private final ParameterDeclaration declaration;
    private final Map<String, Variable> variables;
    private final FunctionRegistry functionRegistry;
    private final ContextVariables contextVariables;

    public EvaluableParameter(ParameterDefinition<?> definition, ParameterDeclaration declaration,
            Map<String, Variable> variables, FunctionRegistry functionRegistry, ContextVariables contextVariables) {
        this.definition = definition;
        this.declaration = declaration;
        this.variables = variables;
        this.functionRegistry = functionRegistry;
        this.contextVariables = contextVariables;
    }

    public Argument getEvaluated() {
        Object value = evaluate(declaration);
        // Variable-typed parameters skip Argument.wrap and keep the Variable objects; a list from
        // an array declaration becomes a Variable array.
        if (isVariableType(definition.getType())) {
            return new Argument(definition, value instanceof List ? ((List<?>) value).toArray(new Variable[0]) : value);
        }
        return Argument.wrap(value, definition);
    }

    private Object evaluate(ParameterDeclaration parameter) {
        // An absent declaration, like an absent value below, evaluates to null rather than
        // failing.
        if (parameter == null) {
            return null;
        }
        if (parameter.isArray()) {
            List<Object> values = new ArrayList<>();
            // Elements are evaluated one by one in order, so an array may mix literals, variables
            // and function calls.
            for (Object value : (List<?>) parameter.getValue()) {
                values.add(evaluate((ParameterValue) value));
            }
            return values;
        }
        return evaluate((ParameterValue) parameter.getValue());
    }

    private Object evaluate(ParameterValue value) {
        if (value == null || value.getValue() == null) {
            return null;
        }
        Type<?> type = value.getType();
        // Compared by identity, as types are the shared constants of Types.
        if (type == Types.VARIABLE) {
            String id = (String) value.getValue();
            Variable variable = variables.get(id);
            // For variable-typed parameters the Variable itself is returned, null when the id is
            // unknown, and context variables are never consulted.
            if (isVariableType(definition.getType())) {
                return variable;
            }
            // Process variables take precedence: a context variable is used only when the map has
            // no variable of that id.
            if (variable == null && contextVariables != null && contextVariables.contains(id)) {
                return contextVariables.get(id);
            }
            // E.g. an id "total" found in neither the map nor the context variables ends
            // evaluation with VariableNotExistsException.
            if (variable == null) {
                throw new VariableNotExistsException("Variable [" + id + "] does not exist");
            }
            return variable.getValue();
        }
        if (type == Types.FUNCTION) {
            return call((FunctionDeclaration) value.getValue());
        }
        return value.getValue();
    }

    private Object call(FunctionDeclaration function) {
        List<Object> args = new ArrayList<>();
        for (ParameterDeclaration parameter : function.getParameters()) {
            Object arg = evaluate(parameter);
            // Array arguments are handed to the function as Object arrays rather than lists.
            args.add(arg instanceof List ? ((List<?>) arg).toArray() : arg);
        }
        // The name must be registered, and the registry's function is cast to JavaFunction.
        JavaFunction javaFunction = (JavaFunction) functionRegistry.getFunction(function.getName());
        // Without declared parameter types the plain call is used; otherwise the typed overload
        // gets the types with the arguments and null as its first argument.
        if (function.getParameterTypes().isEmpty()) {
            return javaFunction.call(args.toArray());
        }
        return javaFunction.call(null, function.getParameterTypes(), args.toArray());
    }

    private static boolean isVariableType(Type<?> type) {
        return type == Types.VARIABLE || type == Types.VARIABLE_ARRAY;
    }
}
