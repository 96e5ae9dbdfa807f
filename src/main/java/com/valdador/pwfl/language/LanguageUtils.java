package com.valdador.pwfl.language;

import com.valdador.pwfl.i18n.MessageHelper;

/**
 * The names of the engine's states in the user's language.
 */
public class LanguageUtils {

	/**
	 * The name of the process's (bProcess) or activity's state given as the engine's state
	 * (e.g. open.running), as Tools.ChangeStateName gives it for the state's number.
	 */
	public static String changeStateName(String sState, boolean bProcess) {
		return MessageHelper.getMessage(sState);
	}
}
