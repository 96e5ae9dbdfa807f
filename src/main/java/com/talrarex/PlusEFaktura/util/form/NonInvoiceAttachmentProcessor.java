package com.talrarex.PlusEFaktura.util.form;

import com.talrarex.PlusEFaktura.util.NonInvoiceAttachmentInfo;

import java.io.File;
import java.util.Set;

import javax.mail.Message;

/**
 * A customer's hook into the e-invoice mail reader for the attachments of a mail that are not
 * invoices: whether to store one beside the invoice, and its indexes ("indexId;value"). The mail
 * reader that loads these hooks is not part of this program.
 */
public interface NonInvoiceAttachmentProcessor {

	boolean shouldProcess(Message mail, File invoice, NonInvoiceAttachmentInfo matched);

	Set<String> setIndexes(Message mail, File invoice, NonInvoiceAttachmentInfo matched);
}
