/*
 * Immutable record of one change to a config element translation, exposed through getters only;
 * @ConstructorProperties lets bean-aware tools bind the six named properties to constructor
 * arguments in the listed order.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.TranslationModificationType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "modificationType", "id", "value", "source",
        "translatedEntityId", "translatedFieldType" })))
public class ConfigElementModifiedTranslationDto {

	private TranslationModificationType modificationType;
	private Long id;
	private String value;
	private TranslatedConfigElementType source;
	private Long translatedEntityId;
	private TranslatedFieldType translatedFieldType;
}
