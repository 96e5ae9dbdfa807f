package com.valdador.pwfl.configuration;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;

import java.util.List;

/**
 * A check of one kind of element of a configuration before it is imported; it returns the faults
 * that it found.
 */
public interface ConfigurationElementTransferValidator {

    List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config);
}
