package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive;

/**
 * The formats into which OneDrive converts a file's content, under the names that its format
 * parameter takes.
 */
public enum OneDriveItemContentFormat {
    PDF("pdf"), HTML("html"), JPG("jpg"), GLB("glb");

    private final String format;

    OneDriveItemContentFormat(String format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return format;
    }
}
