/*
 * Gathers the helpers that the security e-mails need. A user's language comes from the user
 * settings service, and getEmailTemplate uses it to pick a localized HTML template from the
 * classpath. The resulting stream and its arguments go to EmailService as an HTML message.
 * validateEmailConfiguration only reads system parameters and sends nothing, so it reports a
 * missing SMTP server or sender address without needing a user or a template.
 */
package com.valdador.pwfl.administration.user.security.service;

import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.*;

import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The e-mails of the user's security (password recovery, self-unblocking, password assignment):
 * the user's language, the HTML templates under /templates (NAME_LANGUAGE.html, else NAME.html),
 * and the check that the mail server is configured.
 */
@Service
public class EmailSupportServiceImpl implements EmailSupportService {

    @Autowired
    private UserSettingsService userSettingsService;
    @Autowired
    private EmailService emailService;

    /** The user's language setting; Polish when none is set. */
    @Override
    public Locale getUserLocale(User user) {
        // The settings are looked up by user name, and a null result means the user has no
        // language set.
        Locale locale = userSettingsService.getUserLocale(user.getUserName());
        return locale != null ? locale : new Locale("pl");
    }

    /** Sends the body, its args replaced, as HTML to the address given as the second argument. */
    @Override
    @Deprecated(since = "4.2", forRemoval = true)
    public void sendEmail(String subject, String contentUrl, InputStream bodyStream, Map<String, String> args) {
        // The second parameter is used as the recipient, not as a content location, and the
        // message is always flagged as HTML. The method is marked for removal, so new callers
        // should not depend on it.
        emailService.send(EmailMessage.builder().recipient(contentUrl).subject(subject).templateInputStream(bodyStream)
                .params(args).isHtml(true).build());
    }

    @Override
    public InputStream getEmailTemplate(String templateName, Locale locale) {
        // The localized name is tried first: templateName "reset" with a pl or pl_PL locale gives
        // "reset_pl.html", because only the language code is used. A null locale goes straight to
        // the plain name. Class.getResourceAsStream resolves a name without a leading slash
        // relative to this class's package.
        InputStream template = locale == null ? null : getClass().getResourceAsStream(templateName + "_" + locale.getLanguage() + ".html");
        // The fallback covers both a null locale and a language that has no template of its own.
        if (template == null) {
            template = getClass().getResourceAsStream(templateName + ".html");
        }
        // When neither file exists the method fails here rather than returning null, so callers
        // never receive a null stream.
        if (template == null) {
            throw new ServiceException("No e-mail template " + templateName);
        }
        // The stream is open, and the caller must close it.
        return template;
    }

    @Override
    public void validateEmailConfiguration() throws EmailConfigurationException {
        // The SMTP server is checked first, so when both settings are missing only this message is
        // reported.
        if (StringUtils.isBlank(SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER))) {
            throw new EmailConfigurationException("No SMTP server is configured");
        }
        // Either sender parameter is enough. The check fails only when both are blank, for example
        // an empty source address together with an e-mail parameter holding only spaces.
        if (StringUtils.isBlank(SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS))
                && StringUtils.isBlank(SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_EMAIL))) {
            throw new EmailConfigurationException("No sender address is configured");
        }
    }
}
