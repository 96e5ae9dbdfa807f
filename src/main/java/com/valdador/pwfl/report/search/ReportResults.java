/*
 * Pairs report column headers with a counted set of result rows. The no-args constructor starts
 * with an empty column list and empty rows, while builder-made instances hold only what the
 * builder is given.
 */
package com.valdador.pwfl.report.search;

import com.valdador.pwfl.search.CountedResult;

import java.util.ArrayList;
import java.util.List;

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
public class ReportResults {

	private List<String> columns = new ArrayList<>();
	private CountedResult<ReportResultRow> rows = new CountedResult<>();

}
