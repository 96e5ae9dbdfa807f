/*
 * Carries a replacement definition to and from the user interface, built from the Replacement
 * entity.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A replacement definition as it is shown and edited: the type is the constant's name.
 */
@Getter
@Setter
@NoArgsConstructor
public class ReplacementDto {

	private Long id;
	private String processDefId;
	private String processName;
	private String variableId;
	private String variableName;
	private String type;

	/**
	 * Copies the id, the process definition id, the variable id and the type's constant name;
	 * processName and variableName are left null here.
	 */
	public static ReplacementDto from(Replacement replacement) {
		ReplacementDto dto = new ReplacementDto();
		dto.setId(replacement.getId());
		dto.setProcessDefId(replacement.getProcessDefId());
		dto.setVariableId(replacement.getVariableId());
		dto.setType(replacement.getType().name());
		return dto;
	}
}
