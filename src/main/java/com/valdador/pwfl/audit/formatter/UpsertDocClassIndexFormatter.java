/*
 * Formats an audit event for creating or updating a document-class index. It looks up the document
 * class by id to show its translated name, falling back to the raw id when the lookup returns
 * null. It then adds the translated index name, description and type. The value list and the
 * pattern are added only for the index types that use them, and any exception, such as
 * Long.valueOf on a null or non-numeric id, is logged and yields an empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpsertDocClassIndexFormatter extends Formatter {

	public static Logger log = Logger.getLogger(UpsertDocClassIndexFormatter.class);

	private final String docclassIdKey = "docclassId";
	private final String nameKey = "indexName";
	private final String descriptionKey = "indexDescription";
	private final String typeKey = "indexType";
	private final String valuesKey = "indexValue";
	private final String listType = "list";
	private final String stringType = "string";
	private final String regexKey = "indexPattern";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String docclassId = map.get(docclassIdKey);
			String name = map.get(nameKey);
			String description = map.get(descriptionKey);
			String type = map.get(typeKey);

			Locale locale = LocaleContextHolder.getLocale();
			I18NCustom customI18N = new I18NCustom(locale);

			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();

			DocumentClass documentClass = ServiceFactory.getDocumentClassService()
					.get(Long.valueOf(docclassId));

			// Exactly one of the two labels is recorded, the class name or the raw id, depending
			// on whether the service found a class.
			if (documentClass != null) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(),
						translateCustomName(documentClass.getName(), customI18N));
			} else {
				formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
			}

			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_NAME.toString(),
					translateCustomName(name, customI18N));
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_DESCR.toString(),
					translateCustomName(description, customI18N));
			formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_TYPE.toString(),
					translateIndexType(type, locale));
			
			// A type containing ';' is judged by its second part, so "string;list" counts as list.
			// A null type or one without ';' is used as is, and equalsIgnoreCase with null is
			// simply false.
			String changedType = type != null && (type.split(";")).length > 1 ? type.split(";")[1] : type;
			// The values entry is added only for list types, while the pattern is added for list
			// and string types, both compared ignoring case. Other types get neither entry.
			if (StringUtils.equalsIgnoreCase(changedType, listType)) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_VALUES.toString(), map.get(valuesKey));
			}
			if (StringUtils.equalsIgnoreCase(changedType, listType) || StringUtils.equalsIgnoreCase(changedType, stringType)) {
				formattedMap.put(AuditParamsNames.DOC_CLASS_INDEX_REGEX.toString(), map.get(regexKey));
			}
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
}
