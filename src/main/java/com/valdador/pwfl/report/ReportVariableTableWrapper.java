package com.valdador.pwfl.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * A variable of a report: its name and the sort type that says how it is filled.
 */
@Getter
@Builder
@AllArgsConstructor
public class ReportVariableTableWrapper {

	private final String name;
	private final String sortType;
}
