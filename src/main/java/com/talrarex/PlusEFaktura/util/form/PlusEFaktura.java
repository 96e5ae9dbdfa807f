package com.talrarex.PlusEFaktura.util.form;

import java.io.File;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * A customer's hook into the e-invoice mail reader: whether a message is an invoice, and the
 * indexes ("indexId;value") of a file that the reader stores from it. The mail reader that loads
 * these hooks is not part of this program.
 */
public interface PlusEFaktura {

	String analyzeMailContent(Message message, Set<String> allIndexes, File file) throws MessagingException;

	Set<String> setMoreIndexesForFile(Message message, Set<String> allIndexes, File file) throws MessagingException;
}
