/*
 * Immutable outcome of one configuration-transfer check: either OK, with no error type or message,
 * or an error carrying both. Instances come only from the ok and error factories.
 */
package com.valdador.pwfl.configuration.validators;

public class ConfigurationTransferValidationResult {

    private final State state;
    private final ConfigurationTransferValidationErrorType errorType;
    private final String errorMessage;

    private ConfigurationTransferValidationResult(State state, ConfigurationTransferValidationErrorType errorType, String errorMessage) {
        this.state = state;
        this.errorMessage = errorMessage;
        this.errorType = errorType;
    }

    public static ConfigurationTransferValidationResult ok() {
        return new ConfigurationTransferValidationResult(State.OK, null, null);
    }

    public static ConfigurationTransferValidationResult error(ConfigurationTransferValidationErrorType errorType, String errorMessage) {
        return new ConfigurationTransferValidationResult(State.ERROR, errorType, errorMessage);
    }

    public boolean isOK() {
        return this.state == State.OK;
    }

    /**
     * OK results report an empty message rather than null, so callers joining messages need no
     * null check.
     */
    public String getErrorMessage() {
        if (isOK()) {
            return "";
        }
        return errorMessage;
    }

    public ConfigurationTransferValidationErrorType getErrorType() {
        return this.errorType;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so an OK result shows null for errorType and errorMessage.
        return "ConfigurationTransferValidationResult [state=" + state + ", errorType=" + errorType + ", errorMessage=" + errorMessage + "]";
    }

    private enum State {
        OK, ERROR
    }
}
