/*
 * Formats process-creation audits as the translated audit type, a colon and the "procesName"
 * parameter.
 */
package com.valdador.pwfl.audit.detailName.translationService;

import com.valdador.pwfl.audit.AuditDtoCore;

import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class CreateProcessAuditTranslationService {

	private final AuditTypeTranslationService auditTypeTranslationService;

	public String formatName(AuditDtoCore auditDtoCore, Map<String, String> params, Locale locale) {
		// If "procesName" is absent, string concatenation appends the literal text "null".
		return auditTypeTranslationService.translateAuditType(auditDtoCore.getAuditType(), locale) + ": " + params.get("procesName");
	}
}
