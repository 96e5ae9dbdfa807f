/*
 * Read-only view of one translated field of a config element, carrying its locale and the
 * translated entity's id and name; every field is set at construction and exposed through getters.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "value", "locale", "source", "translatedEntityId", "translatedEntityName", "translatedFieldType"})))
public class ConfigElementTranslationDto {
	private Long id;
	private String value;
	private String locale;
	private TranslatedConfigElementType source;
	private Long translatedEntityId;
	private String translatedEntityName;
	private TranslatedFieldType translatedFieldType;

	// Leaves the id null and passes the remaining arguments, in the same order, to the generated
	// seven-argument constructor.
	public ConfigElementTranslationDto(String value, String locale, TranslatedConfigElementType source,
	        Long translatedEntityId, String translatedEntityName, TranslatedFieldType translatedFieldType) {
		this(null, value, locale, source, translatedEntityId, translatedEntityName, translatedFieldType);
	}
}
