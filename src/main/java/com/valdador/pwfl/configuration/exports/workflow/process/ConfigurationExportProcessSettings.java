/*
 * Turns the rows of the shared process-data list that belong to one process definition into
 * setting DTOs and returns them sorted by field name. No query is made here.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessSetting;
import com.valdador.pwfl.workflow.process.ProcessData;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Picks one process's settings (its icon, colour...) out of those loaded once for all processes.
 */
@Component
class ConfigurationExportProcessSettings {

	/**
	 * processDefId must not be null, because equals is called on it for each row.
	 */
	public List<ConfigurationDtoProcessSetting> exportConfiguration(String processDefId, List<ProcessData> allProcessesOptions) {
		return allProcessesOptions.stream()
				.filter(o -> processDefId.equals(o.getProcessTypeName()))
				.map(o -> {
					ConfigurationDtoProcessSetting dto = new ConfigurationDtoProcessSetting();
					// The field name is also used as the display value, which is the sort key
					// below.
					dto.getMetadata().setDisplayValue(o.getProcessFieldName());
					dto.setName(o.getProcessFieldName());
					dto.setValue(o.getProcessFieldValue());
					return dto;
				})
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
}
