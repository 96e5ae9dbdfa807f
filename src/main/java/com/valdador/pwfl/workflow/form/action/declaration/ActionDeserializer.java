/*
 * Jackson deserializer for ActionDeclaration that reads the current JSON value as a tree and
 * passes it to a new ActionParser, which builds the declaration.
 */
package com.valdador.pwfl.workflow.form.action.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.workflow.component.declaration.ComponentParser;

import java.io.IOException;

public class ActionDeserializer extends JsonDeserializer<ActionDeclaration> {

	@Override
	public ActionDeclaration deserialize(JsonParser jsonParser, DeserializationContext context)
			throws IOException {
		ComponentParser<ActionDeclaration> parser = new ActionParser();
		// The codec reads the whole current value, so the stream is left after it.
		return parser.deserialize(jsonParser.getCodec().<JsonNode>readTree(jsonParser));
	}

}
