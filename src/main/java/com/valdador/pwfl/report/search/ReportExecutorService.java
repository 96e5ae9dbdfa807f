package com.valdador.pwfl.report.search;

/**
 * Runs a view report: its columns and rows.
 */
public interface ReportExecutorService {

	ReportResults executeReport(Long reportId);
}
