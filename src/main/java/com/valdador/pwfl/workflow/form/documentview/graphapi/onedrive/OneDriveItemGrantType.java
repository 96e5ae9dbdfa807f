package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive;

/**
 * What a grant on a file shared to OneDrive lets its user do: read it, or edit it.
 */
public enum OneDriveItemGrantType {
    READ, WRITE
}
