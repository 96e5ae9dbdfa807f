package com.valdador.pwfl.report;

import com.talrarex.database.ReportsProtectionTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * The shares of the reports with users and groups.
 */
public interface ReportProtectionDao extends EditableDao<ReportsProtectionTable, Long> {

	/** The shares with the user (isGroup false) or with the group (isGroup true). */
	List<ReportsProtectionTable> getReportSharesForResource(String resourceId, boolean isGroup);
}
