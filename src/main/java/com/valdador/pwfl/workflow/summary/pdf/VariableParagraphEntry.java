package com.valdador.pwfl.workflow.summary.pdf;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A line of a process summary's variable list: the variable's shown name and its value.
 */
@AllArgsConstructor
@Getter
class VariableParagraphEntry {
	private String name;
	private String value;
}
