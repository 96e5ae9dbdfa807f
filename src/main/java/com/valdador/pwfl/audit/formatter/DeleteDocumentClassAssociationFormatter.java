/*
 * Formats the audit parameters of a removed document-class association. The association id is
 * copied, and both class names are localized with an I18NCustom built from the current request.
 * Any exception is logged and produces an empty map instead of a partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteDocumentClassAssociationFormatter extends Formatter{
	
	private static final Logger log = LoggerFactory.getLogger(DeleteDocumentClassAssociationFormatter.class);

	/**
	 * The id is read from the snake_case key "association_id", unlike the camelCase class keys.
	 */
	private static final String associationIdKey = "association_id";
	private static final String baseClassKey = "baseClass";
	private static final String associatedClassKey = "associatedClass";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try
		{
			String associationId = params.get(associationIdKey);
			String baseClass = params.get(baseClassKey);
			String associatedClass = params.get(associatedClassKey);
			I18NCustom i18Ncustom = new I18NCustom(SessionUtils.getCurrentRequest());
			
			LinkedHashMap<String,String> changedParams = new LinkedHashMap<String,String>();
			changedParams.put(AuditParamsNames.ASSOCIATION_ID.toString(), associationId);
			changedParams.put(AuditParamsNames.BASE_CLASS.toString(), i18Ncustom.getString(baseClass));
			changedParams.put(AuditParamsNames.ASSOCIATED_CLASS.toString(), i18Ncustom.getString(associatedClass));
			
			return changedParams;
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}

	}
}
