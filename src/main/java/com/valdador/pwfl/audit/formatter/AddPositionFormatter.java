/*
 * Formats the audit parameters recorded when a position is created. Ids and the symbol are copied
 * as given, and names are localized with an I18NCustom built from the current request. The
 * position name goes through the inherited translateCustomName, the higher position and
 * organizational unit names through buildSymbolAndNameChange, and the role names through
 * buildSymbolAndName. Output keys are AuditParamsNames constants in a fixed insertion order, and
 * any exception is logged and replaced by an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPositionFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(AddPositionFormatter.class);

	/**
	 * Both the raw values (higher position, unit, roles) and their display-name counterparts are
	 * read, and each pair is written side by side in the output.
	 */
	private final String positionIdKey = "positionId";
	private final String positionNameKey = "positionName";
	private final String positionSymbolKey = "positionSymbol";
	private final String positionHigherPositionKey = "positionHigherPosition";
	private final String positionHigherPositionNameKey = "positionHigherPositionName";
	private final String positionOrganizationalUnitKey = "positionOrganizationalUnit";
	private final String positionOrganizationalUnitNameKey = "positionOrganizationalUnitName";
	private final String positionRolesKey = "positionRoles";
	private final String positionRolesNameKey = "positionRolesName";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String positionId = params.get(positionIdKey);
			String positionName = params.get(positionNameKey);
			String positionSymbol = params.get(positionSymbolKey);
			String positionHigherPosition = params.get(positionHigherPositionKey);
			String positionHigherPositionName = params.get(positionHigherPositionNameKey);
			String positionOrganizationalUnit = params.get(positionOrganizationalUnitKey);
			String positionOrganizationalUnitName = params.get(positionOrganizationalUnitNameKey);
			String positionRoles = params.get(positionRolesKey);
			String positionRolesName = params.get(positionRolesNameKey);
			I18NCustom i18Ncustom = new I18NCustom(SessionUtils.getCurrentRequest());

			// Insertion order is kept, so each raw value is immediately followed by its formatted
			// name.
			LinkedHashMap<String, String> changedParams = new LinkedHashMap<String, String>();
			changedParams.put(AuditParamsNames.POSITION_ID.toString(), positionId);
			changedParams.put(AuditParamsNames.POSITION_NAME.toString(),
					translateCustomName(positionName, i18Ncustom));
			changedParams.put(AuditParamsNames.POSITIONSYMBOL.toString(), positionSymbol);
			changedParams.put(AuditParamsNames.POSITIONHIGHERPOSITION.toString(), positionHigherPosition);
			changedParams.put(AuditParamsNames.POSITIONHIGHERPOSITIONNAME.toString(),
					buildSymbolAndNameChange(positionHigherPositionName, i18Ncustom));
			changedParams.put(AuditParamsNames.POSITIONORGANIZATIONALUNIT.toString(), positionOrganizationalUnit);
			changedParams.put(AuditParamsNames.POSITIONORGANIZATIONALUNITNAME.toString(),
					buildSymbolAndNameChange(positionOrganizationalUnitName, i18Ncustom));
			changedParams.put(AuditParamsNames.POSITIONROLES.toString(), positionRoles);
			// Roles use buildSymbolAndName rather than the Change variant used for the two name
			// fields above.
			changedParams.put(AuditParamsNames.POSITIONROLESNAME.toString(),
					buildSymbolAndName(positionRolesName, i18Ncustom));
			return changedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
