/*
 * Declares the e-mail operations the password services use: picking a user's locale, loading a
 * localized template, sending it and checking configuration.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public interface EmailSupportService {

    Locale getUserLocale(User user);

    void sendEmail(String recipientAddress, String subject, InputStream template, Map<String, String> params);

    InputStream getEmailTemplate(String templatePath, Locale locale);

    void validateEmailConfiguration() throws EmailConfigurationException;
}
