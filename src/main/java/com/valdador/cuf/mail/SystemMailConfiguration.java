/*
 * Fills a MailConfiguration from the DefaultMailMessageHandler system parameters on every call to
 * getInstance, so a change to those parameters applies from the next call.
 */
package com.valdador.cuf.mail;

import static com.valdador.pwfl.administration.configuration.DefinedSystemParameter.*;

import com.valdador.pwfl.administration.configuration.SystemProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * The mail configuration of the system parameters (DefaultMailMessageHandler), read anew on each
 * call.
 */
public class SystemMailConfiguration extends MailConfiguration {

    public static MailConfiguration getInstance() {
        MailConfiguration configuration = new SystemMailConfiguration();
        configuration.setHost(SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER));
        // The port is kept as the text of the long parameter: 25 becomes "25".
        configuration.setSmtpPort(String.valueOf(SystemProperties.getLong(DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO)));
        configuration.setSmtpAuthEnabled(SystemProperties.getBoolean(DEFAULTMAILMESSAGEHANDLER_SMTPAUTH));
        // The EMAIL parameter is the sender when SOURCEADDRESS is null, empty or only whitespace.
        configuration.setSourceMail(StringUtils.defaultIfBlank(SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_SOURCEADDRESS),
                SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_EMAIL)));
        configuration.setUser(SystemProperties.getString(DEFAULTMAILMESSAGEHANDLER_SMTPUSER));
        configuration.setPassword(SystemProperties.getPassword(DEFAULTMAILMESSAGEHANDLER_USERPASSWORD));
        return configuration;
    }
}
