/*
 * Builds and sends one HTML mail. It reads the template as UTF-8 and replaces its @name@
 * placeholders. It addresses the mail from the configuration's source address to each recipient,
 * and adds the attachments. It then sends the mail through a session built from the configuration.
 * A new session is made for each send, with an authenticator only when SMTP auth is enabled.
 */
package com.valdador.cuf.mail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.springframework.stereotype.Component;

import lombok.SneakyThrows;

/**
 * Sends a template mail over SMTP: the template file's text with each @name@ replaced by the value
 * of that variable (as the notification templates are filled), as HTML, with the files attached.
 */
@Component
public class MailSender {

    /** Its callers declare no checked exception (007's tools call it so): a failed read or send is thrown as it is, undeclared. */
    @SneakyThrows({ IOException.class, MessagingException.class })
    public void send(MailConfiguration configuration, TemplateMailContent content, List<String> recipients) {
        // The whole template is read at once, so a missing file throws IOException before any
        // session or message exists.
        String body = new String(Files.readAllBytes(Paths.get(content.getTemplatePath())), StandardCharsets.UTF_8);
        if (content.getVariables() != null) {
            for (Map.Entry<String, String> variable : content.getVariables().entrySet()) {
                // A null value leaves its placeholder as written. Replacement is literal and
                // follows the map's iteration order, so a value that itself contains @other@ is
                // replaced again if the variable other comes later.
                if (variable.getValue() != null) {
                    body = body.replace("@" + variable.getKey() + "@", variable.getValue());
                }
            }
        }
        MimeMessage message = new MimeMessage(session(configuration));
        message.setFrom(new InternetAddress(configuration.getSourceMail()));
        for (String recipient : recipients) {
            // All recipients go on the To line of the one message, so each of them sees the
            // others.
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
        }
        message.setSubject(content.getSubject(), "UTF-8");
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        // The filled template is the first part, marked as HTML in UTF-8. Attachments follow in
        // list order.
        text.setText(body, "UTF-8", "html");
        parts.addBodyPart(text);
        if (content.getAttachments() != null) {
            for (String path : content.getAttachments()) {
                MimeBodyPart attachment = new MimeBodyPart();
                attachment.attachFile(new File(path));
                parts.addBodyPart(attachment);
            }
        }
        message.setContent(parts);
        Transport.send(message);
    }

    private Session session(MailConfiguration configuration) {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", configuration.getHost());
        properties.put("mail.smtp.port", configuration.getSmtpPort());
        // mail.smtp.auth is set to the text "true" or "false". Without auth, no Authenticator is
        // given, so user and password go unused.
        properties.put("mail.smtp.auth", String.valueOf(configuration.isSmtpAuthEnabled()));
        if (!configuration.isSmtpAuthEnabled()) {
            return Session.getInstance(properties);
        }
        return Session.getInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // The session calls this when the server asks for credentials, handing over the
                // configured user and password.
                return new PasswordAuthentication(configuration.getUser(), configuration.getPassword());
            }
        });
    }
}
