package com.talrarex.email.override;

import java.io.InputStream;

import javax.mail.internet.MimeMessage;

import org.springframework.mail.MailException;
import org.springframework.mail.MailSender;
import org.springframework.mail.javamail.MimeMessagePreparator;

/**
 * This interface overrides org.springframework.mail.javamail.JavaMailSender.
 *
 */
public interface JavaMailSender extends MailSender {
	/**
	 * Create a new JavaMail MimeMessage for the underlying JavaMail Session
	 * of this sender. Needs to be called to create MimeMessage instances
	 * that can be prepared by the client and passed to send(MimeMessage).
	 * @return the new MimeMessage instance
	 * @see #send(javax.mail.internet.MimeMessage)
	 * @see #send(javax.mail.internet.MimeMessage[])
	 */
	MimeMessage createMimeMessage();

	/**
	 * Create a new JavaMail MimeMessage for the underlying JavaMail Session
	 * of this sender, containing the given input stream.
	 * @param contentStream the input stream containing a MIME message
	 * @return the corresponding JavaMail MimeMessage instance
	 * @see #send(javax.mail.internet.MimeMessage)
	 * @see #send(javax.mail.internet.MimeMessage[])
	 */
	MimeMessage createMimeMessage(InputStream contentStream) throws MailException;

	/**
	 * Send the given JavaMail MimeMessage.
	 * The message needs to have been created with createMimeMessage.
	 * @param mimeMessage MimeMessage to send
	 * @see #createMimeMessage
	 */
	void send(MimeMessage mimeMessage) throws MailException;

	/**
	 * Send the given array of JavaMail MimeMessages in batch.
	 * The messages need to have been created with createMimeMessage.
	 * @param mimeMessages MimeMessage objects to send
	 * @see #createMimeMessage
	 */
	void send(MimeMessage... mimeMessages) throws MailException;

	/**
	 * Send the JavaMail MIME message prepared by the given MimeMessagePreparator.
	 * <p>Alternative way to prepare MimeMessage instances, instead of
	 * createMimeMessage and send(MimeMessage) calls.
	 * @param mimeMessagePreparator the preparator to use
	 */
	void send(MimeMessagePreparator mimeMessagePreparator) throws MailException;

	/**
	 * Send the JavaMail MIME messages prepared by the given MimeMessagePreparators.
	 * <p>Alternative way to prepare MimeMessage instances, instead of
	 * createMimeMessage and send(MimeMessage[]) calls.
	 * @param mimeMessagePreparators the preparator to use
	 */
	void send(MimeMessagePreparator... mimeMessagePreparators) throws MailException;

}
