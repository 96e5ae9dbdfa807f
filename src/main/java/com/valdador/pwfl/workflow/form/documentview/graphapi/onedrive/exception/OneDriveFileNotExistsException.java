package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception;

/**
 * An archive file that has not been put on OneDrive.
 */
public class OneDriveFileNotExistsException extends Exception {

    public OneDriveFileNotExistsException(Long fileId) {
        super("File " + fileId + " is not on OneDrive");
    }
}
