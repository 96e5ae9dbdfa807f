package com.valdador.pwfl.dashboard.internal.gadget.lastActivity;

import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.Arrays;
import java.util.List;

/**
 * List of audit types that should not be viewable on gadget as last activity
 */

public class LastActivityAuditBlacklist {

	/**
	 * Banned audits list.
	 */
	public static final List<String> BLACKLISTED_AUDITS = Arrays.asList(
			AuditTypes.AUDIT_GADGET_LOADING.name(),
			AuditTypes.AUDIT_DASHBOARD_LOADED.name(),
			AuditTypes.AUDIT_LOG_IN.name(),
			AuditTypes.AUDIT_LOG_IN.name(),
			AuditTypes.AUDIT_LOG_IN_API.name(),
			AuditTypes.AUDIT_LOG_IN_UNIVERSAL_PASSWORD.name(),
			AuditTypes.AUDIT_LOG_IN_API_UNIVERSAL_PASSWORD.name(),
			AuditTypes.AUDIT_LOG_OUT.name(),
			AuditTypes.AUDIT_AUTO_LOG_IN.name(),
			AuditTypes.AUDIT_AUTO_LOG_OUT.name(),
			AuditTypes.AUDIT_AUTOMATIC_LOGOUT.name(),
			AuditTypes.AUDIT_OPEN_USER_ACTIVITIES.name(),
			AuditTypes.AUDIT_OPEN_USER_FINISHED_ACTIVITIES.name(),
			AuditTypes.AUDIT_SEARCH_ACTIVITIES.name(),
			AuditTypes.AUDIT_OPEN_ACTIVITY.name(),
			AuditTypes.AUDIT_SEARCH_PROCESSES_OR_ACTIVITIES.name());
	
}
