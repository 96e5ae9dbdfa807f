/*
 * Jackson serializer that writes a ParameterDeclaration in the shape ComponentParser reads back. A
 * single parameter becomes one JSON object and an array parameter becomes a JSON array of such
 * objects, each holding the type name, the value and the wholeColumn flag. Function values are
 * written field by field, and their nested parameters are written by calling serialize
 * recursively, so functions nest to any depth.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.support.JsonSerializable;

import java.io.IOException;
import java.util.List;

public class ParameterSerializer extends JsonSerializer<ParameterDeclaration> {

    @Override
    public void serialize(ParameterDeclaration parameter, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // isArray decides how getValue is cast: one ParameterValue for a single parameter, a list
        // of them for an array.
        if (!parameter.isArray()) {
            ParameterValue parameterValue = (ParameterValue) parameter.getValue();
            writeObject(parameterValue, gen);
        } else {
            List<ParameterValue> parameterValues = (List<ParameterValue>) parameter.getValue();
            gen.writeStartArray();
            for (ParameterValue parameterValue : parameterValues) {
                writeObject(parameterValue, gen);
            }
            gen.writeEndArray();
        }
    }

    private void writeObject(ParameterValue parameterValue, JsonGenerator gen) throws IOException {
        Type<?> parameterType = parameterValue.getType();
        // JsonSerializable types write their JSON form; a variable writes its id and a function
        // its name, parameters and parameter type names, as ComponentParser reads them.
        gen.writeStartObject();
        // The type's name is what ComponentParser passes to Types.get when reading it back.
        gen.writeStringField("type", parameterValue.getType().name());
        if (parameterType instanceof JsonSerializable) {
            gen.writeObjectField("value", readValue(parameterValue));
        } else if (parameterValue.getValue() instanceof FunctionDeclaration) {
            FunctionDeclaration function = (FunctionDeclaration) parameterValue.getValue();
            gen.writeObjectFieldStart("value");
            gen.writeStringField("name", function.getName());
            gen.writeArrayFieldStart("parameters");
            for (ParameterDeclaration parameter : function.getParameters()) {
                // Passing null as the provider works because serialize never reads it.
                serialize(parameter, gen, null);
            }
            gen.writeEndArray();
            gen.writeArrayFieldStart("parameterTypes");
            for (Type<?> type : function.getParameterTypes()) {
                // Parameter types are written as plain strings, the form ComponentParser hands
                // straight to Types.get.
                gen.writeString(type.name());
            }
            gen.writeEndArray();
            gen.writeEndObject();
        } else {
            // Any other value, such as a variable's text, is written as Jackson serializes that
            // object.
            gen.writeObjectField("value", parameterValue.getValue());
        }
        gen.writeBooleanField("wholeColumn",parameterValue.getWholeColumn());
        gen.writeEndObject();
    }

    /**
     * Only called for JsonSerializable types; the null return is reached only for any other type.
     */
    private Object readValue(ParameterValue parameterValue) {
        Type<?> type = parameterValue.getType();
        if (type instanceof JsonSerializable) {
            JsonSerializable serializable = (JsonSerializable) type;
            return serializable.serializeJson(parameterValue.getValue());
        }
        return null;
    }

}
