package com.valdador.pwfl.experimental.exception;

/**
 * Thrown when a feature flag is set that neither the properties file nor ExperimentalFeature
 * knows.
 */
public class FeatureNotFoundException extends RuntimeException {
    public FeatureNotFoundException(String message) {
        super(message);
    }
}
