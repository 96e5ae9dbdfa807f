/*
 * Reads a button template from JSON: its id, name and action, plus a nested "components" array of
 * button declarations. The array is parsed by a separate static ObjectMapper that has
 * ButtonComponentDeserializer registered, so the nested buttons get the same custom parsing as
 * top-level ones.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.List;

public class ButtonComponentTemplateDeserializer extends JsonDeserializer<ButtonComponentTemplateDeclaration> {

    /**
     * Shared by all instances and set up once in the static block; only ButtonComponentDeclaration
     * has a custom deserializer registered on it.
     */
    private static final ObjectMapper objectMapper;
    private static final TypeReference<List<ButtonComponentDeclaration>> REF = new TypeReference<List<ButtonComponentDeclaration>>() {
    };

    static {
        objectMapper = new ObjectMapper();
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(ButtonComponentDeclaration.class, new ButtonComponentDeserializer());
        objectMapper.registerModule(module);
    }

    @Override
    public ButtonComponentTemplateDeclaration deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = parser.getCodec().readTree(parser);
        String id = asString(node, "id");
        String name = asString(node, "name");
        String action = asString(node, "action");
        ButtonComponentTemplateDeclaration declaration = new ButtonComponentTemplateDeclaration(id, name, action);
        JsonNode components = node.get("components");
        // An absent or JSON-null "components" key leaves setComponents uncalled.
        if (components != null && !components.isNull()) {
            // The subtree is written back to a string and parsed again so that the static mapper,
            // with the button deserializer, handles each element.
            List<ButtonComponentDeclaration> parsedComponents = objectMapper.readValue(components.toString(), REF);
            declaration.setComponents(parsedComponents);
        }
        return declaration;
    }

    /**
     * Returns null when the property is absent or JSON null. Jackson's textValue also returns null
     * for non-text nodes, so a numeric id, for example, is read as null.
     */
    protected String asString(JsonNode node, String property) {
        JsonNode childNode = node.get(property);
        if (childNode != null && !childNode.isNull()) {
            return childNode.textValue();
        }
        return null;
    }
}
