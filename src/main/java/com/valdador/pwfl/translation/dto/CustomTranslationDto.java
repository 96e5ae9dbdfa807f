/*
 * Read-only key-value translation for one locale, with getters and an all-arguments constructor
 * carrying named properties.
 */
package com.valdador.pwfl.translation.dto;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "id", "key", "value", "locale" })))
@Getter
public class CustomTranslationDto {
	private Long id;
	private String key;
	private String value;
	private String locale;

}
