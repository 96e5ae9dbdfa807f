/*
 * Saves the variable replacements of one process DTO through the replacement service. A selected
 * element is skipped when this process definition already has one with the same variable id and
 * user-info type. Each saved replacement is audited as "processDefId: variableName".
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessReplacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Adds the process's variable replacements (a variable with the user's detail that replaces it)
 * that it does not have yet.
 */
@Component
public class ConfigurationImportProcessReplacements {

	@Autowired
	private ReplacementService replacementService;

	@Transactional
	public void importConfiguration(ConfigurationDtoProcess processDto, List<Replacement> allProcessesReplacementsInBase,
			ConfigurationTransferAudit importAudit) {
		if (processDto.getReplacements() == null || !processDto.getReplacements().getMetadata().isSelected()) {
			return;
		}
		for (ConfigurationDtoProcessReplacement replacementDto : processDto.getReplacements().getOnlySelectedElements()) {
			// The DTO type string must exactly equal a UserInfoType constant name. Otherwise
			// valueOf throws IllegalArgumentException, which rolls back this transactional call. A
			// null type stays null.
			UserInfoType type = replacementDto.getType() == null ? null : UserInfoType.valueOf(replacementDto.getType());
			// Objects.equals lets a null type match a stored null type. The same variable with two
			// different types therefore counts as two replacements.
			if (allProcessesReplacementsInBase.stream().anyMatch(r -> processDto.getProcessDefId().equals(r.getProcessDefId())
					&& replacementDto.getName().equals(r.getVariableId()) && Objects.equals(type, r.getType()))) {
				continue;
			}
			Replacement replacement = new Replacement();
			replacement.setProcessDefId(processDto.getProcessDefId());
			replacement.setVariableId(replacementDto.getName());
			replacement.setType(type);
			replacementService.save(replacement);
			// The audit entry records the name but not the type, so two types of one variable give
			// entries that read alike.
			importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_REPLACEMENTS, processDto.getProcessDefId() + ": " + replacementDto.getName());
		}
	}
}
