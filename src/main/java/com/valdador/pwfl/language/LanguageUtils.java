package com.valdador.pwfl.language;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.MessageHelper;

import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The names of the engine's states and of processes in the user's language.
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
	 * The process's name in the user's language: its package's translation of the definition's name,
	 * else the name that the engine gives it.
	 */
	public static String getProcessName(String name, String processDefId) {
		Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		return pack == null ? name : new I18Nxpdl(LocaleContextHolder.getLocale())
				.getStringWithDefault(XpdlKey.forPackage(pack.getId()).forProcess(processDefId).getKey(), name);
	}
}
