package com.valdador.pwfl.workflow.form.action;

/**
 * The part of an activity's page on which something is shown: the form or the history.
 */
public enum ActionUIFragment {
	FORM, HISTORY
}
