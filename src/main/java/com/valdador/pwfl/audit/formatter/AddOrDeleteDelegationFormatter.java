/*
 * Formats audit parameters for adding or removing a user delegation. When the input carries a
 * delegation id, format builds a fixed set of display entries. Process and participant names are
 * localized from XPDL definitions, user ids are resolved to real names through AuditTools, and the
 * dates are copied as given. Without that key the input map is copied unchanged. Failures are
 * logged and produce an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddOrDeleteDelegationFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(AddOrDeleteDelegationFormatter.class);
	
	/**
	 * The process and participant definition ids are read from the "processName" and
	 * "participantName" keys, and the user id from "usernameId".
	 */
	private final String processDefIdKey = "processName";
	private final String participantIdKey = "participantName";
	private final String userIdKey = "usernameId";
	private final String delegatedUserIdKey = "delegatedUserName";
	private final String startDateKey = "startDate";
	private final String finishDateKey = "finishDate";
	private final String userDelegationIdKey = "userDelegationId";
	

	@Override
	public LinkedHashMap<String,String> format( HashMap<String, String> params ) {
		try
		{
			String processDefId = params.get(processDefIdKey);
			String participantId = params.get(participantIdKey);
			String userId = params.get(userIdKey);
			String delegatedUserId = params.get(delegatedUserIdKey);
			Locale locale =  LocaleContextHolder.getLocale();
			LinkedHashMap<String,String> updatedParams = new LinkedHashMap<String,String>();

			// Only the presence of the key is tested, so a key mapped to null still takes this
			// branch.
			if(params.containsKey(userDelegationIdKey)) {  //add delegation details
				updatedParams.put(AuditParamsNames.DELEGATIONID.toString(), params.get(userDelegationIdKey));
				updatedParams.put(AuditParamsNames.PROCESS_NAME.toString(), getProcessName(processDefId, locale));
				updatedParams.put(AuditParamsNames.PARTICIPANT_NAME.toString(), getParticipantName(participantId, processDefId, locale));
				updatedParams.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
				updatedParams.put(AuditParamsNames.DELEGATED_USER_NAME.toString(), AuditTools.getUserRealName(delegatedUserId));
				updatedParams.put(AuditParamsNames.DATE_FROM.toString(), params.get(startDateKey));
				updatedParams.put(AuditParamsNames.DATE_TO.toString(), params.get(finishDateKey));
			} else {
				updatedParams.putAll(params);
			}
			return updatedParams;
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

	/**
	 * The "*" wildcard is rendered as a localized message instead of being looked up.
	 * StringUtils.equals is null-safe, so a null id falls through to the XPDL lookup.
	 */
	private String getProcessName(String processDefId, Locale locale) {
		if (StringUtils.equals(processDefId, "*")) {
			return MessageHelper.getMessage("Wszystkie", locale);
		}
		
		I18Nxpdl i18Nxpdl = new I18Nxpdl(locale);
		return getProcessName(processDefId, i18Nxpdl);
	}

	private String getParticipantName(String participantId, String processDefId, Locale locale) {
		if (StringUtils.equals(participantId, "*")) {
			return MessageHelper.getMessage("Wszyscy", locale);
		}
		
		I18Nxpdl xpdl = new I18Nxpdl(locale);
		// Participant keys are scoped under the package that owns the process. When no package is
		// found for the id, an empty name is returned without any lookup.
		String packageId = XpdlPackageManager.getInstance()
				.getPackageIdByProcessDefinitionId(processDefId);
		
		if (StringUtils.isBlank(packageId)) {
			return "";
		} else {
			// Two keys are built, one scoped to the process and one to the package only, and both
			// are passed to getString.
			return xpdl.getString(
  					XpdlKey.forPackage(packageId)
  						.forProcess(processDefId)
  						.forParticipant(participantId).getKey(),
  					XpdlKey.forPackage(packageId)
  						.forParticipant(participantId).getKey()
  			);
		}
	}

}
