package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception;

/**
 * OneDrive refused to remove the grants of an item.
 */
public class OneDriveRemoveGrantsException extends Exception {

    public OneDriveRemoveGrantsException(Throwable cause) {
        super(cause);
    }
}
