package com.valdador.pwfl.administration.email.configuration;

import com.valdador.pwfl.support.EditableService;

/**
 * The mail servers that the system sends through; one of them is the default.
 */
public interface EmailConfigurationService extends EditableService<EmailConfiguration, Long> {

    EmailConfiguration getDefaultConfiguration() throws DefaultConfigurationNotFoundException;

    void setAsDefault(Long id);
}
