/*
 * Formats an audit event for creating or updating a document-class protection entry for a user or
 * group. It resolves the user parameter to a real name via AuditTools and translates the flags and
 * right level with the current Spring locale. The document class id becomes its translated name,
 * or stays an id when the service returns null. Any exception, such as Long.valueOf on a missing
 * id, is logged and gives an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.audit.util.AuditTools;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocClassProtectionFormatter extends Formatter {
	
	public static Logger log = Logger.getLogger(UpsertDocClassProtectionFormatter.class);
	
	private final String userIdKey = "userName";
	private final String isGroupKey = "isGroup";
	private final String documentClassIdKey = "docclassId";
	private final String rightLevelKey = "rightLevel";
	private final String printingRightKey = "printingRight";
	private final String conditionsLogicalConnectionKey = "conditionsLogicalConnection";
	private final String addDocumentInArchiveKey = "addDocumentInArchive";
	private final String addDocumentInProcessKey = "addDocumentInProcess";
	private final String documentDetachKey = "documentDetach";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			// The value stored under the "userName" key is read into userId and later handed to
			// getUserRealName.
			String userId = map.get(userIdKey);
			String isGroup = map.get(isGroupKey);
			String documentClassId = map.get(documentClassIdKey);
			String rightLevel = map.get(rightLevelKey);
			String addDocumentInArchive = map.get(addDocumentInArchiveKey);
			String addDocumentInProcess = map.get(addDocumentInProcessKey);
			String documentDetach = map.get(documentDetachKey);
			String printingRight = map.get(printingRightKey);
			String conditionsLogicalConnection = map.get(conditionsLogicalConnectionKey);

			Locale locale = LocaleContextHolder.getLocale();
			I18NCustom customI18N = new I18NCustom(locale);
			
			// Only the put order below decides the entry order in the LinkedHashMap, so the
			// different order of the reads above has no effect on the result.
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			
			formattedMap.put(AuditParamsNames.USER_NAME.toString(), AuditTools.getUserRealName(userId));
			formattedMap.put(AuditParamsNames.IS_GROUP.toString(), translateBooleanValue(isGroup, locale));
			
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass documentClass = documentClassService.get(Long.valueOf(documentClassId));
			
			// Either the class name or the raw id is recorded, never both, so consumers see one of
			// two label keys depending on the lookup result.
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(),
						customI18N.getString(documentClass.getName()));
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), documentClassId);
			}
			
			formattedMap.put(AuditParamsNames.RIGHT_LEVEL.toString(), translateRightLevel(rightLevel, locale));
			formattedMap.put(AuditParamsNames.ADD_DOCUMENT_IN_ARCHIVE.toString(), translateBooleanValue(addDocumentInArchive, locale));
			formattedMap.put(AuditParamsNames.ADD_DOCUMENT_IN_PROCESS.toString(), translateBooleanValue(addDocumentInProcess, locale));
			formattedMap.put(AuditParamsNames.PRINT_DOCUMENT.toString(), translateBooleanValue(printingRight, locale));
			// The logical connection is copied without translation, and a missing value stays
			// null.
			formattedMap.put(AuditParamsNames.LOGICALCONNECTION.toString(), conditionsLogicalConnection);
			formattedMap.put(AuditParamsNames.DOCUMENT_DETACH.toString(), translateDocumentDetachProtectionType(documentDetach, locale));
						
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>(); 
		}	
	}
	
}
