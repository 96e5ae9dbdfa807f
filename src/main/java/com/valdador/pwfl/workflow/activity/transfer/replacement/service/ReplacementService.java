/*
 * Service contract for replacement definitions: the inherited editing operations, plus lookup by
 * process, variable and type, lookup of all definitions of one process, and conversion to a
 * display DTO.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.service;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;

import java.util.List;

/**
 * Interfejs udostępniający metody dla {@link ReplacementServiceImpl}
 *
 */
public interface ReplacementService extends EditableService<Replacement, Long> {
	Replacement getReplacement(String processDefId, String variableId, UserInfoType userInfoType);

	ReplacementDto toDto(Replacement replacement);

	List<Replacement> findByProcessDefId(String processDefId);
}
