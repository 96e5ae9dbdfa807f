/*
 * Label and value pair describing one translation type, built directly, through the Lombok
 * builder, or from the enum.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.configuration.dto.translations.TranslationType;
import com.valdador.pwfl.i18n.MessageHelper;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "label", "value" })))
@Builder
public class TranslationTypeDto {

	private String label;
	private String value;

	// The label is the message resolved for the type's translation key, and the value is the enum
	// constant's name, so a constant FOO yields the value "FOO".
	public static TranslationTypeDto from(TranslationType translationType) {
		return TranslationTypeDto.builder()
		        .label(MessageHelper.getMessage(translationType.getTranslationKey()))
		        .value(translationType.name()).build();
	}
}
