/*
 * Lists the template placeholder names. Each constant's string is the key used in MailToPdfMapping
 * and in the ${contents} XPath lookup, so it must match the ${...} text in the DOCX template
 * exactly.
 */
package com.talrarex.PlusEFaktura.util;

public enum MessageProperty {
	ATTACHMENTS			("attachments"),
	ATTACHMENTS_LIST	("attachmentsList"),
	BCC					("bcc"),
	CC					("cc"),
	CONTENTS			("contents"),
	FROM				("from"),
	RECEIVED_DATE		("receivedDate"),
	RECIPIENTS			("recipients"),
	SENT_DATE			("sentDate"),
	SUBJECT				("subject"),
	TO					("to");
	
	private String name;
	
	private MessageProperty(String name){
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	
}
