package com.valdador.pwfl.workflow.form.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Reads a button component object as a tree and hands it to a ButtonComponentParser.
 */
public class ButtonComponentDeserializer extends JsonDeserializer<ButtonComponentDeclaration> {

	@Override
	public ButtonComponentDeclaration deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException {
		return new ButtonComponentParser().deserialize(jsonParser.getCodec().<JsonNode>readTree(jsonParser));
	}
}
