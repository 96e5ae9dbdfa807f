/*
 * Holds a mail message as plain text fields and two lists, ready to fill a template.
 * EmailBuilderImpl sets each text field and adds file names and parts to the two lists through
 * their getters, because the lists have no setters.
 */
package com.talrarex.PlusEFaktura.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Wiadomosc e-mail w postaci do wypelnienia szablonu: adresy i daty jako tekst, tresc tekstowa,
 * nazwy zalacznikow i wszystkie czesci wiadomosci.
 */
public class Email {

	private String subject;
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String recipients;
	/**
	 * EmailBuilderImpl sets this as yyyy-MM-dd HH:mm:ss in the default time zone, or as an empty
	 * string when the message has no date.
	 */
	private String sentDate;
	private String receivedDate;
	private String contents;
	/**
	 * The list is final and never replaced, so callers add to it through the getter. A name can be
	 * null when a part has an attachment disposition but no file name.
	 */
	private final List<String> attachments = new ArrayList<String>();
	private final List<EmailPart> parts = new ArrayList<EmailPart>();

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getSentDate() {
		return sentDate;
	}

	public void setSentDate(String sentDate) {
		this.sentDate = sentDate;
	}

	public String getReceivedDate() {
		return receivedDate;
	}

	public void setReceivedDate(String receivedDate) {
		this.receivedDate = receivedDate;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public List<String> getAttachments() {
		return attachments;
	}

	public List<EmailPart> getParts() {
		return parts;
	}
}
