package com.valdador.pwfl.workflow.form.component.json;

import com.google.gson.JsonSerializer;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.Function;
import com.valdador.pwfl.core.function.FunctionOverride;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.WorkflowComponent;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the Gson serializers of declared components, as an activity's form evaluates them:
 * each value is written with its type ({"type", "value"}); a function call with its name, its
 * parameters and where its override may run ("accessibility": ALL, or SERVER where only the server
 * may call it). A function that the registry does not hold fails the serialization.
 */
public abstract class ComponentSerializer<T> implements JsonSerializer<T> {

	private final FunctionRegistry functionRegistry;

	protected ComponentSerializer(FunctionRegistry functionRegistry) {
		this.functionRegistry = functionRegistry;
	}

	/**
	 * Null when nothing is declared.
	 */
	protected Map<String, Object> convertCondition(ConditionDeclaration condition) {
		return condition == null ? null : convertValue(condition);
	}

	/**
	 * The values that the component's run offers besides the process's variables, as a run of it
	 * starts with them.
	 */
	protected Map<String, Object> convertContextVariables(WorkflowComponent component) {
		return new ContextVariables(component).getValues();
	}

	/**
	 * Each parameter that the component defines, by id: its declared value (a list for an array),
	 * else its default value (null when it has none).
	 */
	protected Map<String, Object> convertArgumentsMap(List<ParameterDefinition<?>> parameters,
			Map<String, ParameterDeclaration> declarations) {
		Map<String, Object> arguments = new LinkedHashMap<>();
		for (ParameterDefinition<?> parameter : parameters) {
			ParameterDeclaration declaration = declarations.get(parameter.getId());
			arguments.put(parameter.getId(), declaration == null
					? convertValue(new ParameterValue(parameter.getType(), parameter.getDefaultValue()))
					: convertParameter(declaration));
		}
		return arguments;
	}

	private Object convertParameter(ParameterDeclaration declaration) {
		if (!declaration.isArray()) {
			return convertValue((ParameterValue) declaration.getValue());
		}
		List<Object> values = new ArrayList<>();
		for (Object value : (List<?>) declaration.getValue()) {
			values.add(convertValue((ParameterValue) value));
		}
		return values;
	}

	private Map<String, Object> convertValue(ParameterValue value) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("type", value.getType() == null ? null : value.getType().name());
		json.put("value", value.getType() == Types.FUNCTION ? convertFunction((FunctionDeclaration) value.getValue()) : value.getValue());
		return json;
	}

	private Map<String, Object> convertFunction(FunctionDeclaration declaration) {
		Function function = functionRegistry.getFunction(declaration.getName());
		FunctionOverride override = declaration.getParameterTypes().isEmpty() ? function.getOverrides().get(0)
				: function.getOverride(declaration.getParameterTypes().toArray(new Type<?>[0]));
		List<Object> parameters = new ArrayList<>();
		for (ParameterDeclaration parameter : declaration.getParameters()) {
			parameters.add(convertParameter(parameter));
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("name", function.getName());
		json.put("parameters", parameters);
		json.put("accessibility", override == null ? null : override.getAccessibility().name());
		return json;
	}
}
