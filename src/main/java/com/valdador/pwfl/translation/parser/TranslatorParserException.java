package com.valdador.pwfl.translation.parser;

/**
 * Thrown when a translators file cannot be read.
 */
public class TranslatorParserException extends RuntimeException {

    public TranslatorParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
