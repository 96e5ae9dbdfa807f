/*
 * Base for parsers that turn a Jackson JsonNode tree into declaration objects; subclasses
 * implement deserialize and reuse the protected helpers. Parameters flow from readParameters
 * through buildParameter and buildDeclaration into resolveValue. The conversion there is chosen by
 * the Type named in each node's "type" field. Function values recurse, since
 * buildFunctionDeclaration calls buildParameter for its own parameters.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.core.type.support.JsonSerializable;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public abstract class ComponentParser<T> {

	public abstract T deserialize(JsonNode node) throws JsonProcessingException, IOException;
	
	/**
	 * An absent or JSON null "condition" gives null; otherwise its "value" child is read as a
	 * function declaration.
	 */
	protected ConditionDeclaration readCondition(JsonNode node) {
		JsonNode conditionNode = node.get("condition");
        if (conditionNode==null || conditionNode.isNull()) {
        	return null;
        }
		return new ConditionDeclaration(Types.FUNCTION, buildFunctionDeclaration(conditionNode.get("value")));
	}
	
	/**
	 * A missing node gives an empty map, never null, and the linked map keeps the JSON field
	 * order.
	 */
	protected Map<String, ParameterDeclaration> readParameters(JsonNode parametersNode) {
		Map<String, ParameterDeclaration> parameters = Maps.newLinkedHashMap();
		if (parametersNode==null || parametersNode.isNull()) {
			return parameters;
		}
		Iterator<Entry<String, JsonNode>> iterator = parametersNode.fields();
		while (iterator.hasNext()) {
			Entry<String, JsonNode> parameter = (Entry<String, JsonNode>) iterator.next();
			String name = parameter.getKey();
			JsonNode value = (JsonNode) parameter.getValue();
			parameters.put(name, buildParameter(value));
		}
		return parameters;
	}

	/**
	 * textValue gives null for non-text nodes, so a number under this property also reads as null.
	 */
	protected String asString(JsonNode node, String property) {
		JsonNode childNode = node.get(property);
		if (childNode==null || childNode.isNull()) {
			return null;
		} else {
			return childNode.textValue();
		}
	}
	
	/**
	 * Missing, null and non-boolean nodes all read as false.
	 */
	protected boolean asBoolean(JsonNode node, String property) {
		JsonNode childNode = node.get(property);
		if (childNode==null || childNode.isNull()) {
			return false;
		} else {
			return childNode.booleanValue();
		}
	}
	
	/**
	 * A JSON array becomes an ArrayParameterDeclaration with one value per element, so two
	 * elements give two values; any other node becomes a single declaration.
	 */
	protected ParameterDeclaration buildParameter(JsonNode node) {
		if (node==null || node.isNull()) {
			return null;
		}
		if (node.isArray()) {
			ParameterDeclaration parameter = new ArrayParameterDeclaration();
			for (JsonNode value: node) {
				parameter.addValue(buildDeclaration(value));
			}
			return parameter;
		}
		return new SingleParameterDeclaration(buildDeclaration(node));
	}
	
	protected ParameterValue buildDeclaration(JsonNode node) {
		Type<?> type = Types.get(asString(node, "type"));
		return new ParameterValue(type, resolveValue(node.get("value"), type));
	}
	
	/**
	 * The JsonSerializable check runs first, so such a type converts the value before the VARIABLE
	 * and FUNCTION checks are reached; any other type throws.
	 */
	protected Object resolveValue(JsonNode value, Type<?> type) {
		if (value==null || value.isNull()) {
			return null;
		}
		if (type instanceof JsonSerializable) {
			return ((JsonSerializable<?>) type).deserializeJson(value);
		}
		if (type == Types.VARIABLE) {
			return value.asText();
		}
		if (type == Types.FUNCTION) {
			return buildFunctionDeclaration(value);
		}
		throw new IllegalStateException("Unknown type: " + type);
	}
	
	protected FunctionDeclaration buildFunctionDeclaration(JsonNode node) {
		String name = asString(node, "name");
		FunctionDeclaration function = new FunctionDeclaration(name);
		JsonNode parameters = node.get("parameters");
		if (parameters!=null && !parameters.isNull()) {
			for (JsonNode parameter: parameters) {
				function.addParameter(buildParameter(parameter));
			}
		}
		// Entries are bare type names or objects; {"type":"T","array":true} resolves the name
		// "T[]", and a missing "array" counts as false.
		JsonNode parameterTypes = node.get("parameterTypes");
		if (parameterTypes!=null && !parameterTypes.isNull()) {
			for (JsonNode paramType: parameterTypes) {
				if (paramType.isObject()) {
					String type = paramType.get("type").textValue();
					JsonNode arrayNode = paramType.get("array");
					boolean array = arrayNode==null ? false: arrayNode.booleanValue();
					if (array) {
						type = type + "[]";
					}
					function.addParameterTypes(Types.get(type));
				} else {
					function.addParameterTypes(Types.get(paramType.textValue()));
				}
			}
		}
		return function;
	}


}
