package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * Reads a declared condition from its JSON through {@link ConditionParser}; an empty object is no
 * condition.
 */
public class ConditionDeserializer extends JsonDeserializer<ConditionDeclaration> {

	@Override
	public ConditionDeclaration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		JsonNode node = jp.getCodec().readTree(jp);
		return new ConditionParser().deserialize(node);
	}
}
