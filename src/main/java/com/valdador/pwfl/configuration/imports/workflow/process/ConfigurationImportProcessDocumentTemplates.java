/*
 * Creates template rows for one process DTO from its selected elements only. A name that the
 * preloaded templates of all processes already hold for this process definition id is skipped.
 * Each created template is recorded in the audit.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds the document templates, by name, that the process does not have yet.
 */
@Component
public class ConfigurationImportProcessDocumentTemplates {

	@Autowired
	private DocumentTemplateService documentTemplateService;

	@Transactional
	public void importConfiguration(ConfigurationDtoProcess processDto, List<DocumentTemplateTable> allProcessesTemplatesInBase,
			ConfigurationTransferAudit importAudit) {
		if (processDto.getTemplates() == null || !processDto.getTemplates().getMetadata().isSelected()) {
			return;
		}
		for (ConfigurationDtoProcessDocumentTemplate templateDto : processDto.getTemplates().getOnlySelectedElements()) {
			// The preloaded list is not updated after each add, so a name repeated among the
			// selected DTOs is added twice.
			if (allProcessesTemplatesInBase.stream().anyMatch(t -> processDto.getProcessDefId().equals(t.getProcessId())
					&& templateDto.getTemplateName().equals(t.getTemplateName()))) {
				continue;
			}
			DocumentTemplateTable template = new DocumentTemplateTable();
			// Only the template name and the process id are set on the new row. No other field
			// comes from the DTO.
			template.setTemplateName(templateDto.getTemplateName());
			template.setProcessId(processDto.getProcessDefId());
			documentTemplateService.addDocumentTemplate(template);
			// The audit entry has the form "processDefId: templateName", so templates with the
			// same name in two processes give distinct entries.
			importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_TEMPLATES, processDto.getProcessDefId() + ": " + templateDto.getTemplateName());
		}
	}
}
