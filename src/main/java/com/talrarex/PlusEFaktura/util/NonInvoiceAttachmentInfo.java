package com.talrarex.PlusEFaktura.util;

/**
 * What the e-invoice mail reader tells a {@link com.talrarex.PlusEFaktura.util.form.NonInvoiceAttachmentProcessor}
 * of an attachment that is not an invoice: the id of the message that it came in.
 */
public class NonInvoiceAttachmentInfo {

	private final String currentMessageId;

	public NonInvoiceAttachmentInfo(String currentMessageId) {
		this.currentMessageId = currentMessageId;
	}

	public String getCurrentMessageId() {
		return currentMessageId;
	}
}
