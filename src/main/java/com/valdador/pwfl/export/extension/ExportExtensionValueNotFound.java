package com.valdador.pwfl.export.extension;

/**
 * Unchecked: the text names no export extension.
 */
public class ExportExtensionValueNotFound extends RuntimeException {

    public ExportExtensionValueNotFound(String message, Throwable cause) {
        super(message, cause);
    }
}
