/*
 * Declares locale lookup for a user, loading of an email template stream by request name and
 * locale, and sending of an email whose body stream is filled in from a replacements map.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public interface EmailSupportService {

    Locale getUserLocale(User user);

    void sendEmail(final String email, final String subject, final InputStream body, final Map<String, String> replacements);

    InputStream getEmailTemplate(String jasperRequestName, Locale locale);
}
