package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Reads one declared parameter: a single value, or an array of them.
 */
public class ParameterParser extends ComponentParser<ParameterDeclaration> {

	@Override
	public ParameterDeclaration deserialize(JsonNode node) {
		return buildParameter(node);
	}
}
