package com.valdador.pwfl.report;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * A report as the services hand it on: its id, the view it is based on, its name, description,
 * owner, type ("jasper" or a view report) and the path of its definition.
 */
@Getter
@Builder
@AllArgsConstructor
public class ReportsTableWrapper {

	private final Long id;
	private final Long viewId;
	private final String name;
	private final String description;
	private final String userName;
	private final String reportType;
	private final String reportDefinitionPath;
}
