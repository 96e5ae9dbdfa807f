package com.valdador.pwfl.workflow.summary.pdf.xpdl;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A table of a process summary: a variable set of the process, one column for each of its array
 * variables. Its id is the id of its first column's variable, its name the translated names of
 * its columns.
 */
@AllArgsConstructor
@Getter
public class ProcessSummaryPdfTable {
	private String id;
	private String name;
	private List<String> columns;
}
