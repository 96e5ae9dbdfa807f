/*
 * Read-only record of one change to a system translation, identified by key and scope; here source
 * is a plain string, while the config element variants use an enum.
 */
package com.valdador.pwfl.translation.dto;

import com.valdador.pwfl.translation.TranslationModificationType;
import com.valdador.pwfl.translation.TranslatorScope;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "modificationType", "id", "key", "value", "source",
        "scope" })))
public class SystemModifiedTranslationDto {

	private TranslationModificationType modificationType;
	private Long id;
	private String key;
	private String value;
	private String source;
	private TranslatorScope scope;
}
