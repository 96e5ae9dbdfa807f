package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassProtection;

/**
 * A user's or group's protection of an imported document class; the importer sets the class id.
 */
public class ConfigurationDtoDocumentClassProtectionConverter {

	public static DocumentClassProtection convertToEntity(ConfigurationDtoDocumentClassProtection dto) {
		DocumentClassProtection protection = new DocumentClassProtection();
		protection.setPk(new DocumentClassProtectionPk(null, dto.isGroup(), dto.getResourceId()));
		return protection;
	}
}
