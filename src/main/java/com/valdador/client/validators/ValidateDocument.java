package com.valdador.client.validators;

/**
 * The document validator of the contract process (029_valdador's), under the package of the
 * validators that check for its documents (validatorCheckAddingDocument).
 */
public class ValidateDocument extends com.valdador.util.extension.P9001.validators.ValidateDocument {
}
