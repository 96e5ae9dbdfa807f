/*
 * Turns the raw parameter map of a document-class update audit event into an ordered map of
 * display labels to display values. format reads fifteen keyed values and translates the name and
 * description through a custom-translation object built for the current Spring locale. It passes
 * the three flag values through the inherited boolean translator and turns the expiration type
 * into message text. Any exception inside format is logged and yields an empty map instead of a
 * partial one.
 */
package com.valdador.pwfl.audit.formatter;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.audit.util.AuditParamsNames;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class UpdateDocClassFormatter extends Formatter {
	
	private static final Logger log = LoggerFactory.getLogger(UpdateDocClassFormatter.class);
	
	/**
	 * Keys of the incoming map must match it exactly. A key spelled any other way looks up null,
	 * and pass-through fields then put that null into the result unchanged.
	 */
	private final String docclassIdKey = "docclassId";
	private final String docclassNameKey = "docclassName";
	private final String docclassDescrKey = "docclassDescr";
	private final String maxFileSizeKey = "maxFileSize";
	private final String expireDocumentTypeKey = "expireDocumentType";
	private final String docclassExpiretionKey = "docclassExpiretion";
	private final String docclassExpiretion2Key = "docclassExpiretion2";
	private final String docclassExpiretion3Key = "docclassExpiretion3";
	private final String directoryNameKey = "directoryName";
	private final String docclassEncodingKey = "docclassEncoding";
	private final String docclassComperssingKey = "docclassComperssing";
	private final String cipherAlgorithmKey = "cipherAlgorithm";
	private final String keyLenghtKey = "keyLenght";
	private final String logicalConnectionKey = "logicalConnection";
	private final String docclassIndexingKey = "docclassIndexing";
	
	/**
	 * The result is a LinkedHashMap, so its entries keep the order of the puts below, and that is
	 * the iteration order consumers get.
	 */
	@Override
	public LinkedHashMap<String, String> format(HashMap<String, String> map) {
		try {
			String docclassId = map.get(docclassIdKey);
			String docclassName = map.get(docclassNameKey);
			String docclassDescr = map.get(docclassDescrKey);
			String maxFileSize = map.get(maxFileSizeKey);
			String expireDocumentType = map.get(expireDocumentTypeKey);
			String docclassExpiretion = map.get(docclassExpiretionKey);
			String docclassExpiretion2 = map.get(docclassExpiretion2Key);
			String docclassExpiretion3 = map.get(docclassExpiretion3Key);
			String directoryName = map.get(directoryNameKey);
			String docclassEncoding = map.get(docclassEncodingKey);
			String docclassComperssing = map.get(docclassComperssingKey);
			String cipherAlgorithm = map.get(cipherAlgorithmKey);
			String keyLenght = map.get(keyLenghtKey);
			String logicalConnection = map.get(logicalConnectionKey);
			String docclassIndexing = map.get(docclassIndexingKey);
			
			// LocaleContextHolder returns the locale bound to the current thread, so the output
			// follows the locale of whoever triggers the audit. The boolean translations below
			// reuse the same locale.
			Locale locale = LocaleContextHolder.getLocale();
			I18NCustom customI18N = new I18NCustom(locale);
			
			LinkedHashMap<String, String> formattedMap = new LinkedHashMap<>();
			formattedMap.put(AuditParamsNames.DOC_CLASS_ID.toString(), docclassId);
			formattedMap.put(AuditParamsNames.DOC_CLASS_NAME.toString(), translateCustomName(docclassName, customI18N));
			formattedMap.put(AuditParamsNames.DOCCLASSDESCR.toString(), translateCustomName(docclassDescr, customI18N));
			formattedMap.put(AuditParamsNames.MAXFILESIZE.toString(), maxFileSize);
			// A null expireDocumentType is passed on as empty, so it shows the default message.
			formattedMap.put(AuditParamsNames.EXPIREDOCUMENTTYPE.toString(), translateExpirationType(expireDocumentType));
			formattedMap.put(AuditParamsNames.DOCCLASSEXPIRETION.toString(), docclassExpiretion);
			formattedMap.put(AuditParamsNames.DOCCLASSEXPIRETION2.toString(), docclassExpiretion2);
			formattedMap.put(AuditParamsNames.DOCCLASSEXPIRETION3.toString(), docclassExpiretion3);
			formattedMap.put(AuditParamsNames.DOC_CLASS_DIRECTORY_NAME.toString(), directoryName);
			formattedMap.put(AuditParamsNames.DOCCLASSENCODING.toString(), translateBooleanValue(docclassEncoding, locale));
			formattedMap.put(AuditParamsNames.DOCCLASSCOMPERSSING.toString(), translateBooleanValue(docclassComperssing, locale));
			formattedMap.put(AuditParamsNames.CIPHERALGORITHM.toString(), cipherAlgorithm);
			formattedMap.put(AuditParamsNames.KEYLENGHT.toString(), keyLenght);
			formattedMap.put(AuditParamsNames.LOGICALCONNECTION.toString(), logicalConnection);
			formattedMap.put(AuditParamsNames.DOCCLASSINDEXING.toString(), translateBooleanValue(docclassIndexing, locale));
			
			return formattedMap;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return new LinkedHashMap<String, String>(); 
		}	
	}
	
	/**
	 * Splits on ';' with limit -1, so trailing empty parts are kept and anything after the second
	 * part is ignored. "dayCnt;period" gives the dayCnt message, " > ", then the period message,
	 * while "dayCnt;" still has two parts and ends with the fallback message. A blank or
	 * single-part value is translated whole, and null is first turned into "" because switching on
	 * a null String throws.
	 */
	static String translateExpirationType(String expirationType) {

		if (StringUtils.isNotBlank(expirationType) && (expirationType.split(";", -1).length)>1) {
			String[] expirationTypes = expirationType.split(";", -1);
			return translateExpirationTypeName(expirationTypes[0]) + " > " + translateExpirationTypeName(expirationTypes[1]);
		} else {
			return translateExpirationTypeName(StringUtils.defaultString(expirationType));
		}
	}
	
	/**
	 * Maps exactly three codes to message keys, matched case-sensitively since a String switch
	 * uses equals. Any other code, including "", gets the fallback message key.
	 */
	static String translateExpirationTypeName(String expirationType) {
		switch (expirationType) {
			case "dayCnt":
				return MessageHelper.getMessage("AUDIT_PARAM_DOCCLASSEXPIRETION");
			case "endDay":
				return MessageHelper.getMessage("AUDIT_PARAM_DOCCLASSEXPIRETION2");
			case "period":
				return MessageHelper.getMessage("AUDIT_PARAM_DOCCLASSEXPIRETION3");
			default:
				return MessageHelper.getMessage("Brak");
		}
	}

}
