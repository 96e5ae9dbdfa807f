package com.valdador.pwfl.datasource.declaration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Reads data source declarations from the JSON that the web's form and the export give: one
 * declaration, or an array of them. JSON that cannot be read is an invalid component.
 */
@Component
public class DataSourceReader {

	private final ObjectMapper objectMapper = new ObjectMapper();

	public DataSourceDeclaration readDataSource(String json) {
		return new DataSourceParser().deserialize(readTree(json));
	}

	public List<DataSourceDeclaration> readDataSources(String json) {
		List<DataSourceDeclaration> declarations = new ArrayList<>();
		for (JsonNode node : readTree(json)) {
			declarations.add(new DataSourceParser().deserialize(node));
		}
		return declarations;
	}

	private JsonNode readTree(String json) {
		try {
			return objectMapper.readTree(json);
		} catch (Exception e) {
			throw new InvalidComponentException("Invalid data source declaration", e);
		}
	}
}
