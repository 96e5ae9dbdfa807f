/*
 * Two output formats, PDF and DOCX, as enum constants.
 */
package com.valdador.pwfl.archive;

public enum WordTemplateOutputFormat {
    PDF,
    DOCX;
}
