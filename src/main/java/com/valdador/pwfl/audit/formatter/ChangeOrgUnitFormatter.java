/*
 * Formats the audit parameters of an organizational unit change. The id and symbol are copied, and
 * the unit name is localized through translateCustomName. The higher unit and director values are
 * passed to buildSymbolAndNameChange. An I18NCustom bound to the current request is used
 * throughout. Exceptions are logged and the result becomes an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeOrgUnitFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(ChangeOrgUnitFormatter.class);

	private final String orgUnitIdKey = "orgUnitId";
	private final String orgUnitNameKey = "orgUnitName";
	private final String orgUnitSymbolKey = "orgUnitSymbol";
	private final String orgUnitHigherOrgUnitKey = "orgUnitHigherOrgUnit";
	private final String orgUnitDirectorKey = "orgUnitDirector";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String orgUnitId = params.get(orgUnitIdKey);
			String orgUnitName = params.get(orgUnitNameKey);
			String orgUnitSymbol = params.get(orgUnitSymbolKey);
			String orgUnitHigherOrgUnit = params.get(orgUnitHigherOrgUnitKey);
			String orgUnitDirector = params.get(orgUnitDirectorKey);
			I18NCustom i18Ncustom = new I18NCustom(SessionUtils.getCurrentRequest());

			LinkedHashMap<String, String> changedParams = new LinkedHashMap<String, String>();
			changedParams.put(AuditParamsNames.ORGUNITID.toString(), orgUnitId);
			changedParams.put(AuditParamsNames.ORGUNITNAME.toString(), translateCustomName(orgUnitName, i18Ncustom));
			changedParams.put(AuditParamsNames.ORGUNITSYMBOL.toString(), orgUnitSymbol);
			// The raw higher unit and director values are formatted and written under the NAME
			// output keys, so the output has no separate entries for their unformatted values.
			changedParams.put(AuditParamsNames.ORGUNITHIGHERORGUNITNAME.toString(),
					buildSymbolAndNameChange(orgUnitHigherOrgUnit, i18Ncustom));
			changedParams.put(AuditParamsNames.ORGUNITDIRECTORNAME.toString(),
					buildSymbolAndNameChange(orgUnitDirector, i18Ncustom));
			return changedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
