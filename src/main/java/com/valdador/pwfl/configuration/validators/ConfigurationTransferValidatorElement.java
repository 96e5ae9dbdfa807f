package com.valdador.pwfl.configuration.validators;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;

import java.util.List;

/**
 * One check of a configuration that is exported or imported; it returns the faults that it found.
 */
public interface ConfigurationTransferValidatorElement {

    List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config);
}
