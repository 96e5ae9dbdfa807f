package com.talrarex.util.reports;

import com.talrarex.util.ReportResult;

import java.util.List;

/**
 * A page of a report's rows (ReportExecutor) and the number of rows of the whole report.
 */
public class ReportResults {

	private final List<ReportResult> results;
	private final int total;

	public ReportResults(List<ReportResult> results, int total) {
		this.results = results;
		this.total = total;
	}

	public List<ReportResult> getResults() {
		return results;
	}

	public int getTotal() {
		return total;
	}
}
