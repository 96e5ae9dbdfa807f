/*
 * Read-only system translation of one key for one locale and scope, with getters and a named
 * all-arguments constructor.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslatorScope;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "id", "key", "value", "locale", "scope", "source" })))
public class SystemTranslationDto {
	private Long id;
	private String key;
	private String value;
	private String locale;
	private TranslatorScope scope;
	private String source;

	// Leaves the id null; the other arguments keep the full constructor's order, with scope before
	// source.
	public SystemTranslationDto(String key, String value, String locale, TranslatorScope scope, String source) {
		this(null, key, value, locale, scope, source);
	}
}
