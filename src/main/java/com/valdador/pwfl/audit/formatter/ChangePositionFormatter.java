/*
 * Formats the audit parameters of a position change. The id and symbol are copied, and the name is
 * localized with translateCustomName. The higher position and organizational unit go through
 * buildSymbolAndNameChange. I18NCustom is built from the current request, and any exception is
 * logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePositionFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(ChangePositionFormatter.class);

	private final String positionIdKey = "positionId";
	private final String positionNameKey = "positionName";
	private final String positionSymbolKey = "positionSymbol";
	private final String positionHigherPositionKey = "positionHigherPosition";
	private final String positionOrganizationalUnitKey = "positionOrganizationalUnit";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String positionId = params.get(positionIdKey);
			String positionName = params.get(positionNameKey);
			String positionSymbol = params.get(positionSymbolKey);
			String positionHigherPosition = params.get(positionHigherPositionKey);
			String positionOrganizationalUnit = params.get(positionOrganizationalUnitKey);
			I18NCustom i18Ncustom = new I18NCustom(SessionUtils.getCurrentRequest());

			LinkedHashMap<String, String> changedParams = new LinkedHashMap<String, String>();
			changedParams.put(AuditParamsNames.POSITION_ID.toString(), positionId);
			changedParams.put(AuditParamsNames.POSITION_NAME.toString(),
					translateCustomName(positionName, i18Ncustom));
			changedParams.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);
			// The formatted values are stored under POSITIONHIGHERPOSITION and
			// POSITIONORGANIZATIONALUNIT themselves. The creation formatter instead keeps raw
			// values there and puts formatted names under the NAME keys.
			changedParams.put(AuditParamsNames.POSITIONHIGHERPOSITION.toString(),
					buildSymbolAndNameChange(positionHigherPosition, i18Ncustom));
			changedParams.put(AuditParamsNames.POSITIONORGANIZATIONALUNIT.toString(),
					buildSymbolAndNameChange(positionOrganizationalUnit, i18Ncustom));
			return changedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
