/*
 * Turns the raw parameter map of a document-class creation audit entry into an ordered map of
 * display values for the current Spring context locale. The format method copies ids and
 * expiration values, translates the name and description through I18NCustom, and renders boolean
 * flags with the inherited translateBooleanValue. It passes the expiration type to
 * UpdateDocClassFormatter and blanks empty or zero numbers through getNumericValue. Any exception
 * inside format is logged and replaced by an empty map, so a single bad value drops the whole
 * entry.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class AddDocClassFormatter extends Formatter{
	
	public static Logger log = Logger.getLogger(AddDocClassFormatter.class);
	
	/**
	 * Input keys, most of them reused as output keys; the max file size and directory name are
	 * instead written under AuditParamsNames constants.
	 */
	private final String docClassIdKey = "docClassId";
	private final String docclassNameKey = "docclassName";
	private final String docclassDescrKey = "docclassDescr";
	private final String expireDocumentTypeKey = "expireDocumentType";
	private final String docclassExpiretionKey = "docclassExpiretion";
	private final String docclassExpiretion2Key = "docclassExpiretion2";
	private final String docclassExpiretion3Key = "docclassExpiretion3";
	private final String directoryNameKey = "directoryName";
	private final String docclassIndexingKey = "docclassIndexing";
	private final String docclassEncodingKey = "docclassEncoding";
	private final String cipherAlgorithmKey = "cipherAlgorithm";
	private final String keyLenghtKey = "keyLenght";
	private final String docclassComperssingKey = "docclassComperssing";
	private final String maxFileSizeKey = "maxFileSize";
	

	@Override
	public LinkedHashMap<String,String> format( HashMap<String, String> params ) {
		try
		{
			Locale locale =  LocaleContextHolder.getLocale();
			I18NCustom i18Ncustom = new I18NCustom(locale);
			
			// LinkedHashMap keeps insertion order, so the order of the puts below is the order of
			// the returned entries.
			LinkedHashMap<String,String> updatedParams = new LinkedHashMap<String,String>();
			
			updatedParams.put(docClassIdKey, params.get(docClassIdKey));
			updatedParams.put(docclassNameKey, i18Ncustom.getString(params.get(docclassNameKey)));
			updatedParams.put(docclassDescrKey, i18Ncustom.getString(params.get(docclassDescrKey)));
			updatedParams.put(AuditParamsNames.MAXFILESIZE.toString(), getNumericValue(params.get(maxFileSizeKey)));
			updatedParams.put(expireDocumentTypeKey,UpdateDocClassFormatter.translateExpirationTypeName(params.get(expireDocumentTypeKey)));
			updatedParams.put(docclassExpiretionKey, params.get(docclassExpiretionKey));
			updatedParams.put(docclassExpiretion2Key, params.get(docclassExpiretion2Key));
			updatedParams.put(docclassExpiretion3Key, params.get(docclassExpiretion3Key));
			updatedParams.put(AuditParamsNames.DOC_CLASS_DIRECTORY_NAME.toString(), params.get(directoryNameKey));
			updatedParams.put(docclassIndexingKey, translateBooleanValue(params.get(docclassIndexingKey), locale));
			
			
			String docClassEncoding = params.get(docclassEncodingKey);
			updatedParams.put(docclassEncodingKey,translateBooleanValue(docClassEncoding, locale));
			String cipherAlgorithm = params.get(cipherAlgorithmKey);
			// Boolean.valueOf is true only for "true" in any letter case. For null, "false" or any
			// other text the algorithm is cleared, so encoding "false" with algorithm "AES" yields
			// an empty algorithm.
			if(!Boolean.valueOf(docClassEncoding)) {
				cipherAlgorithm="";
			}
			updatedParams.put(cipherAlgorithmKey, cipherAlgorithm);
			updatedParams.put(keyLenghtKey, getNumericValue(params.get(keyLenghtKey)));
			
			updatedParams.put(docclassComperssingKey,translateBooleanValue(params.get(docclassComperssingKey), locale));
			

			
			return updatedParams;
			
		}catch(Exception e){
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>();
		}
	}
	
	/**
	 * Returns "" for null, blank or exactly "0", otherwise the text unchanged: "1024" stays
	 * "1024", and "00" is kept because only the literal "0" is matched.
	 */
	private String getNumericValue(String numericValue) {
		return (StringUtils.isBlank(numericValue) || numericValue.equals("0"))?"":numericValue;
	}

	
}
