package com.valdador.pwfl.report;

import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * The stored reports.
 */
public interface ReportDao extends EditableDao<ReportsTable, Long> {

	/** The reports built on the view. */
	List<ReportsTable> getReportsByViewId(Long viewId);
}
