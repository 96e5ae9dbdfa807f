/*
 * Formats the audit parameters of a new document-class association. Base and associated class
 * names are localized through an I18NCustom bound to the current request. The two
 * semicolon-separated index lists are split, translated item by item and rejoined with "; ", while
 * the separator passes through untranslated. Any exception is logged and yields an empty map,
 * including a missing index list or a pair without a comma.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDocumentClassAssociationFormatter extends Formatter {
	
	private static final Logger log = LoggerFactory.getLogger(AddDocumentClassAssociationFormatter.class);
	
	private static final String baseClassKey = "baseClass";
	private static final String associatedClassKey = "associatedClass";
	private static final String associatedIndexesKey = "associatedIndexes";
	private static final String displayedIndexesKey = "displayedIndexes";
	private static final String separatorKey = "separator";

	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> params) {
		try {
			String baseClass = params.get(baseClassKey);
			String associatedClass = params.get(associatedClassKey);
			String associatedIndexes = params.get(associatedIndexesKey);
			String displayedIndexes = params.get(displayedIndexesKey);
			String separator = params.get(separatorKey);
			I18NCustom i18Ncustom = new I18NCustom(SessionUtils.getCurrentRequest());
			
			LinkedHashMap<String,String> changedParams = new LinkedHashMap<String,String>();
			changedParams.put(AuditParamsNames.BASE_CLASS.toString(), i18Ncustom.getString(baseClass));
			changedParams.put(AuditParamsNames.ASSOCIATED_CLASS.toString(), i18Ncustom.getString(associatedClass));
			changedParams.put(AuditParamsNames.ASSOCIATED_INDEXES.toString(), translateAssociatedIndexes(associatedIndexes, i18Ncustom));
			changedParams.put(AuditParamsNames.DISPLAYED_INDEXES.toString(), translateDisplayedIndexes(displayedIndexes, i18Ncustom));
			changedParams.put(AuditParamsNames.SEPARATOR.toString(), separator);
			
			return changedParams;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}

	private String translateDisplayedIndexes(String indexes, I18NCustom localesCustom) {
		// Splitting on ";" and joining with "; " adds a space after each separator, so "a;b"
		// becomes the two translations joined as "A; B". A null list throws here and is handled by
		// the catch in format.
		List<String> indexesList = Arrays.asList(indexes.split(";"));
		return indexesList.stream().map(index -> localesCustom.getString(index))
								   .collect(Collectors.joining("; "));
	}

	private String translateAssociatedIndexes(String indexes, I18NCustom localesCustom) {
		List<String> indexesList = Arrays.asList(indexes.split(";"));
		return indexesList.stream().map(indexesPair -> translateIndexesPair(indexesPair, localesCustom))
								   .collect(Collectors.joining("; "));
	}

	private String translateIndexesPair(String joinedIndexes, I18NCustom localesCustom) {
		// Each pair is "source,target", so "idx1,idx2" renders as the two translations joined by "
		// -> ". Only the first two parts are used, and a pair with no comma throws
		// ArrayIndexOutOfBoundsException.
		String[] indexes = joinedIndexes.split(",");
		return localesCustom.getString(indexes[0]) + " -> " + localesCustom.getString(indexes[1]);
	}

}
