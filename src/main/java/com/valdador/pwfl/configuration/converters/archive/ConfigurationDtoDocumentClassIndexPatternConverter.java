/*
 * Turns the exported patterns of one index into new IndexPattern entities, one for each DTO in the
 * same order, each pointing back to the index passed in.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexPattern;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The value patterns of an imported index, each bound to that index.
 */
public class ConfigurationDtoDocumentClassIndexPatternConverter {

	public static List<IndexPattern> convertToEntity(List<ConfigurationDtoDocumentClassIndexPattern> patternsDto, DocumentClassIndex index) {
		return patternsDto.stream().map(dto -> {
			IndexPattern pattern = new IndexPattern();
			pattern.setPattern(dto.getPattern());
			// Only this back reference is set. The index's own pattern collection is not changed
			// here.
			pattern.setIndex(index);
			return pattern;
		}).collect(Collectors.toList());
	}
}
