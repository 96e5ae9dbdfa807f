/*
 * Maps audited request targets to named actions. Each constant holds the string a request is
 * matched against, and getByUrl turns such a string back into its constant. Most values are short
 * request paths, some with slashes. A few, such as those for login, notification settings, module
 * install, license load, package management and scheduled tasks, are fully qualified class names.
 * Lookup walks the constants in declaration order and falls back to UNKNOWN, so declaration order
 * decides which constant wins when two share a value.
 */
package com.valdador.pwfl.audit.util;

public enum AuditUrls {

	/**
	 * This value is a fully qualified class name rather than a short path, so getByUrl matches it
	 * only when the caller passes that exact string.
	 */
	LOGIN("com.talrarex.servlet.authorization.UserAuthorizationServlet"),
	LOGOUT("Logout"),
	SAVE_ACTIVITY_FORM("SaveActivityForm"),
	ACCEPT_ACTIVITY("form/accept"),
	ADVANCE_PROCESS_SEARCH("AdvanceProcessSearch"),
	PROCESS_ACTIVITY("ProcesActivity"),
	SEARCH_DOC_CLASSES("SearchDocClasses"),
	SEARCH_LINKS("SearchLinks"),
	
	ADD_USER("AddUser"),
	IMPORT_LDAP_USER("ImportLDAPUser"),
	CHANGE_USER("ChangeUser"),
	DELETE_USER("DeleteUser"),
	SEARCH_USER("SearchUser"),
	
	ADD_GROUP("AddGroup"),
	UPDATE_GROUP("UpdateGroup"),
	DELETE_GROUP("DeleteGroup"),
	
	ADD_SYSTEM_PROTECTION("AddSystemProtection"),
	DELETE_SYSTEM_PROTECTION("DeleteSystemProtection"),
	DELETE_FLAT_SYSTEM_PROTECTION("DeleteFlatSystemProtection"),
	
	ADD_DELEGATION("AddDelegation"),
	DELETE_DELEGATION("DeleteDelegation"),
	
	ADD_POSITION("AddPosition"),
	CHANGE_POSITION("ChangePosition"),
	DELETE_POSITION("DeletePosition"),
	DELETE_ROLE_FROM_POSITION("DeletePositionRole"),
	SEARCH_POSITION("SearchPosition"),
	
	ADD_ORG_UNIT("AddOrgUnit"),
	CHANGE_ORG_UNIT("ChangeOrgUnit"),
	DELETE_ORG_UNIT("DeleteOrgUnit"),
	SEARCH_ORG_UNIT("SearchOrgUnit"),
	
	ADD_DOC_CLASS("AddDocClass"),
	CHANGE_DOC_CLASS("ChangeDocClass"),
	DELETE_DOC_CLASS("DeleteDocClass"),
	ADD_LINK("AddLink"),
	CHANGE_LINK("ChangeLink"),
	DELETE_LINK("DeleteLink"),
	ADD_DIRECTORY("AddDirectory"),
	DELETE_DIRECTORY("DeleteDirectory"),
	ADD_DEVICE("AddDevice"),
	DELETE_DEVICE("DeleteDevice"),
	ADD_DOMAIN("AddDomain"),
	CHANGE_DOMAIN("ChangeDomain"),
	DELETE_DOMAIN("DeleteDomain"),
	STATS("Stats"),
	UPLOAD_FILE("UploadFile"),
	/**
	 * UPLOAD_FILE_FROM_PROCESS and UPLOAD_FILE_FROM_ARCHIVE hold the same path. getByUrl on that
	 * path always returns this earlier constant, so the archive one can be reached only by naming
	 * it directly.
	 */
	UPLOAD_FILE_FROM_PROCESS("form/documents/upload"),
	UPLOAD_FILE_FROM_ARCHIVE("form/documents/upload"),
	/**
	 * The archive and process variants of this action use different value forms: the archive
	 * check-out is a bare name, while the process one sits under the form/documents path.
	 */
	CHECKOUT_FILE_FROM_ARCHIVE("CheckOutFile"),
	CHECKOUT_FILE_FROM_PROCESS("form/documents/checkOut"),
	SHOW_VIEW_SETTINGS("ShowViewSettings"),
	CREATE_PROCESS("CreateProcess"),
	PROCESS_FLOW_ACCEPT_ACTIVITY("processFlow/acceptActivity"),
	FORM_SAVE("form/save"),
	DOCUMENTS_UPLOAD("documents/upload"),
	
	ADD_NOTIFICATION("AddNotification"),
	CHANGE_NOTIFICATION("ChangeNotification"),
	DELETE_NOTIFICATION("DeleteNotification"),
	
	ADD_DOCUMENT_TEMPLATE("AddDocumentTemplate"),
	DELETE_DOCUMENT_TEMPLATE("DeleteDocumentTemplate"),
	ADD_DOC_CLASS_INDEX("AddIndex"),
	CHANGE_DOC_CLASS_INDEX("ChangeIndex"),
	DELETE_DOC_CLASS_INDEX("DeleteIndex"),
	USER_NOTIFICATIONS("com.talrarex.servlet.notifications.NotificationConfigurationGridServlet"),
	
	ADD_DOC_CLASS_ACTION("AddAction"),
	CHANGE_DOC_CLASS_ACTION("ChangeAction"),
	DELETE_DOC_CLASS_ACTION("DeleteAction"),
	ADD_PROCESS_PROTECTION("AddProcessProtection"),
	DELETE_PROCESS_PROTECTION("DeleteProcessProtection"),
	
	INSTALL_MODULE("com.talrarex.servlet.plugins.InstallPluginServlet"),
	UNINSTALL_MODULE("UninstallPlugin"),
	ADD_USER_TO_GROUP("AddUserToGroup"),
	DELETE_USER_FROM_GROUP("DeleteUserFromGroup"),
	
	ADD_COMMENT_TO_ACTIVITY("form/comments/add"),
	DELETE_COMMENT_FROM_ACTIVITY("form/comments/delete"),
	ADD_GROUP_TO_USER("AddGroupToUser"),
	DELETE_DOCUMENT_FROM_PROCESS("DeleteDocumentFromProcess"),
	PROCESS_DETAILS("ShowProcessHistory"),
	ACTIVITY_DETAILS("ShowDetailHistory"),
	CHECK_IN_DOCUMENT_FROM_ACTIVITY("form/documents/checkIn"),
	CHECK_IN_DOCUMENT_FROM_ARCHIVE("CheckInFileSubmit"),
	
	DELETE_DOCUMENT_FROM_ARCHIVE("DeleteDocument"),
	DELETE_SEARCHED_DOCUMENTS("DeleteSearchedDocuments"),
	
	DEACTIVATE_USER("userdeactivation/deactivate"),
	ACTIVATE_USER("ActivateUser"), 
	EDIT_DEACTIVATED_USER("userdeactivation/change"), 
	CHANGE_DOCUMENT_INDEXES("ChangeDocument"), 
	DELETE_PROCESS("DeleteProcess"), 
	ABORT_PROCESS("AbortProcess"), 
	SUSPEND_ACTIVITY("SuspendActivity"), 
	ABORT_ACTIVITY("AbortActivity"), 
	SAVE_VIEW("SaveAdvanceSearchForm"),
	ACCEPT_MANY_ACTIVITIES("AcceptManyActivities"),
	ADD_DOCUMENT_VIEW("AddDocumentView"),
	CHANGE_DOCUMENT_VIEW("ChangeDocumentView"),
	DELETE_DOCUMENT_VIEW("DeleteDocumentView"),
	RUN_VIEW("SearchViewFromUserView"),
	SAVE_PROCESS_SETTING("SaveProcessSettings"),
	LOAD_LICENSE("com.valdador.pwfl.servlet.LicenseLoad"),

	ADD_DOC_CLASS_PROTECTION("AddDocClassProtection"),
	CHANGE_DOC_CLASS_PROTECTION("ChangeDocClassProtection"),
	DELETE_DOC_CLASS_PROTECTION("DeleteDocClassProtection"),

	ADD_LINK_INDEX("AddLinkIndex"),
	CHANGE_LINK_INDEX("ChangeLinkIndex"),
	DELETE_LINK_INDEX("DeleteLinkIndex"),

	ADD_LINK_CONNECTION("AddLinkConnection"),
	DELETE_LINK_CONNECTION("DeleteLinkConnection"),

	ADD_LINK_PROTECTION("AddLinkProtection"),
	CHANGE_LINK_PROTECTION("ChangeLinkProtection"),
	DELETE_LINK_PROTECTION("DeleteLinkProtection"),
	
	CHANGE_PASSWORD("ShowUserInfo"), 
	
	PACKAGE_MANAGEMENT("com.talrarex.servlet.packages.PackageManagementServlet"),
	
	ADD_REPORT("SaveReport"),
	ADD_JASPER_REPORT("JasperReportCreate"),
	RUN_REPORT("ReportCreate"),
	RUN_REPORT_SQL("SQLReportCreate"),
	RUN_SAVED_REPORT("CreateSavedReport"),
	FILTER_REPORT("ReportFilter"),
	
	ADD_MODULE_RIGHT("AddPluginRight"),
	DELETE_MODULE_RIGHT("DeletePluginRight"),
	
	ADD_SCHEDULED_TASK("com.talrarex.servlet.scheduledTasks.NewScheduledTaskServlet"),
	MANAGE_SCHEDULED_TASK("com.talrarex.servlet.scheduledTasks.ScheduledTasksServlet"),
	
	INSTALL_PLUGIN("plugins/install"),
	UPDATE_PLUGIN("plugins/update"),
	START_PLUGIN("plugins/start"),
	STOP_PLUGIN("plugins/stop"),
	/**
	 * DELETE_PLUGIN holds only the prefix that the other plugin paths share. Matching is exact, so
	 * plugins/install maps to INSTALL_PLUGIN, not to this constant.
	 */
	DELETE_PLUGIN("plugins"),
	
	AUTO_LOGIN("AutoLogin"),
	AUTO_LOGOUT("heartbeat"),
	
	CREATE_SYSTEM_PARAMETER("system/parameters/create"),
	REMOVE_SYSTEM_PARAMETER("system/parameters/delete"),
	CHANGE_SYSTEM_PARAMETER("system/parameters/update/multiple"),
	/**
	 * UNKNOWN is what getByUrl returns when no other value matches.
	 */
	UNKNOWN("");
	
	/**
	 * Set once by the constructor and never reassigned in this enum.
	 */
	private String url;
	
	private AuditUrls(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	/**
	 * String.compareTo returns zero only for equal strings, so matching is case-sensitive and
	 * exact. SaveActivityForm matches, while saveactivityform or SaveActivityForm/ falls to
	 * UNKNOWN. A null argument throws NullPointerException at the first comparison. values()
	 * builds a new array on each call, so every lookup is a linear scan.
	 */
	public static AuditUrls getByUrl(String url) {
		for (AuditUrls auditUrl : AuditUrls.values()) {
			if (auditUrl.getUrl().compareTo(url) == 0) {
				return auditUrl;
			}
		}
		return UNKNOWN;
	}
}
