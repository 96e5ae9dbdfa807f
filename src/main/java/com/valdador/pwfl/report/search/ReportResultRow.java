/*
 * Holds one report search result row as an ordered list of cell values, with Lombok-generated
 * accessors, builder and constructors.
 */
package com.valdador.pwfl.report.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@Builder
@AllArgsConstructor
public class ReportResultRow {

	private List<ReportResultValue> values;
	
}
