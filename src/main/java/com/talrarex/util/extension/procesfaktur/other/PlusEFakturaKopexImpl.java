/*
 * Tags each file stored from incoming mail with the company mailbox that received it.
 * analyzeMailContent always returns the string true. setMoreIndexesForFile picks the first TO
 * recipient listed in RECIPIENTS and chooses the document class by file type: .eml files go to the
 * invoice message class, all others to the attachment class. It then finds that class's recipient
 * email index and adds an "indexId;address" entry to the given set. Each failure along the way is
 * logged and the set is returned unchanged.
 */
package com.talrarex.util.extension.procesfaktur.other;

import com.talrarex.PlusEFaktura.util.form.PlusEFaktura;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PlusEFakturaKopexImpl implements PlusEFaktura {
	public static Logger log = Logger.getLogger(PlusEFakturaKopexImpl.class);
    private static final String EML_DOC_CLASS = "Wiadomości email - faktury";
    private static final String EMAIL_ATTACHEMENTS_DOC_CLASS = "Wiadomości email - załączniki";
    private static final String EMAIL_ADDRESS_INDEX_NAME = "Adres email odbiorcy";
    
    /**
     * Mailbox addresses compared exactly with each TO recipient; only mail addressed to one of
     * them gets the recipient index.
     */
    private static final String[] RECIPIENTS =  {	"invoices_a@company.example", "invoices_b@company.example",
    												"invoices_c@company.example", "invoices_d@company.example",
    												"invoices_e@company.example", "invoices_f@company.example",
    												"invoices_g@company.example"};
	
	/**
	 * Gives the same result for every message without reading it.
	 */
	public String analyzeMailContent(Message message, Set<String> allIndexes, File file) throws MessagingException {
		return "true";
	}
	
	public Set<String> setMoreIndexesForFile(Message message, Set<String> allIndexes, File file) throws MessagingException {
		log.debug("Ustawienie indeksu \"Adres email odbiorcy\"");
		log.debug("Pobranie odbiorców.");
		Address[] recipients = message.getRecipients(Message.RecipientType.TO);
		
		if(recipients != null && recipients.length > 0) {
			String recipientToSet = null;
			for(Address recipient : recipients) {
				if(recipient != null) {
					// InternetAddress yields the bare address; other Address types fall back to
					// toString.
					String recipientAddress = recipient instanceof InternetAddress
							? ((InternetAddress) recipient).getAddress() : recipient.toString();
					log.debug(recipientAddress);
					// Exact, case-sensitive match on the bare address without display name. The first matching
					// TO recipient wins, and CC is not checked.
					if(Arrays.asList(RECIPIENTS).contains(recipientAddress)) {
						recipientToSet = recipientAddress;
						break;
					}
				} 
			}
			
			if(StringUtils.isNotBlank(recipientToSet)) {
				DocumentClassService dcs = ServiceFactory.getDocumentClassService();
				log.debug("Pobranie klasy dokumentów: Wiadomości email - załączniki");
				DocumentClass emailAttachmentDocumentClass = null;
				
				log.debug("fileName"+file.getName());
				// The class choice depends only on a case-sensitive .eml suffix; any other file,
				// not only a PDF, goes to the attachment class.
				if(isEml(file)) {
					//pliki eml trafiają do klasy dokumentów faktur
					log.debug("EML.");
					emailAttachmentDocumentClass = dcs.getDocumentClass(EML_DOC_CLASS, new String[] {"indexes"});
				} else {
					log.debug("PDF.");
					emailAttachmentDocumentClass = dcs.getDocumentClass(EMAIL_ATTACHEMENTS_DOC_CLASS, new String[] {"indexes"});
				}
				
				if(emailAttachmentDocumentClass != null) {
					log.debug("Pobranie indeksów klasy dokumentów.");
					Set<DocumentClassIndex> indexes = emailAttachmentDocumentClass.getIndexes();
					if(indexes != null && indexes.size() > 0) {
						String recipientIndex = null;
						for(DocumentClassIndex index : indexes) {
							log.debug("indexName="+index.getName());
							if(index.getName().equalsIgnoreCase(EMAIL_ADDRESS_INDEX_NAME)) {
								// The entry is the index id, a semicolon, then the matched
								// address; the index name comparison ignores case.
								recipientIndex = index.getId()+";"+recipientToSet;
								break;
							}
						}
						if(StringUtils.isNotBlank(recipientIndex)) {
							// The caller's set is changed in place and the same set is returned.
							allIndexes.add(recipientIndex);
						} else {
							log.error("Na liście indeksów brak indeksu: "+EMAIL_ADDRESS_INDEX_NAME);
						}
					} else {
						log.error("Problem z pobraniem indeksów - null/empty.");
					}
				} else {
					log.error("Problem z pobraniem klasy dokumentów - null.");
				}
			} else {
				log.error("W liście odbiorców nie występuje adres mailowy skrzynki firmowej.");
			}
		} else {
			log.error("recipients == null or size == 0");
		}
		return allIndexes;
	}
	
	/**
	 * Null files and names not ending in lower-case .eml count as non-EML.
	 */
	private boolean isEml(File file) {
		if(file == null) {
			return false;
		}
		if(!file.getName().endsWith(".eml")) {
			return false;
		}
		
		return true;
	}
}
