/*
 * Writes a ParameterDeclaration as JSON in the shape ComponentParser reads: a single value as one
 * {"type","value"} object, an array declaration as a JSON array of such objects. Each value takes
 * one of three paths in writeObject. Types with their own JSON form convert the value through
 * serializeJson. Function declarations are written field by field, with nested parameters sent
 * back through serialize. Anything else is left to the generator's default object writing.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.support.JsonSerializable;

import java.io.IOException;
import java.util.List;

public class ParameterSerializer extends JsonSerializer<ParameterDeclaration> {

	@SuppressWarnings("unchecked")
	@Override
	public void serialize(ParameterDeclaration parameter, JsonGenerator gen,
			SerializerProvider serializers) throws IOException,
			JsonProcessingException {
		if (!parameter.isArray()) {
    		ParameterValue parameterValue = (ParameterValue) parameter.getValue();
    		writeObject(parameterValue, gen);
    	} else {
    		// For array declarations getValue returns the list of values, hence the unchecked
    		// cast; an empty list writes [].
    		List<ParameterValue> parameterValues = (List<ParameterValue>) parameter.getValue();
    		gen.writeStartArray();
    		for (ParameterValue parameterValue: parameterValues) {
    			writeObject(parameterValue, gen);
    		}
    		gen.writeEndArray();
    	}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void writeObject(ParameterValue parameterValue, JsonGenerator gen) throws IOException {
		Type<?> parameterType = parameterValue.getType();
		if (parameterType instanceof JsonSerializable) {
			gen.writeStartObject();
			gen.writeStringField("type", parameterValue.getType().name());
			gen.writeObjectField("value", readValue(parameterValue));
			gen.writeEndObject();
		} else if (parameterValue.getValue() instanceof FunctionDeclaration) {
			// A function is written as the name, parameters and parameter type names that
			// ComponentParser reads; its types have no JSON form of their own.
			FunctionDeclaration function = (FunctionDeclaration) parameterValue.getValue();
			gen.writeStartObject();
			gen.writeStringField("type", parameterType.name());
			gen.writeObjectFieldStart("value");
			gen.writeStringField("name", function.getName());
			gen.writeArrayFieldStart("parameters");
			for (ParameterDeclaration parameter : function.getParameters()) {
				// serialize does not use the provider, so null is enough here; nested parameters
				// keep their order inside "parameters".
				serialize(parameter, gen, null);
			}
			gen.writeEndArray();
			gen.writeArrayFieldStart("parameterTypes");
			for (Type<?> type : function.getParameterTypes()) {
				gen.writeString(type.name());
			}
			gen.writeEndArray();
			gen.writeEndObject();
			// Two closings: the first ends the "value" object, the second the outer
			// {"type","value"} object.
			gen.writeEndObject();
		} else {
			gen.writeStartObject();
			gen.writeStringField("type", parameterType.name());
			gen.writeObjectField("value", parameterValue.getValue());
			gen.writeEndObject();
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object readValue(ParameterValue parameterValue) {
		Type<?> type = parameterValue.getType();
		if (type instanceof JsonSerializable) {
			return ((JsonSerializable) type).serializeJson(parameterValue.getValue());
		}
		return null;
	}

}
