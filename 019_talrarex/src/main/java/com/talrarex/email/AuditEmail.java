/*
 * Records one audit entry per sent or failed email through the ManualAuditBuilder, tagged as an
 * email send. The caller fills the four context fields, whose accessors Lombok generates, and then
 * calls logAudit. Those fields, the recipients, the subject and the error text become the entry's
 * parameter map, and blank optional values are left out.
 */
package com.talrarex.email;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang.StringUtils;

@Data
public class AuditEmail {
	private String userName;
	private String processId;
	private String activityId;
	private String scheduledTaskName;

	public void logAudit(Date started, boolean success, String email, String subject, String errorMessage) {		
		// A single address is wrapped in a one-element array, so even a null address is logged, as
		// the text null.
		logAudit(started, success, new String[] { email }, subject, errorMessage);
	}
	
	public void logAudit(Date started, boolean success, String[] email, String subject, String errorMessage) {
		// Nothing is audited for a null or empty recipient array, so callers may pass absent CC or
		// BCC groups.
		if (email == null || email.length == 0) {
			return;
		}
		
		ManualAuditBuilder.getInstance()
				.type(AuditTypes.AUDIT_SEND_EMAIL)
				.started(started)
				.username(userName)
				.success(success)
				.params(ImmutableMap.copyOf(getParams(email, subject, errorMessage)))
				.build()
				.log();
	}

	private ImmutableMap<String, Object> getParams(String[] email, String subject, String errorMessage) {
		Map<String, String> param = new HashMap<String, String>();
		
		param.put("subject", subject);
		param.put("recipient", getEmailsAsString(email));
				
		if (StringUtils.isNotBlank(errorMessage)) {
			param.put("errorMessage", errorMessage);
		}
		if (StringUtils.isNotBlank(processId)) {
			param.put("processId", processId);
		}
		if (StringUtils.isNotBlank(activityId)) {
			param.put("activityId", activityId);
		}
		if (StringUtils.isNotBlank(scheduledTaskName)) {
			param.put("scheduledTaskName", scheduledTaskName);
		}
		
		return ImmutableMap.copyOf(param);
	}
	
	private String getEmailsAsString(String[] emails) {
		// For example {a@x, b@y} becomes "[a@x, b@y]", and the brackets are then cut off to give
		// "a@x, b@y".
		return removeBracketsFromString(Arrays.toString(emails));
	}
	
	private String removeBracketsFromString(String emails) {
		return emails.substring(1, emails.length() - 1);
	}
}
