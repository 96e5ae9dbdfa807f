/*
 * Read-only record of one change to a custom key-value translation, built through a constructor
 * whose @ConstructorProperties names let bean-aware tools bind properties by name.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslationModificationType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "modificationType", "id", "key", "value" })))
public class CustomModifiedTranslationDto {

	private TranslationModificationType modificationType;
	private Long id;
	private String key;
	private String value;
}
