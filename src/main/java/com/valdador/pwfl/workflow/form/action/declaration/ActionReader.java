/*
 * Spring component that reads form action declarations from extended attributes given as
 * name/value pairs. It parses the JSON of every "ACTIONS" entry through an ObjectMapper that uses
 * ActionDeserializer for each element.
 */
package com.valdador.pwfl.workflow.form.action.declaration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.valdador.pwfl.component.exception.InvalidComponentException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ActionReader {
	
	private static final String EXTENDED_ATTRIBUTE_NAME = "ACTIONS";
	
	private static final TypeReference<List<ActionDeclaration>> REF = new TypeReference<List<ActionDeclaration>>(){};
	
	private final ObjectMapper objectMapper;
    
    public ActionReader() {
    	this.objectMapper = new ObjectMapper();
    	SimpleModule module = new SimpleModule();
    	module.addDeserializer(ActionDeclaration.class, new ActionDeserializer());
    	objectMapper.registerModule(module);
	}
	
	/**
	 * Each row is read as [name, value]; rows with other names are skipped and the lists from all
	 * ACTIONS rows are joined in row order, so two rows holding one and two actions give three.
	 */
	public List<ActionDeclaration> readFromExtendedAttributes(String[][] extendedAttrs) throws InvalidComponentException {
		return Stream.of(extendedAttrs)
				.filter(attr -> EXTENDED_ATTRIBUTE_NAME.equals(attr[0]))
				.flatMap(attr -> parseAction(attr[1]).stream())
				.collect(Collectors.toList());
	}

	private List<ActionDeclaration> parseAction(String actionsJson) {
		// A null, empty or whitespace-only value yields no actions instead of a parse error.
		if(!StringUtils.hasText(actionsJson)) {
			return Collections.emptyList();
		}
		
		try{
			return objectMapper.readValue(actionsJson, REF);
		} catch (IOException e) {
			throw new InvalidComponentException("Invalid form action declaration: " + actionsJson, e);
		}	
	}
}
