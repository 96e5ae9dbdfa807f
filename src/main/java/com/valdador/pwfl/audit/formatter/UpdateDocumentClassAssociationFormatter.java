/*
 * Formats a document-class association update audit event: the base and associated classes, old
 * and new associated index pairs, old and new displayed index lists, and the separator.
 * Translations come from an I18NCustom built from the current HTTP request. Multi-value parameters
 * arrive as ';'-separated strings that the helpers split, translate piece by piece and re-join
 * with "; ". Any exception, including one from a missing or malformed list, is logged and gives an
 * empty map.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDocumentClassAssociationFormatter extends Formatter {
	
	private static final Logger log = LoggerFactory.getLogger(UpdateDocumentClassAssociationFormatter.class);
	
	private static final String baseClassKey = "baseClass";
	private static final String associatedClassKey = "associatedClass";
	private static final String associatedIndexesKey = "associatedIndexes";
	private static final String oldAssociatedIndexesKey = "oldAssociatedIndexes";
	private static final String displayedIndexesKey = "displayedIndexes";
	private static final String oldDisplayedIndexesKey = "oldDisplayedIndexes";
	private static final String separatorKey = "separator";
	
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String baseClass = map.get(baseClassKey);
			String associatedClass = map.get(associatedClassKey);
			String associatedIndexes = map.get(associatedIndexesKey);
			String oldAssociatedIndexes = map.get(oldAssociatedIndexesKey);
			String displayedIndexes = map.get(displayedIndexesKey);
			String oldDisplayedIndexes = map.get(oldDisplayedIndexesKey);
			String separator = map.get(separatorKey);

			I18NCustom customI18N = new I18NCustom(SessionUtils.getCurrentRequest());
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.BASE_CLASS.toString(), customI18N.getString(baseClass));
			formattedMap.put(AuditParamsNames.ASSOCIATED_CLASS.toString(), translateDocumentClassName(associatedClass, customI18N));
			formattedMap.put(AuditParamsNames.NEW_ASSOCIATED_INDEXES.toString(), translateAssociatedIndexes(associatedIndexes, customI18N));
			formattedMap.put(AuditParamsNames.OLD_ASSOCIATED_INDEXES.toString(), translateAssociatedIndexes(oldAssociatedIndexes, customI18N));
			formattedMap.put(AuditParamsNames.NEW_DISPLAYED_INDEXES.toString(), translateDisplayedIndexes(displayedIndexes, customI18N));
			formattedMap.put(AuditParamsNames.OLD_DISPLAYED_INDEXES.toString(), translateDisplayedIndexes(oldDisplayedIndexes, customI18N));
			formattedMap.put(AuditParamsNames.SEPARATOR.toString(), separator);
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>(); 
		}	
	}
	
	/**
	 * Uses split(";") without a limit, which drops trailing empty parts. "A;B" becomes the
	 * translated A, " > ", then the translated B, but "A;" has one part and is translated as the
	 * whole string "A;". Parts beyond the second are ignored.
	 */
	private String translateDocumentClassName(String documentClass, I18NCustom customI18N) {
		
		if (StringUtils.isNotBlank(documentClass) && (documentClass.split(";")).length>1) {
			String[] documentClasses = documentClass.split(";");
			return customI18N.getString(documentClasses[0]) + " > " + customI18N.getString(documentClasses[1]);
		} else {
			return customI18N.getString(documentClass);
		}
		
	}
	
	/**
	 * "x;y" becomes the translations of x and y joined by "; ". A null value throws at split, so
	 * format returns an empty map.
	 */
	private String translateDisplayedIndexes(String indexes, I18NCustom customI18N) {
		
		return Arrays.asList(indexes.split(";")).stream()
				.map(index -> customI18N.getString(index)).collect(Collectors.joining("; "));
		
	}
	
	/**
	 * Each ';'-separated entry is an "a,b" pair, rendered as the translated a, " -> ", then the
	 * translated b. The rendered pairs are joined by "; ".
	 */
	private String translateAssociatedIndexes(String indexes, I18NCustom customI18N) {
		
		return Arrays.asList(indexes.split(";")).stream()
				.map(indexesPair -> translateIndexesPair(indexesPair, customI18N))
				.collect(Collectors.joining("; "));
		
	}
	
	/**
	 * Only the first two comma parts are used. An entry without a comma, an empty string included,
	 * makes indexes[1] throw, which ends in format's empty result.
	 */
	private String translateIndexesPair(String joinedIndexes, I18NCustom customI18N) {
		
		String[] indexes = joinedIndexes.split(",");
		return customI18N.getString(indexes[0]) + " -> "	+ customI18N.getString(indexes[1]);
	}
	
}
