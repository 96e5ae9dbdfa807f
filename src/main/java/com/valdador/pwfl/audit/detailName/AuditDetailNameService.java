/*
 * Builds a readable, locale-specific name for one audit entry. It first parses the audit's
 * parameter string into an ordered map of key/value pairs. It then picks a formatter by audit
 * type: process creation, view actions or activity actions. Every other type, a null type or an
 * unknown type gets only its translated name. The locale comes from Spring's thread-bound
 * LocaleContextHolder. Any exception raised while parsing or formatting is logged, and the plain
 * translated type is returned instead.
 */
package com.valdador.pwfl.audit.detailName;

import com.valdador.pwfl.audit.AuditDtoCore;
import com.valdador.pwfl.audit.detailName.translationService.ActivityNameAuditTranslationService;
import com.valdador.pwfl.audit.detailName.translationService.AuditTypeTranslationService;
import com.valdador.pwfl.audit.detailName.translationService.CreateProcessAuditTranslationService;
import com.valdador.pwfl.audit.detailName.translationService.ViewDetailAuditTranslationService;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class AuditDetailNameService {

	private final AuditTypeTranslationService auditTypeTranslationService;
	private final ActivityNameAuditTranslationService activityNameAuditTranslationService;
	private final ViewDetailAuditTranslationService viewDetailAuditTranslationService;
	private final CreateProcessAuditTranslationService createProcessAuditTranslationService;

	public String getAuditDetailName(AuditDtoCore audit) {
		Locale locale = LocaleContextHolder.getLocale();
		try {
			Map<String, String> params = new LinkedHashMap<>();
			// A null parameter string becomes empty, which yields one empty segment and so a map
			// entry with key "" and value "". For example, "viewId=12@AUDIT_PARAM@a=b=c" splits
			// into "viewId=12" and "a=b=c".
			String[] tab = StringUtils.defaultString(audit.getAuditParams()).split("@AUDIT_PARAM@");
			for (String key : tab) {
				// Limit -1 keeps trailing empty pieces, so "x=" gives key "x" with value "". Any
				// further "=" stay in the value, so "a=b=c" maps "a" to "b=c". A repeated key
				// keeps its last value.
				String[] equalSplit = key.split("=", -1);
				params.put(equalSplit[0], joinTabValue(equalSplit, "="));
			}

			// isValidEnum is false for a null or unrecognised name, so those types skip the switch
			// and reach the plain translation below.
			if(EnumUtils.isValidEnum(AuditTypes.class, audit.getAuditType())) {
				AuditTypes auditType = AuditTypes.getByName(audit.getAuditType());
				switch (auditType){
					case AUDIT_CREATE_PROCESS:
						return createProcessAuditTranslationService.formatName(audit, params, locale);
					case AUDIT_RUN_VIEW:
					case AUDIT_SAVE_VIEW:
					case AUDIT_DELETE_VIEW:
						return viewDetailAuditTranslationService.formatName(audit, params, locale);
					case AUDIT_ABORT_ACTIVITY:
					case AUDIT_SUSPEND_ACTIVITY:
					case AUDIT_RESUME_ACTIVITY:
					case AUDIT_SAVE_ACTIVITY:
					case AUDIT_ACCEPT_ACTIVITY:
					case AUDIT_VALIDATE_ACTIVITY:
						return activityNameAuditTranslationService.formatName(audit, params, locale);
					default:
						return auditTypeTranslationService.translateAuditType(audit.getAuditType(), locale);
				}
			}
			return auditTypeTranslationService.translateAuditType(audit.getAuditType(), locale);

		} catch (Exception e) {
			// Errors from the formatters land here, for example a missing activity parameter in
			// the activity formatter. The entry then falls back to the bare translated type.
			log.error("Błąd podczas pobierania nazwy audytu", e);
		}
		return auditTypeTranslationService.translateAuditType(audit.getAuditType(), locale);
	}

	/**
	 * Joins the elements from index 1 onward with mark, skipping element 0, the key. For
	 * ["a","b","c"] and "=" it returns "b=c". A one-element array gives "".
	 */
	public static String joinTabValue(String[] tab, String mark) {
		StringBuilder buf = new StringBuilder("");
		for (int i = 1; i < tab.length; i++) {
			buf.append(tab[i]);
			if (i < tab.length - 1) {
				buf.append(mark);
			}
		}
		return buf.toString();
	}

}
