/*
 * Turns a javax.mail Message into an Email. build copies the header fields as text, then addParts
 * walks the MIME tree depth first. It adds every leaf part to the Email's part list in order, and
 * fills in the contents and attachment names as it goes. Contents that are found nowhere become an
 * empty string.
 */
package com.talrarex.PlusEFaktura.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rozklada wiadomosc na czesci (multipart przechodzony rekurencyjnie). Tresc to pierwsza czesc
 * text/plain, ktora nie jest zalacznikiem; zalaczniki to czesci z nazwa pliku lub dyspozycja
 * "attachment".
 */
public class EmailBuilderImpl implements EmailBuilder {

	/**
	 * SimpleDateFormat is not thread-safe, so format creates a new one from this pattern on each
	 * call.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String ADDRESS_JOINER = ", ";

	@Override
	public Email build(Message message) throws MessagingException, IOException {
		final Email email = new Email();
		email.setSubject(StringUtils.defaultString(message.getSubject()));
		email.setFrom(join(message.getFrom()));
		email.setTo(join(message.getRecipients(Message.RecipientType.TO)));
		email.setCc(join(message.getRecipients(Message.RecipientType.CC)));
		email.setBcc(join(message.getRecipients(Message.RecipientType.BCC)));
		email.setRecipients(join(message.getAllRecipients()));
		email.setSentDate(format(message.getSentDate()));
		email.setReceivedDate(format(message.getReceivedDate()));
		addParts(message, email);
		// This must run after addParts, because addParts treats null contents as not yet found. A
		// message with no qualifying text/plain part ends up with empty contents.
		email.setContents(StringUtils.defaultString(email.getContents()));
		return email;
	}

	private void addParts(Part part, Email email) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			final Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				addParts(multipart.getBodyPart(i), email);
			}
			return;
		}
		final String contentType = new ContentType(part.getContentType()).getBaseType().toLowerCase();
		final String fileName = part.getFileName() == null ? null : MimeUtility.decodeText(part.getFileName());
		String disposition = part.getDisposition();
		// A named part with no disposition counts as an attachment unless it is an image. So
		// inline images keep a null disposition and stay out of the attachment list.
		if (fileName != null && disposition == null && !contentType.startsWith("image")) {
			disposition = Part.ATTACHMENT;
		}
		final byte[] content;
		// The bytes are read for every leaf part, attachment or not, so each EmailPart carries its
		// content.
		try (InputStream in = part.getInputStream()) {
			content = IOUtils.toByteArray(in);
		}
		if (Part.ATTACHMENT.equalsIgnoreCase(disposition)) {
			email.getAttachments().add(fileName);
		} else if (email.getContents() == null && "text/plain".equals(contentType)) {
			email.setContents((String) part.getContent());
		}
		final String[] contentIds = part.getHeader("Content-ID");
		// Only the first Content-ID header is used, and the angle brackets are stripped, so
		// <logo01> becomes logo01.
		final String contentId = contentIds == null ? null : StringUtils.strip(contentIds[0].trim(), "<>");
		email.getParts().add(new EmailPart(contentType, disposition, contentId, fileName, content));
	}

	private String join(Address[] addresses) {
		return addresses == null ? "" : StringUtils.join(addresses, ADDRESS_JOINER);
	}

	private String format(Date date) {
		return date == null ? "" : new SimpleDateFormat(DATE_FORMAT).format(date);
	}
}
