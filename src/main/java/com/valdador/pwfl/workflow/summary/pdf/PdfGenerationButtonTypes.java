package com.valdador.pwfl.workflow.summary.pdf;

/**
 * The items of an activity's form template that are buttons, which a process summary leaves out:
 * an action's button and a variable set's button (a DtButtonDefinition).
 */
public enum PdfGenerationButtonTypes {
	BUTTON, DT_BUTTON
}
