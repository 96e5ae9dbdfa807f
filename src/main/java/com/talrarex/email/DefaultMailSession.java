/*
 * Builds a JavaMail session for sending mail and works out the sender address, both from system
 * parameters. get() reads the server, port, credentials and flags, turns them into JavaMail
 * properties, attaches an authenticator that returns the configured user and password, and can
 * send protocol debug output to the logger. from() and fromPersonal() give the sender address and
 * display text. No state is kept between calls: every call reads the parameters again.
 */
package com.talrarex.email;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.util.logging.LoggerOutputStream;

import java.io.PrintStream;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Factory providing default mail session.
 * 
 */
public class DefaultMailSession {

    private static final Logger logger = LoggerFactory.getLogger(DefaultMailSession.class);
    
    /**
     * @return default mail {@link Session}.
     */
    public static Session get() {
        String smtpmailserver = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
        // Each typed parameter is turned into text, so a true Boolean becomes "true" and passes
        // the case-insensitive checks below.
        String smtpport = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO)
                .toString();
        String smtpuser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
        String password = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
        String smtpAuth = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH)
                                          .toString();
        String useSsl = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL)
                                        .toString();
        String startTls = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS)
                                          .toString();
        String debug = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_DEBUG).toString();

        Properties config = new Properties();
        config.put("mail.user", smtpuser);
        config.put("mail.password", password);
        config.put("mail.host", smtpmailserver);
        // The POP3 store protocol and port 110 are fixed values, not taken from parameters.
        config.put("mail.store.protocol", "pop3");
        config.put("mail.transport.protocol", "smtp");
        config.put("mail.smtp.port", smtpport);
        config.put("mail.pop.port", "110");
        // Both timeouts come from MailClient.TIMEOUT, which is read once when MailClient is
        // initialised. A later change to that parameter does not reach this method, unlike the
        // values read above.
        config.put("mail.smtp.connectiontimeout", MailClient.TIMEOUT);
        config.put("mail.smtp.timeout", MailClient.TIMEOUT);
        // The SSL and STARTTLS settings apply whether authentication is on or off.
        if (smtpAuth.compareToIgnoreCase("true") == 0) {
            config.put("mail.smtp.auth", "true");
        }
        if (useSsl.compareToIgnoreCase("true") == 0) {
                // The SSL socket factory is bound to the SMTP port, so the connection is encrypted
                // from the start. Fallback "false" stops a retry on a plain socket if SSL fails.
                config.put("mail.smtp.socketFactory.port", smtpport);
                config.put("mail.smtp.socketFactory.class","javax.net.ssl.SSLSocketFactory");
                config.put("mail.smtp.socketFactory.fallback", "false");
        }
        if (startTls.compareToIgnoreCase("true") == 0) {
            config.put("mail.smtp.starttls.enable","true");
        }
        
        // The authenticator returns the same user and password captured above, so the session has
        // credentials whenever the server asks for them.
        Authenticator authenticator = new Authenticator(){
            @Override
            protected PasswordAuthentication getPasswordAuthentication(){
                return new PasswordAuthentication(smtpuser, password);
            }
        };
        // getInstance builds a new session on every call, so sessions from different calls do not
        // share settings.
        Session session = Session.getInstance(config, authenticator);        
        if (Boolean.valueOf(debug)) {
            session.setDebug(true);
            // Debug output goes to the class logger instead of the session's default debug stream.
            session.setDebugOut(new PrintStream(new LoggerOutputStream(logger)));
        }
        return session;
    }

    /**
     * @return if parameter {@link DefinedSystemParameter#DEFAULTMAILMESSAGEHANDLER_EMAIL} is not blank it's value
     *         returned. Else if following parameters:
     *         {@link DefinedSystemParameter#DEFAULTMAILMESSAGEHANDLER_USER} and
     *         {@link DefinedSystemParameter#DEFAULTMAILMESSAGEHANDLER_MAILSERVER}
     *         are also not blank sender address is composed as:
     *         [user]@[mailserver] else the value of
     *         {@link DefinedSystemParameter#DEFAULTMAILMESSAGEHANDLER_EMAIL} is returned.
     */    
    public static String from() {
        String email = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
        // With the email parameter blank, user "alerts" and server "host" give "alerts@host". If
        // either of those is blank, the blank email value is returned unchanged.
        if (!StringUtils.hasText(email)) {
            String fromUser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USER);
            String fromMailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_MAILSERVER);
            if (StringUtils.hasText(fromUser) && StringUtils.hasText(fromMailServer)) {
                email = fromUser + "@" + fromMailServer;
            } 
        }
        return email;
    }
    
    /**
     * @return value of {@link DefinedSystemParameter#DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS}.
     */
    public static String fromPersonal() {
        return SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS);
    }
    
}
