/*
 * Formats the audit parameters of a new user account into display entries keyed by
 * AuditParamsNames constants. Identity and contact fields are copied verbatim. The positions list
 * is localized item by item with an I18NCustom bound to the current request. The self password
 * flag is rendered with translateBooleanValue for the Spring context locale. Exceptions are logged
 * and produce an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddUserFormatter extends Formatter {

	private static final Logger log = LoggerFactory.getLogger(AddUserFormatter.class);

	/**
	 * The "userId" value is emitted under the USERNAME output key.
	 */
	private final String userIdKey = "userId";
	private final String userFirstNameKey = "userFirstName";
	private final String userLastNameKey = "userLastName";
	private final String userEmailKey = "userEmail";
	private final String userNumberKey = "userNumber";
	private final String userGroupNameKey = "userGroupName";
	private final String userPositionsNameKey = "userPositionsName";
	private final String selfPasswordAssignKey = "selfPasswordAssign";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {

			String userId = params.get(userIdKey);
			String userFirstName = params.get(userFirstNameKey);
			String userLastName = params.get(userLastNameKey);
			String userEmail = params.get(userEmailKey);
			String userNumber = params.get(userNumberKey);
			String userGroupName = params.get(userGroupNameKey);
			String userPositionsName = params.get(userPositionsNameKey);
			String selfPasswordAssign = params.get(selfPasswordAssignKey);

			I18NCustom i18Ncustom = new I18NCustom(SessionUtils.getCurrentRequest());

			LinkedHashMap<String, String> changedParams = new LinkedHashMap<String, String>();
			changedParams.put(AuditParamsNames.USERNAME.toString(), userId);
			changedParams.put(AuditParamsNames.USERFIRSTNAME.toString(), userFirstName);
			changedParams.put(AuditParamsNames.USERLASTNAME.toString(), userLastName);
			changedParams.put(AuditParamsNames.USEREMAIL.toString(), userEmail);
			changedParams.put(AuditParamsNames.USERNUMBER.toString(), userNumber);
			changedParams.put(AuditParamsNames.USERGROUPNAME.toString(), userGroupName);
			// The list is split and rejoined on ", " exactly: "a, b" translates each name
			// separately, while "a,b" is treated as a single name. A null list throws, and format
			// then returns an empty map.
			String translatedPositions = Arrays.stream(userPositionsName.split(", "))
					.map(position -> i18Ncustom.getString(position))
					.collect(Collectors.joining(", "));
			changedParams.put(AuditParamsNames.USERPOSITIONSNAME.toString(), translatedPositions);
			// This locale comes from LocaleContextHolder, not from the request used for I18NCustom
			// above.
			changedParams.put(AuditParamsNames.SELFPASSWORDASSIGN.toString(),
					translateBooleanValue(selfPasswordAssign, LocaleContextHolder.getLocale()));

			return changedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

}
