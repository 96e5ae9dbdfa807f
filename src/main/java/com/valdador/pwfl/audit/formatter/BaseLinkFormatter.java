/*
 * Formats the audit parameters of a link. The id is copied, and the name and description are
 * localized through the inherited translateCustomName with an I18NCustom built from the Spring
 * context locale. Output keys follow AuditParamsNames, and any exception is logged and yields an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class BaseLinkFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(BaseLinkFormatter.class);

	private final String linkIdKey = "linkId";
	private final String linkNameKey = "linkName";
	private final String linkDescrKey = "linkDescr";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String linkId = params.get(linkIdKey);
			String linkName = params.get(linkNameKey);
			String linkDescr = params.get(linkDescrKey);
			// The locale is taken from LocaleContextHolder, which Spring binds to the current
			// thread, rather than from the request.
			Locale locale = LocaleContextHolder.getLocale();
			I18NCustom i18Ncustom = new I18NCustom(locale);

			// Insertion order fixes the output order: id, then name, then description.
			LinkedHashMap<String, String> changedParams = new LinkedHashMap<String, String>();
			changedParams.put(AuditParamsNames.LINK_ID.toString(), linkId);
			changedParams.put(AuditParamsNames.LINK_NAME.toString(), translateCustomName(linkName, i18Ncustom));
			changedParams.put(AuditParamsNames.LINKDESCR.toString(), translateCustomName(linkDescr, i18Ncustom));
			return changedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
