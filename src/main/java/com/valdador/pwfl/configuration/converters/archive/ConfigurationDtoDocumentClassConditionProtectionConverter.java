/*
 * Builds a new document protection entity from its transfer DTO. It copies the user id, the group
 * flag, the condition and the condition type; the document class is not set here, so the caller
 * has to set it.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;

/**
 * A conditional protection of an imported document class; the importer sets the class.
 */
public class ConfigurationDtoDocumentClassConditionProtectionConverter {

	public static DocumentProtection convertToEntity(ConfigurationDtoDocumentClassConditionProtection dto) {
		DocumentProtection protection = new DocumentProtection();
		protection.setUserId(dto.getUserId());
		protection.setGroup(dto.isGroup());
		protection.setCondition(dto.getCondition());
		protection.setConditionType(dto.getConditionType());
		return protection;
	}
}
