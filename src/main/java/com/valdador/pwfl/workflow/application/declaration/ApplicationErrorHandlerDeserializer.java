/*
 * Reads the JSON tree of an application's error handler declaration. An empty object becomes null,
 * and anything else is bound through a mapper of its own.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeserializer;

import java.io.IOException;

/**
 * Reads an application's declared error handler from its JSON; an empty object is none (the
 * default one then stops the activity).
 */
public class ApplicationErrorHandlerDeserializer extends JsonDeserializer<ApplicationErrorHandlerDeclaration> {

	/**
	 * This mapper has ParameterDeserializer registered, so parameter declarations nested in the
	 * handler are read through it.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.registerModule(new SimpleModule().addDeserializer(ParameterDeclaration.class, new ParameterDeserializer()));

	@Override
	public ApplicationErrorHandlerDeclaration deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		JsonNode node = jp.getCodec().readTree(jp);
		// size() counts an object's fields, so {} (or any node without children) yields null. A
		// non-empty node is bound whole to the declaration class.
		return node.size() == 0 ? null : MAPPER.treeToValue(node, ApplicationErrorHandlerDeclaration.class);
	}
}
