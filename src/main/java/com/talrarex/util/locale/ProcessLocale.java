/*
 * Writes one row per supported language into pm_process_translation for a process instance, and
 * deletes all rows of an instance. The name stored for each language is the definition's
 * translation from that language's package files, or the raw process name where there is none.
 */
package com.talrarex.util.locale;

import com.talrarex.database.hibernate.query.NamedParametersQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.xpdl.TranslationUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

/**
 * The names of a process instance in each supported language (pm_process_translation): its
 * definition's name as the language's package translations give it, else the process's own name.
 */
public class ProcessLocale {

	public static void createProcessLocaleWithSubFlow(SharkTransaction st, String processId, String rawName,
			String processDefId) {
		// The key depends only on the definition and its package, so it is built once and reused
		// for every language.
		String key = XpdlKey.forPackage(XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId))
				.forProcess(processDefId).getKey();
		for (Locale locale : TranslationUtils.getSupportedTranslationsFiles().keySet()) {
			Map<String, Object> parameters = new HashMap<>();
			parameters.put("processid", processId);
			// Only the language code is stored, so pl_PL is stored as "pl".
			parameters.put("language", locale.getLanguage());
			// rawName is used when the language has no entry for the key.
			parameters.put("name", new I18Nxpdl(locale).getStringWithDefault(key, rawName));
			new NamedParametersQuery("INSERT INTO pm_process_translation (processid, language, name) VALUES (:processid, :language, :name)",
					parameters, null).executeUpdate();
		}
	}

	public static void deleteProcessLocale(String processId) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("processid", processId);
		// Removes the rows of every language at once.
		new NamedParametersQuery("DELETE FROM pm_process_translation WHERE processid = :processid", parameters, null)
				.executeUpdate();
	}
}
