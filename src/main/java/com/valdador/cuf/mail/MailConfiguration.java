package com.valdador.cuf.mail;

import lombok.Getter;
import lombok.Setter;

/**
 * The SMTP server, account and sender address through which a mail is sent.
 */
@Getter
@Setter
public class MailConfiguration {
    private String host;
    private String smtpPort;
    private boolean smtpAuthEnabled;
    private String sourceMail;
    private String user;
    private String password;
}
