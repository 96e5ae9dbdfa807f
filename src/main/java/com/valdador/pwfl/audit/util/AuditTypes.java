package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Locale;

/**
 * The kinds of events that the audit records, stored under their names.
 */
public enum AuditTypes {
	AUDIT_ABORT_ACTIVITY,
	AUDIT_ACCEPT_ACTIVITY,
	AUDIT_ADD_DELEGATION,
	AUDIT_ADD_DELEGATION_BY_USER,
	AUDIT_AUTOMATIC_LOGOUT,
	AUDIT_AUTO_LOG_IN,
	AUDIT_AUTO_LOG_OUT,
	AUDIT_CONFIG_TRANSFER_IMPORT,
	AUDIT_CONFIG_TRANSFER_IMPORT_PLUGINS,
	AUDIT_CREATE_PROCESS,
	AUDIT_DASHBOARD_LOADED,
	AUDIT_DEACTIVATE_USER,
	AUDIT_DELETE_DELEGATION,
	AUDIT_DELETE_DELEGATION_BY_USER,
	AUDIT_DELETE_VIEW,
	AUDIT_EXPORT,
	AUDIT_GADGET_LOADING,
	AUDIT_LOG_IN,
	AUDIT_LOG_IN_API,
	AUDIT_LOG_IN_API_UNIVERSAL_PASSWORD,
	AUDIT_LOG_IN_UNIVERSAL_PASSWORD,
	AUDIT_LOG_OUT,
	AUDIT_OPEN_ACTIVITY,
	AUDIT_OPEN_USER_ACTIVITIES,
	AUDIT_OPEN_USER_FINISHED_ACTIVITIES,
	AUDIT_RESUME_ACTIVITY,
	AUDIT_RUN_VIEW,
	AUDIT_SAVE_ACTIVITY,
	AUDIT_SAVE_VIEW,
	AUDIT_SEARCH_ACTIVITIES,
	AUDIT_SEARCH_PROCESSES_OR_ACTIVITIES,
	AUDIT_SEND_EMAIL,
	AUDIT_SUSPEND_ACTIVITY,
	AUDIT_UPDATE_DELEGATION,
	AUDIT_UPDATE_DELEGATION_BY_USER,
	AUDIT_VALIDATE_ACTIVITY;

	/**
	 * The type of the given name; an unknown name throws IllegalArgumentException.
	 */
	public static AuditTypes getByName(String name) {
		return valueOf(name);
	}

	/**
	 * The type's name in the locale: the message that the name keys, or the name itself.
	 */
	public static String getTranslatedAuditType(String auditType, Locale locale) {
		return MessageHelper.getMessage(auditType, locale);
	}
}
