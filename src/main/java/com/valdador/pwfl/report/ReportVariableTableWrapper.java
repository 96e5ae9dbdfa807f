package com.valdador.pwfl.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * A variable of a report: its name, the sort type that says how it is filled, its view column,
 * order and aggregates.
 */
@Getter
@Builder
@AllArgsConstructor
public class ReportVariableTableWrapper {

	private final Long id;
	private final String reportid;
	private final String name;
	private final String viewname;
	private final String sortType;
	private final String position;
	private final String active;
	private final String grouped;
	private final String sum;
	private final String avg;
	private final String min;
	private final String max;
	private final String count;
}
