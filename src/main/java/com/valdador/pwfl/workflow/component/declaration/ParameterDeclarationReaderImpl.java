/*
 * Spring component converting between JSON bytes and a map of parameter name to
 * ParameterDeclaration. It uses one ObjectMapper with the custom parameter serializer and
 * deserializer registered on the ParameterDeclaration interface.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ParameterDeclarationReaderImpl implements ParameterDeclarationReader {
	
    /**
     * The anonymous subclass keeps the generic map type at runtime, so each map value is read
     * through the registered deserializer.
     */
    private final TypeReference<Map<String, ParameterDeclaration>> PARAMETERS_REF = new TypeReference<Map<String, ParameterDeclaration>>(){};

	private ObjectMapper mapper = new ObjectMapper();
    
    public ParameterDeclarationReaderImpl() {
    	SimpleModule deserializer = new SimpleModule();
    	deserializer.addDeserializer(ParameterDeclaration.class, new ParameterDeserializer());
    	mapper.registerModule(deserializer);
    	SimpleModule serializer = new SimpleModule();
    	serializer.addSerializer(ParameterDeclaration.class, new ParameterSerializer());
    	mapper.registerModule(serializer);
    }

	@Override
	public Map<String, ParameterDeclaration> deserialize(byte[] parameters) {
		try {
			// Any failure, whether malformed JSON or an error from the deserializer, is wrapped in
			// InvalidComponentException with the cause kept.
			return mapper.readValue(parameters, PARAMETERS_REF);
		} catch (Exception e) {
			throw new InvalidComponentException("Invalid DataSource parameters declaration.", e);
		}
	}

	@Override
	public byte[] serializeAsBytes(Map<String, ParameterDeclaration> parameters) {
		try {
			return mapper.writeValueAsBytes(parameters);
		} catch (Exception e) {
			throw new InvalidComponentException("Invalid DataSource parameters declaration.", e);
		}
	}

}
