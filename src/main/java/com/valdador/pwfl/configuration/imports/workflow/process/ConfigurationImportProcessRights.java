package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Grants the users' and groups' rights to the process; their levels name the process by its
 * definition id, which is the same in both systems.
 */
@Component
public class ConfigurationImportProcessRights {

	@Autowired
	private ConfigurationImportSystemRights importRights;

	@Transactional
	public void importConfiguration(ConfigurationDtoProcess processDto, ConfigurationTransferAudit importAudit) {
		if (processDto.getRights() == null || !processDto.getRights().getMetadata().isSelected()) {
			return;
		}
		for (ConfigurationDtoRight right : processDto.getRights().getList()) {
			importRights.importRight(right);
			importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_RIGHTS, right.getLevel() + ": " + right.getResourceId());
		}
	}
}
