/*
 * Parses a declaration text with its own ObjectMapper. The mapper's module reads each
 * DataChooserDeclaration object whole as a tree and hands it to a new DataChooserParser built on
 * the current JSON parser.
 */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.io.IOException;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Reads the data chooser declaration that a variable's DATA_CHOOSER_DEFINITION attribute holds.
 */
@Component
public class DataChooserReader {

	private final ObjectMapper objectMapper = new ObjectMapper();

	public DataChooserReader() {
		SimpleModule module = new SimpleModule();
		module.addDeserializer(DataChooserDeclaration.class, new JsonDeserializer<DataChooserDeclaration>() {
			@Override
			public DataChooserDeclaration deserialize(JsonParser jsonParser, DeserializationContext context) throws IOException {
				// A fresh DataChooserParser is made for each declaration read, so nothing carries
				// over between reads.
				return new DataChooserParser(jsonParser).deserialize(jsonParser.getCodec().<JsonNode>readTree(jsonParser));
			}
		});
		objectMapper.registerModule(module);
	}

	/**
	 * The declaration, or null when the text is blank or in the legacy form (no id).
	 */
	public DataChooserDeclaration readDataChooser(String definition) {
		// Null, empty and whitespace-only texts all count as blank here.
		if (!StringUtils.hasText(definition)) {
			return null;
		}
		try {
			return objectMapper.readValue(definition, DataChooserDeclaration.class);
		} catch (IOException e) {
			// Jackson's parse and mapping errors are IOExceptions, so malformed JSON surfaces as
			// InvalidComponentException carrying the full text.
			throw new InvalidComponentException("Invalid data chooser declaration: " + definition, e);
		}
	}
}
