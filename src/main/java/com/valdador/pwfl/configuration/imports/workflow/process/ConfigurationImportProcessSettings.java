/*
 * Writes each selected setting of one process DTO through the process data service under the
 * process definition id, and records every write in the audit. Nothing is compared with stored
 * values here.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessSetting;
import com.valdador.pwfl.workflow.process.ProcessDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the process's settings (its icon, colour...), each replacing the stored value of the same name.
 */
@Component
public class ConfigurationImportProcessSettings {

	@Autowired
	private ProcessDataService processDataService;

	@Transactional
	public void importConfiguration(ConfigurationDtoProcess processDto, ConfigurationTransferAudit importAudit) {
		if (processDto.getSettings() == null || !processDto.getSettings().getMetadata().isSelected()) {
			return;
		}
		for (ConfigurationDtoProcessSetting setting : processDto.getSettings().getOnlySelectedElements()) {
			// The second argument is passed as null, and the name and value come straight from the
			// DTO. No existence check precedes the save, so every selected setting is audited,
			// even an unchanged one.
			processDataService.saveProcessData(processDto.getProcessDefId(), null, setting.getName(), setting.getValue());
			importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_SETTINGS, processDto.getProcessDefId() + ": " + setting.getName());
		}
	}
}
