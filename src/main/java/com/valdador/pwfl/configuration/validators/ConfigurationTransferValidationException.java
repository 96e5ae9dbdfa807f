/*
 * Wraps a list of validation results as an unchecked exception whose message is each result's
 * error message, joined by newlines.
 */
package com.valdador.pwfl.configuration.validators;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationTransferValidationException extends RuntimeException {

    private final List<ConfigurationTransferValidationResult> errors;

    public ConfigurationTransferValidationException(List<ConfigurationTransferValidationResult> errors) {
        this.errors = errors;
    }

    @Override
    public String getMessage() {
        // An OK result contributes an empty string, so it shows up as a blank line in the joined
        // message.
        return errors.stream().map(ConfigurationTransferValidationResult::getErrorMessage)
                .collect(Collectors.joining("\n"));
    }

}
