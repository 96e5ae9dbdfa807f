/*
 * Builds each message from its template, replacing every parameter key in the text with its value,
 * then sends it over a JavaMail session created fresh on every call from the
 * DefaultMailMessageHandler parameters, so changed values apply to the next e-mail. The sender is
 * the source address, or the configured e-mail when that is blank.
 */
package com.valdador.pwfl.administration.email;

import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.*;

import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Sends e-mails over SMTP, with the server, account and security that the DefaultMailMessageHandler
 * parameters set.
 */
@Service("emailService")
public class EmailServiceImpl implements EmailService {

    @Override
    public void send(EmailMessage emailMessage) {
        try {
            // The whole template is read as UTF-8 text.
            String body = IOUtils.toString(emailMessage.getTemplateInputStream(), StandardCharsets.UTF_8);
            if (emailMessage.getParams() != null) {
                for (Map.Entry<String, String> param : emailMessage.getParams().entrySet()) {
                    // A plain text replace of every occurrence, in the map's iteration order: with
                    // {user} mapped to admin, "Hi {user}" becomes "Hi admin"; a null value throws
                    // NullPointerException, which is not caught below.
                    body = body.replace(param.getKey(), param.getValue());
                }
            }
            MimeMessage message = new MimeMessage(session());
            // defaultIfBlank falls back when the source address is null, empty or only whitespace.
            String from = StringUtils.defaultIfBlank(SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS),
                    SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_EMAIL));
            message.setFrom(new InternetAddress(from));
            // Every recipient goes in To; a malformed address throws AddressException, a
            // MessagingException, and ends as a ServiceException.
            for (String recipient : emailMessage.getRecipients()) {
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            }
            message.setSubject(emailMessage.getSubject(), "UTF-8");
            message.setText(body, "UTF-8", emailMessage.isHtml() ? "html" : "plain");
            Transport.send(message);
        } catch (IOException | MessagingException e) {
            // Only read and mail errors are wrapped; runtime exceptions pass through unchanged.
            throw new ServiceException("Cannot send the e-mail: " + e.getMessage(), e);
        }
    }

    private Session session() {
        Properties config = new Properties();
        config.put("mail.smtp.host", SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER));
        config.put("mail.smtp.port", String.valueOf(SystemProperties.getLong(DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO)));
        // Unboxed here, so a null Boolean from the lookup would throw NullPointerException.
        boolean auth = SystemProperties.getBoolean(DEFAULTMAILMESSAGEHANDLER_SMTPAUTH);
        config.put("mail.smtp.auth", String.valueOf(auth));
        config.put("mail.smtp.starttls.enable", String.valueOf(SystemProperties.getBoolean(DEFAULTMAILMESSAGEHANDLER_USESTARTTLS)));
        config.put("mail.smtp.ssl.enable", String.valueOf(SystemProperties.getBoolean(DEFAULTMAILMESSAGEHANDLER_USESSL)));
        // One value serves as both connection and read timeout, in milliseconds.
        String timeout = String.valueOf(SystemProperties.getLong(DEFAULTMAILMESSAGEHANDLER_TIMEOUT));
        config.put("mail.smtp.connectiontimeout", timeout);
        config.put("mail.smtp.timeout", timeout);
        if (!auth) {
            return Session.getInstance(config);
        }
        // Credentials come from SMTPUser and UserPassword and are captured by the authenticator,
        // read fresh with each session.
        String user = SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
        String password = SystemProperties.getPassword(DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
        return Session.getInstance(config, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });
    }
}
