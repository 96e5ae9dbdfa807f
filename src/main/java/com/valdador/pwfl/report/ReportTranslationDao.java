/*
 * Declares two translation queries on top of basic editing: a fetch by locale with optional eager
 * joins, and a check for an existing translation of a report field in a locale.
 */
package com.valdador.pwfl.report;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.ReportTranslation;

import java.util.List;
import java.util.Locale;

/**
 * The stored translations of the reports.
 */
public interface ReportTranslationDao extends EditableDao<ReportTranslation, Long> {

	/**
	 * Each join names an association that is loaded in the same query.
	 */
	List<ReportTranslation> findByLocale(Locale locale, String... joins);

	boolean translationExists(ReportTranslation reportTranslation);
}
