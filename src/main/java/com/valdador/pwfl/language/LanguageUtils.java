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

	/**
	 * The process's name in the user's language: its definition's name as the package translations
	 * give it, else the name given.
	 */
	public static String getProcessName(String name, String processDefId) {
		String key = com.talrarex.parser.wrapper.XpdlKey.forPackage(com.talrarex.util.XpdlPackageManager.getInstance()
				.getPackageIdByProcessDefinitionId(processDefId)).forProcess(processDefId).getKey();
		return new com.talrarex.i18n.I18Nxpdl(org.springframework.context.i18n.LocaleContextHolder.getLocale()).getStringWithDefault(key, name);
	}
}
