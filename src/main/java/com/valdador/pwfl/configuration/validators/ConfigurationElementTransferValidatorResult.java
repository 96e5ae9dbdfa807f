package com.valdador.pwfl.configuration.validators;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A fault that a check of a configuration element found, with the message that tells of it.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ConfigurationElementTransferValidatorResult {

    private final String errorMessage;

    public static ConfigurationElementTransferValidatorResult error(String errorMessage) {
        return new ConfigurationElementTransferValidatorResult(errorMessage);
    }
}
