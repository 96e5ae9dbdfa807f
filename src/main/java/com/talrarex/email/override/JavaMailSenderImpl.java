package com.talrarex.email.override;

/**
 * The mail sender of the overridden {@link JavaMailSender} interface: Spring's JavaMail sender,
 * which holds every member that the interface names.
 */
public class JavaMailSenderImpl extends org.springframework.mail.javamail.JavaMailSenderImpl implements JavaMailSender {
}
