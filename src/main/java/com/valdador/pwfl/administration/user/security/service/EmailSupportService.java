/*
 * Declares email helpers tied to users: resolving a user's locale, loading a named template for a
 * locale, validating the email configuration, and a deprecated send method marked for removal.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public interface EmailSupportService {

    Locale getUserLocale(User user);

    @Deprecated(since = "4.2", forRemoval = true)
    void sendEmail(String subject, String contentUrl, InputStream bodyStream, Map<String, String> args);

    InputStream getEmailTemplate(String templateName, Locale locale);

    void validateEmailConfiguration() throws EmailConfigurationException;
}
