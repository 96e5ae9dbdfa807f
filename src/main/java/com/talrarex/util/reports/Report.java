package com.talrarex.util.reports;

import java.util.List;

/**
 * A report that ReportExecutor runs: its SQL (sorted, and counting its rows), the names of its
 * columns and the name that it shows for each. Nothing of the first commit creates a report of
 * this kind (the reports of the menu run through ReportExecutorServiceImpl).
 */
public interface Report {

	enum ReportType {
		VIEW, SQL
	}

	ReportType getType();

	String query(int sortDirection, String sortProperty);

	String countQuery();

	List<String> names();

	String variableViewName(String name);
}
