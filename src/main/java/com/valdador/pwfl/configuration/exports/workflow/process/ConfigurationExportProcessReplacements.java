package com.valdador.pwfl.configuration.exports.workflow.process;

import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessReplacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Picks one process's variable replacements out of those loaded once for all processes: each
 * variable by its id, with the user's detail that replaces it.
 */
@Component
class ConfigurationExportProcessReplacements {

	public List<ConfigurationDtoProcessReplacement> exportConfiguration(String processDefId, List<Replacement> allProcessesReplacements) {
		return allProcessesReplacements.stream()
				.filter(r -> processDefId.equals(r.getProcessDefId()))
				.map(r -> {
					ConfigurationDtoProcessReplacement dto = new ConfigurationDtoProcessReplacement();
					dto.getMetadata().setDisplayValue(r.getVariableId());
					dto.setName(r.getVariableId());
					dto.setType(r.getType() == null ? null : r.getType().name());
					return dto;
				})
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
}
