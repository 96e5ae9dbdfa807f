/*
 * Builds the export DTOs for every process type returned by the process service, one DTO per
 * process def id. Each source is read once up front: options, document templates, document class
 * links, notifications with their activity links and recipients, and replacements. The loop then
 * hands these full lists to per-part exporters, which filter them by process def id. Rights and
 * document views arrive from the caller already loaded. The finished list is sorted by the display
 * value of each DTO's metadata.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.google.common.collect.Lists;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.configuration.converters.workflow.process.ConfigurationDtoProcessNotificationActivityConverter;
import com.valdador.pwfl.configuration.converters.workflow.process.ConfigurationDtoProcessNotificationConverter;
import com.valdador.pwfl.configuration.converters.workflow.process.ConfigurationDtoProcessNotificationRecipientConverter;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivity;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessDocumentClassDao;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationExportProcess {
	
	@Autowired
	private ProcessService processService;
	
	@Autowired
	private DocumentTemplateService documentTemplateService;
	
	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private ConfigurationExportProcessNotifications exportNotifications;
	
	@Autowired
	private ConfigurationExportProcessDocumentTemplates exportTemplates;
	
	@Autowired
	private ConfigurationExportProcessDocumentViews exportViews;
	
	@Autowired
	private ConfigurationExportProcessSettings exportSettings;
	
	@Autowired
	private ConfigurationExportProcessReplacements exportReplacements;
	
	@Autowired
	private ProcessDocumentClassDao procDefDocClassDao;
	
	@Autowired
	private ReplacementService replacementService;
	
	/**
	 * allRights is the full list of rights and is filtered per process by level;
	 * docViewsAssignToProcesses is filtered per process by the views exporter.
	 */
	@Transactional
	public List<ConfigurationDtoProcess> exportConfiguration(List<Right> allRights,
			List<DocumentViewsTable> docViewsAssignToProcesses) {
		List<ConfigurationDtoProcess> processesDto = Lists.newArrayList();
		List<ProcessType> processes = processService.getAllProcessTypes(false);
		
		// Each list is read once here rather than once per process, and the loop filters them in
		// memory.
		List<ProcessData> allProcessesOptions = processDataService.getAll();
		List<DocumentTemplateTable> allProcessesTemplates = documentTemplateService.getAll();
		List<ProcessDocumentClass> allProcessesDocClasses = procDefDocClassDao.getAll();
		
		// Notifications, their activity links and their recipients are converted to DTOs once; the
		// notification exporter copies the notifications it edits, so one converted notification
		// can serve several processes.
		List<ConfigurationDtoProcessNotification> allProcessesNotifications = 
				ConfigurationDtoProcessNotificationConverter.convertToDto(exportNotifications.getAllNotificationDefs());
		
		List<ConfigurationDtoProcessNotificationActivity> allProcessesNotificationsProcAct =
				ConfigurationDtoProcessNotificationActivityConverter.convertToDto(exportNotifications.getAllProcessesNotificationActivities());
	
		List<ConfigurationDtoProcessNotificationRecipient> allProcessesNotificationsRecipients =
				ConfigurationDtoProcessNotificationRecipientConverter.convertToDto(exportNotifications.getAllProcessesNotificationsRecipients());
		
		List<Replacement> allProcessesReplacements = replacementService.getAll();
		
		for(ProcessType process: processes) {
			// Each part below is filtered by this same process def id.
			ConfigurationDtoProcess dto = new ConfigurationDtoProcess(process.getProcessDefId());

			dto.getNotifications().setList(
					exportNotifications.exportConfiguration(process.getProcessDefId(), allProcessesNotifications, allProcessesNotificationsProcAct, allProcessesNotificationsRecipients)
			);
			
			dto.getTemplates().setList(
					exportTemplates.exportConfiguration(process.getProcessDefId(), allProcessesTemplates)
			);
			
			dto.getDocumentViews().setList(
					exportViews.exportConfiguration(process.getProcessDefId(), docViewsAssignToProcesses)
			);
			
			dto.getSettings().setList(
					exportSettings.exportConfiguration(process.getProcessDefId(), allProcessesOptions)
			);
			
			// Document classes are exported by name only, not as full definitions.
			dto.getDocClasses().setList(
					getDocClassesForProcess(allProcessesDocClasses, process.getProcessDefId())
			);
			
			dto.getReplacements().setList(
					exportReplacements.exportConfiguration(process.getProcessDefId(), allProcessesReplacements)
			);
							
			dto.getRights().setList(
					getProcessRights(process.getProcessDefId(), allRights)
			);
			
			processesDto.add(dto);
		}		
		// Sorting by display value makes the output order independent of the order in which
		// processes were loaded.
		return processesDto.stream().sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
	}

	/**
	 * Collects the names of the document classes linked to the process by exact process def id; a
	 * process with no links gets an empty list.
	 */
	private List<String> getDocClassesForProcess(List<ProcessDocumentClass> allProcessesDocClasses, String processDefId) {
		return allProcessesDocClasses.stream()
			.filter(pdc -> pdc.getProcessDefId().equals(processDefId))
			.map(pdc -> pdc.getDocclass().getName())
			.collect(Collectors.toList());
	}

	/**
	 * The processName parameter receives the process def id; rights whose level refers to that
	 * process, as levelContainsProcess decides, are converted to right DTOs.
	 */
	private List<ConfigurationDtoRight> getProcessRights(String processName, List<Right> allRights) {
		List<Right> dcRights = allRights.stream()
				.filter(r -> ConfigurationDtoRight.levelContainsProcess(r.getLevel(), processName))
				.collect(Collectors.toList());
		return ConfigurationDtoRightConverter.convertToDto(dcRights);
	}	
}
