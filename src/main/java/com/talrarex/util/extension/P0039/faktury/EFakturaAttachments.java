/*
 * Accepts every mail attachment and gives each one a single index entry holding the id of the
 * message it came from. The entry is the id of the Id maila index in the E-faktury class and the
 * message id, joined by a semicolon. P0039PreprocessData.attachAttachments searches that same
 * index to find a mail's documents.
 */
package com.talrarex.util.extension.P0039.faktury;

import com.talrarex.PlusEFaktura.util.NonInvoiceAttachmentInfo;
import com.talrarex.PlusEFaktura.util.form.NonInvoiceAttachmentProcessor;
import com.talrarex.util.extension.P0039.plannedTasks.AddAttachmentToProcessTmp;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.mail.Message;

import org.apache.log4j.Logger;

public class EFakturaAttachments implements NonInvoiceAttachmentProcessor{
	public static Logger log = Logger. getLogger( EFakturaAttachments.class ); 

	@Override
	public boolean shouldProcess(Message mail, File invoice, NonInvoiceAttachmentInfo matched) {
		log.debug( "shouldProcess");
		return true;
	}

	@Override
	public Set<String> setIndexes(Message mail, File invoice, NonInvoiceAttachmentInfo matched) {
		log.debug( "setIndexes");
		Set<String> allIndexes= new HashSet<String>();
		//ustawienie indeksu Id Maila
		String id_maila_idx= AddAttachmentToProcessTmp.getIndexId("E-faktury", "Id maila");
		// The set always holds exactly one element of the form "<indexId>;<messageId>", e.g. index
		// id 17 and message id abc give "17;abc".
		allIndexes.add(id_maila_idx + ";" + matched.getCurrentMessageId());
		log.debug( matched.getCurrentMessageId());
		return allIndexes;
	}

}
