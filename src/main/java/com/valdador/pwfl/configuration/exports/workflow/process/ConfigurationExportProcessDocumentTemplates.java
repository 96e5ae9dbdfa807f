/*
 * Selects the document templates whose process id equals the given process def id and converts
 * them to export DTOs; the caller passes the full template list, read once for all processes.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.configuration.converters.workflow.process.ConfigurationDtoProcessDocumentTemplateConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class ConfigurationExportProcessDocumentTemplates {
	
	public List<ConfigurationDtoProcessDocumentTemplate> exportConfiguration(String processDefId,
			List<DocumentTemplateTable> allProcessesTemplates) {
		
		// Matching is exact and case-sensitive, and templates of other processes are dropped.
		List<DocumentTemplateTable> processTemplates = allProcessesTemplates.stream()
				.filter(t -> t.getProcessId().equals(processDefId))
				.collect(Collectors.toList());
		
		return ConfigurationDtoProcessDocumentTemplateConverter.convertToDto(processTemplates);
	}
}
