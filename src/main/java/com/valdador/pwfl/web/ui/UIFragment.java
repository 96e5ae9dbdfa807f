package com.valdador.pwfl.web.ui;

/**
 * A part of the user interface that scripts are injected into.
 */
public enum UIFragment {
	PWE, FORM, HISTORY
}
