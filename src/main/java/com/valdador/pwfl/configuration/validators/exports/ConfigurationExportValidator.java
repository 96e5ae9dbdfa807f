/*
 * Export validation that adds no checks beyond those of its base class.
 */
package com.valdador.pwfl.configuration.validators.exports;

import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorBase;

public class ConfigurationExportValidator extends ConfigurationTransferValidatorBase {
}
