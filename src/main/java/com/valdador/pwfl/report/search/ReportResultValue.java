/*
 * Wraps the text of one cell in a report result row, with Lombok accessors, builder and
 * constructors.
 */
package com.valdador.pwfl.report.search;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReportResultValue {

	private String value;
	
}
