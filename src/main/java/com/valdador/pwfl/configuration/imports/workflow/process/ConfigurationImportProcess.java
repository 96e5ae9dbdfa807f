/*
 * Imports per-process configuration, but only for processes that already exist in the database.
 * Notification definitions, notification activities and recipients, document templates,
 * replacements and process-bound document views are loaded once before the loop, and the same
 * lists are passed to the sub-importers for every process. Each selected process whose definition
 * id matches a known process type goes through the notification, template, settings, document
 * view, replacement, document class and rights importers in that order. Every one of these
 * importers except the document class one writes to the same audit. Processes that are not
 * selected or not found produce no audit entry.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.exports.workflow.process.ConfigurationExportProcessNotifications;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcess {

	@Autowired
	private ProcessService processService;
	
	@Autowired
    private ConfigurationImportProcessNotifications importProcessNotifications;
	
	@Autowired
    private ConfigurationImportProcessDocumentTemplates importProcessTemplates;
	
	@Autowired
    private ConfigurationImportProcessSettings importProcessSettings;
	
	@Autowired
    private ConfigurationImportProcessDocumentViews importProcessDocumentViews;
	
	@Autowired
    private ConfigurationImportProcessReplacements importReplacements;
	
	@Autowired
    private ConfigurationImportProcessDocumentClasses importDocClasses;
	
	@Autowired
    private ConfigurationImportProcessRights importRights;
	
	@Autowired
    private ConfigurationExportProcessNotifications exportNotifications;
	
	@Autowired
	private DocumentTemplateService documentTemplateService;
	
	@Autowired
	private ReplacementService replacementService;
	
	
	@Transactional
	public void importConfiguration(List<ConfigurationDtoProcess> processesDto, List<DocumentClass> importedDocClasses, ConfigurationTransferAudit importAudit) {
		if (CollectionUtils.isNotEmpty(processesDto)) {
			final List<NotificationDefTable> allProcessesNotificationsInBase = exportNotifications.getAllNotificationDefs();
			final List<NotificationProcActTable> allProcessesNotificationsProcActInBase = exportNotifications.getAllProcessesNotificationActivities();
			final List<NotificationRecipientTable> allProcessesNotificationsRecipientsInBase =exportNotifications.getAllProcessesNotificationsRecipients();
			final List<DocumentTemplateTable> allProcessesTemplatesInBase = documentTemplateService.getAll(new String[0]);
			final List<Replacement> allProcessesReplacementsInBase = replacementService.getAll(new String[0]);
			// Only document views tied to a process definition are kept, so the per-process filter
			// in the document view importer never meets a null or blank definition id.
			final List<DocumentViewsTable> allProcessesViewInBase = DocumentViewsMethods.getAllDocumentViews()
																		.stream()
																		.filter(dv -> StringUtils.isNotBlank(dv.getProc_def_id()))
																		.collect(Collectors.toList());
			final List<ProcessType> processTypes = processService.getAllProcessTypes(false);
			for (ConfigurationDtoProcess processDto: processesDto) {
				// Process definitions are matched by exact id; an id absent from the database
				// means the whole process entry, including its notifications and rights, is
				// ignored.
				if (processDto.getMetadata().isSelected() && processTypes.stream().anyMatch(p -> p.getProcessDefId().equals(processDto.getProcessDefId()))) { // only selected and existing in database
					importProcessNotifications.importConfiguration(processDto, allProcessesNotificationsInBase, allProcessesNotificationsProcActInBase, allProcessesNotificationsRecipientsInBase, importAudit);
					importProcessTemplates.importConfiguration(processDto, allProcessesTemplatesInBase, importAudit);
					importProcessSettings.importConfiguration(processDto, importAudit);
					// The document view importer resolves document class names to ids through
					// importedDocClasses, the same list handed to the document class importer two
					// steps later.
					importProcessDocumentViews.importConfiguration(processDto, allProcessesViewInBase, importedDocClasses, importAudit);
					importReplacements.importConfiguration(processDto, allProcessesReplacementsInBase, importAudit);
					importDocClasses.importConfiguration(processDto, importedDocClasses);
					importRights.importConfiguration(processDto, importAudit);
				}
			}
		}
	}
}
