package com.valdador.pwfl.workflow.form.documentview.google.drive;

/**
 * The formats into which Google Drive exports a document, with their mime types.
 */
public enum GoogleDriveFileContentFormat {
    PDF("application/pdf"),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    ODT("application/vnd.oasis.opendocument.text"),
    HTML("text/html"),
    TXT("text/plain");

    private final String mimetype;

    GoogleDriveFileContentFormat(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getMimetype() {
        return mimetype;
    }
}
