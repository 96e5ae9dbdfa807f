/*
 * Copies document class actions between the entity and its transfer DTO in both directions, field
 * by field: the name and the two values. On export the DTO is also labelled with the action name.
 * On import a fresh entity is built from the three fields alone.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the actions of a document class to transfer DTOs.
 */
public class ConfigurationDtoDocumentClassActionConverter {

	public static List<ConfigurationDtoDocumentClassAction> convertToDto(Collection<DocumentClassAction> actions) {
		return actions.stream().map(ConfigurationDtoDocumentClassActionConverter::convertToDto).collect(Collectors.toList());
	}

	public static ConfigurationDtoDocumentClassAction convertToDto(DocumentClassAction action) {
		ConfigurationDtoDocumentClassAction dto = new ConfigurationDtoDocumentClassAction();
		dto.setName(action.getName());
		dto.setValue(action.getValue());
		dto.setValue2(action.getValue2());
		// The action's label in the configuration tree is its name.
		dto.getMetadata().setDisplayValue(action.getName());
		return dto;
	}

	public static DocumentClassAction convertToEntity(ConfigurationDtoDocumentClassAction dto) {
		DocumentClassAction action = new DocumentClassAction();
		action.setName(dto.getName());
		action.setValue(dto.getValue());
		action.setValue2(dto.getValue2());
		return action;
	}
}
