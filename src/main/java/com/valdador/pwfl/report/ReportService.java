package com.valdador.pwfl.report;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

/**
 * The reports of the system, their translations and variables.
 */
public interface ReportService {

	List<ReportsTableWrapper> getAll();

	/**
	 * Null when no report has the id.
	 */
	ReportsTableWrapper getReport(String id);

	String getReportTranslation(Long entityId, TranslatedFieldType fieldType);

	List<ReportVariableTableWrapper> getVariablesInReport(Long id);

	String getReportTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);

	List<ReportTranslationWrapper> getReportTranslationsForLocale(Locale locale);

	void deleteReportTranslationsForLocale(Locale locale);

	/** The id of the new translation. */
	Long addReportTranslation(Long reportId, ReportTranslationWrapper reportTranslation);

	void updateReportTranslation(Long id, String newValue);

	void deleteReportTranslation(Long id);

	boolean hasRightsToReport(String login, String reportId);

	void deleteReportSharesForShareResourceId(String resourceId, boolean isGroup);

	List<ReportsTableWrapper> getReportsBasedOnView(Long viewId);
}
