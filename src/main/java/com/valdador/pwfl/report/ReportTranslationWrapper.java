/*
 * Carries one report translation between the service and its callers, and Lombok generates the
 * accessors, the builder and both constructors.
 */
package com.valdador.pwfl.report;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One translation of a report's name or description.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportTranslationWrapper {

	private Long id;
	/**
	 * The language the translation is for, kept as a string.
	 */
	private String locale;
	private String value;
	/**
	 * Id of the report whose field is translated.
	 */
	private Long translatedReportId;
	private TranslatedFieldType translatedFieldType;
}
