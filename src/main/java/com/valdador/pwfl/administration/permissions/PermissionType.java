/*
 * Lists the permission kinds; each constant holds a dotted path string that Lombok exposes through
 * getPath.
 */
package com.valdador.pwfl.administration.permissions;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum PermissionType {
    SYSTEM("System"),
    SYSTEM_ADMIN("System.Admin"),
    ARCHIVE("System.Archive"),
    DOC_CLASSES("System.Archive.DocClasses"),
    LINKS("System.Archive.Links"),
    WORKFLOW("System.Workflow"),
    PROCESSES_CREATE("System.Workflow.Processes.create"),
    PROCESSES_VIEW("System.Workflow.Processes.view"),
    STATS("System.Workflow.Processes.stats"),
    HISTORY("System.Workflow.Processes.history"),
    CALENDAR("System.Workflow.Calendar"),
    REPORTS("System.Reports"),
    USER_ACCOUNT("System.UserAccount"),
    PLUGINS("system.plugins"),
    VIEWS("System.Views"),
    HIDE_SYSTEM_DASHBOARD("hidesystemdashboard");

    /**
     * Most paths nest under "System", but PLUGINS is spelled with a lowercase "system" and
     * HIDE_SYSTEM_DASHBOARD has no prefix, so exact-string comparisons must use these spellings.
     */
    private final String path;
}
