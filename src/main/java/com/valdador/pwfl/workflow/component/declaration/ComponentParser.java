/*
 * Base for parsers that turn Jackson trees into component declarations, with shared helpers for
 * conditions, parameter maps and scalar properties. Parameters are built recursively:
 * buildParameter calls buildDeclaration, which resolves the value by its type, and a function
 * value goes through buildFunctionDeclaration, which calls buildParameter again for each nested
 * parameter. Missing or JSON-null nodes become null, an empty map or false instead of throwing.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Maps;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.core.type.support.JsonSerializable;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public abstract class ComponentParser<T> {


    public abstract T deserialize(JsonNode node) throws IOException;

    /**
     * Returns null when the "condition" property is absent or JSON null; otherwise its "value"
     * child is built as a function, and the condition is typed as FUNCTION.
     */
    protected ConditionDeclaration readCondition(JsonNode node) {
        JsonNode conditionNode = node.get("condition");
        if (conditionNode == null || conditionNode.isNull()) {
            return null;
        } else {
            return new ConditionDeclaration(Types.FUNCTION,
                    buildFunctionDeclaration(conditionNode.get("value")));
        }
    }

    /**
     * A LinkedHashMap keeps the parameters in their JSON field order; a missing or null node
     * yields an empty map rather than null.
     */
    protected Map<String, ParameterDeclaration> readParameters(JsonNode parametersNode) {
        Map<String, ParameterDeclaration> parameters = Maps.newLinkedHashMap();
        if (parametersNode == null || parametersNode.isNull()) {
            return parameters;
        }
        Iterator<Map.Entry<String, JsonNode>> iterator = parametersNode.fields();
        while (iterator.hasNext()) {
            Map.Entry<String, JsonNode> parameter = iterator.next();
            String name = parameter.getKey();
            JsonNode value = parameter.getValue();
            parameters.put(name, buildParameter(value));
        }
        return parameters;
    }

    protected String asString(JsonNode node, String property) {
        JsonNode childNode = node.get(property);
        // Jackson's textValue returns null for non-text nodes, so a numeric property also reads as
        // null here.
        return (childNode == null || childNode.isNull()) ? null : childNode.textValue();
    }

    protected Long asLong(JsonNode node, String property) {
        JsonNode childNode = node.get(property);
        // Jackson's longValue returns 0 for non-numeric nodes, so only a missing or JSON-null
        // property gives null.
        return (childNode == null || childNode.isNull()) ? null : childNode.longValue();
    }

    protected boolean asBoolean(JsonNode node, String property) {
        JsonNode childNode = node.get(property);
        // A missing or null property reads as false, as does any non-boolean node through
        // Jackson's booleanValue.
        return (childNode == null || childNode.isNull()) ? false : childNode.booleanValue();
    }

    protected ParameterDeclaration buildParameter(JsonNode node) {

        if (node == null || node.isNull()) {
            return null;
        }
        // A JSON array becomes an array parameter with one value per element, e.g. two objects
        // give two values and [] gives an array parameter with none; any other node becomes a
        // single parameter.
        if (node.isArray()) {
            ParameterDeclaration parameter = new ArrayParameterDeclaration();
            for (JsonNode value : node) {
                parameter.addValue(buildDeclaration(value));
            }
            return parameter;
        } else {
            return new SingleParameterDeclaration(buildDeclaration(node));
        }

    }

    private ParameterValue buildDeclaration(JsonNode node) {
        final Type<?> type = Types.get(asString(node, "type"));
        // wholeColumn defaults to false when the property is absent.
        Boolean wholeColumn = node.has("wholeColumn") ? asBoolean(node, "wholeColumn") : false;
        return new ParameterValue(type, resolveValue(node.get("value"), type), wholeColumn);
    }

    /**
     * JsonSerializable types decode their own JSON; otherwise only VARIABLE, read as raw text, and
     * FUNCTION, parsed recursively, are accepted, and every other type throws
     * IllegalStateException.
     */
    private Object resolveValue(final JsonNode value, Type<?> type) {
        if (value == null || value.isNull()) return null;
        if (type instanceof JsonSerializable) {
            JsonSerializable serializable = (JsonSerializable) type;
            return serializable.deserializeJson(value);
        }


        if (type == Types.VARIABLE) {
            return value.asText();
        } else if (type == Types.FUNCTION) {
            return buildFunctionDeclaration(value);
        } else {
            throw new IllegalStateException("Unknown type: " + type);
        }
    }

    /**
     * The name may be null when absent; each entry of "parameters" goes through buildParameter, so
     * functions can nest to any depth.
     */
    protected FunctionDeclaration buildFunctionDeclaration(JsonNode node) {
        String name = asString(node, "name");
        FunctionDeclaration function = new FunctionDeclaration(name);
        JsonNode parameters = node.get("parameters");

        if (parameters != null && !parameters.isNull()) {
            for (JsonNode parameter : parameters) {
                function.addParameter(buildParameter(parameter));
            }
        }
        JsonNode parameterTypes = node.get("parameterTypes");

        if (parameterTypes != null && !parameterTypes.isNull()) {
            // An entry is either a plain type name or an object such as {"type":"T","array":true},
            // which is looked up as "T[]".
            for (JsonNode paramType : parameterTypes) {
                if (paramType.isObject()) {
                    // Object entries must carry a "type" property.
                    String type = paramType.get("type").textValue();
                    JsonNode arrayNode = paramType.get("array");

                    // array types are looked up by their "[]"-suffixed name
                    boolean array = arrayNode != null && arrayNode.booleanValue();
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
