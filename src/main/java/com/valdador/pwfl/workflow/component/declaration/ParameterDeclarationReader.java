package com.valdador.pwfl.workflow.component.declaration;

import java.util.Map;

/**
 * Reads and writes a component's declared parameters as JSON.
 */
public interface ParameterDeclarationReader {

	Map<String, ParameterDeclaration> deserialize(byte[] parameters);

	byte[] serializeAsBytes(Map<String, ParameterDeclaration> parameters);
}
