package com.valdador.pwfl.workflow.form.documentview.google.drive;

/**
 * What a grant on a file shared to Google Drive lets do: read it by the named user, or open it
 * by anyone with the link.
 */
public enum GoogleDriveFileGrantType {
    READ("reader"), ANYONE("reader");

    private final String googleGrantValue;

    GoogleDriveFileGrantType(String googleGrantValue) {
        this.googleGrantValue = googleGrantValue;
    }

    /** The role of the Drive permission that the grant gives. */
    public String getGoogleGrantValue() {
        return googleGrantValue;
    }
}
