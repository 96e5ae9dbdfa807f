package com.valdador.pwfl.workflow.assignment;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * How an activity reached another user: moved to them, given to a substitute, or handed on when
 * its user was deactivated.
 */
public enum TransferType {

	MOVE, SUBSTITUTION, DEACTIVATION;

	/** The short name shown beside the user, in the current locale. */
	public String getTanslatedShortName() {
		return MessageHelper.getMessage("TransferType." + name() + ".short");
	}
}
