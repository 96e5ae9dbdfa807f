/*
 * Export formats, each mapped to its file extension.
 */
package com.valdador.pwfl.export.extension;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public enum ExportExtension {
    CSV("csv"), EXCEL("xlsx"), PDF("pdf");

    private String extension;

    /**
     * Matches the upper-cased input against constant names, so "pdf" gives PDF. Null or unmatched
     * input is wrapped in ExportExtensionValueNotFound.
     */
    public static ExportExtension getExportExtension(String exportExtension) {
        try {
            return valueOf(exportExtension.toUpperCase());
        } catch (Exception e) {
            throw new ExportExtensionValueNotFound("Export extension value not found", e);
        }
    }

    public String getExtension() {
        return extension;
    }
}
