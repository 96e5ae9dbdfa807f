/*
 * Exports document class indexes with their id, name, type name and value patterns, and imports
 * them back as new entities without id or patterns. Types travel as IndexType constant names, so
 * the importing system must have the same constants as the exporting one.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converts the indexes of a document class, with their value patterns, to transfer DTOs.
 */
public class ConfigurationDtoDocumentClassIndexConverter {

	public static List<ConfigurationDtoDocumentClassIndex> convertToDto(Collection<DocumentClassIndex> indexes) {
		return indexes.stream().map(ConfigurationDtoDocumentClassIndexConverter::convertToDto).collect(Collectors.toList());
	}

	public static ConfigurationDtoDocumentClassIndex convertToDto(DocumentClassIndex index) {
		ConfigurationDtoDocumentClassIndex dto = new ConfigurationDtoDocumentClassIndex();
		dto.setId(index.getId());
		dto.setName(index.getName());
		// The type travels as its enum constant name, and a missing type stays null.
		dto.setType(index.getType() == null ? null : index.getType().name());
		dto.getMetadata().setDisplayValue(index.getName());
		// Each pattern becomes its own DTO, labelled with the pattern text, so each pattern has
		// its own metadata and selection flag.
		dto.getPatterns().setList(index.getPatterns().stream().map(p -> {
			ConfigurationDtoDocumentClassIndexPattern pattern = new ConfigurationDtoDocumentClassIndexPattern();
			pattern.setPattern(p.getPattern());
			pattern.getMetadata().setDisplayValue(p.getPattern());
			return pattern;
		}).collect(Collectors.toList()));
		return dto;
	}

	/**
	 * The index without its id and patterns: the importer adds the patterns and stores it under the class.
	 */
	public static DocumentClassIndex convertToEntity(ConfigurationDtoDocumentClassIndex dto) {
		DocumentClassIndex index = new DocumentClassIndex();
		index.setName(dto.getName());
		// IndexType.valueOf throws IllegalArgumentException for a name that matches no constant.
		index.setType(dto.getType() == null ? null : IndexType.valueOf(dto.getType()));
		return index;
	}
}
