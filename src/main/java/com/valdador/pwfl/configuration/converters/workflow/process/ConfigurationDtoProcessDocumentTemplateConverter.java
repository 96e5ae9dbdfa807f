/*
 * Exports a process's document templates as DTOs that hold only the template name, which also
 * serves as their label in the configuration tree. List order is kept.
 */
package com.valdador.pwfl.configuration.converters.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A process's document templates in their transfer form, by name.
 */
public class ConfigurationDtoProcessDocumentTemplateConverter {

	public static List<ConfigurationDtoProcessDocumentTemplate> convertToDto(List<DocumentTemplateTable> templates) {
		return templates.stream().map(t -> {
			ConfigurationDtoProcessDocumentTemplate dto = new ConfigurationDtoProcessDocumentTemplate();
			dto.getMetadata().setDisplayValue(t.getTemplateName());
			dto.setTemplateName(t.getTemplateName());
			return dto;
		}).collect(Collectors.toList());
	}
}
