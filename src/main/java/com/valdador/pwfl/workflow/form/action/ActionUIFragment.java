package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.web.ui.UIFragment;

/**
 * The part of an activity's page on which something is shown: the form or the history.
 */
public enum ActionUIFragment {
	FORM(UIFragment.FORM), HISTORY(UIFragment.HISTORY);

	private final UIFragment uiFragment;

	ActionUIFragment(UIFragment uiFragment) {
		this.uiFragment = uiFragment;
	}

	/** The part of the user interface whose scripts hold the actions' script. */
	public UIFragment getUiFragment() {
		return uiFragment;
	}
}
