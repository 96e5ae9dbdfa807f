package com.valdador.pwfl.report;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;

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
}
