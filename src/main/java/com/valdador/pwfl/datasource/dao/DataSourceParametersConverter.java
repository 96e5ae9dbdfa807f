/*
 * A JPA converter that writes a declaration's parameter map as a JSON object string and reads it
 * back into an insertion-ordered map. Each value goes through ParameterSerializer and
 * ParameterDeserializer. Jackson errors become IllegalArgumentException.
 */
package com.valdador.pwfl.datasource.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeserializer;
import com.valdador.pwfl.workflow.component.declaration.ParameterSerializer;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stores a declaration's parameters as the JSON that the declaration parsers read.
 */
@Converter
public class DataSourceParametersConverter implements AttributeConverter<Map<String, ParameterDeclaration>, String> {

	/**
	 * One shared mapper, configured once here and afterwards only used, which Jackson allows
	 * across threads. The module routes every ParameterDeclaration value through the custom
	 * serializer and deserializer instead of Jackson's bean handling.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new SimpleModule()
			.addSerializer(ParameterDeclaration.class, new ParameterSerializer())
			.addDeserializer(ParameterDeclaration.class, new ParameterDeserializer()));

	@Override
	public String convertToDatabaseColumn(Map<String, ParameterDeclaration> parameters) {
		try {
			// A null map is stored as NULL. When read back, that NULL becomes an empty map, not
			// null.
			return parameters == null ? null : MAPPER.writeValueAsString(parameters);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public Map<String, ParameterDeclaration> convertToEntityAttribute(String json) {
		try {
			// The TypeReference keeps the generic type, so values are built as
			// ParameterDeclaration and the LinkedHashMap keeps the key order of the JSON.
			return json == null ? new LinkedHashMap<>() : MAPPER.readValue(json, new TypeReference<LinkedHashMap<String, ParameterDeclaration>>() {
			});
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
