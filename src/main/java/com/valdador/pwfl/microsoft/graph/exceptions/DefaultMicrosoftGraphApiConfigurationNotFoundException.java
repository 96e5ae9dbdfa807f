package com.valdador.pwfl.microsoft.graph.exceptions;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * No Microsoft Graph configuration is marked as the default one.
 */
public class DefaultMicrosoftGraphApiConfigurationNotFoundException extends ServiceException {

    public DefaultMicrosoftGraphApiConfigurationNotFoundException() {
        super("Brak domyślnej konfiguracji Microsoft Graph Api");
    }
}
