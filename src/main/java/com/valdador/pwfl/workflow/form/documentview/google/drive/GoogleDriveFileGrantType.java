package com.valdador.pwfl.workflow.form.documentview.google.drive;

/**
 * What a grant on a file shared to Google Drive lets do: read it by the named user, or open it
 * by anyone with the link.
 */
public enum GoogleDriveFileGrantType {
    READ, ANYONE
}
