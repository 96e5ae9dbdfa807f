/*
 * Copies an archived invoice file to a network folder under a new sequential name when a document
 * event arrives. handleEvent loads the archive document for the event's file and class, then reads
 * the recipient email index. It builds a name from a per-year database sequence plus the source
 * extension, writes that name into the file-name index and saves the document. It then looks up
 * the e-invoice configuration row for the email address to find the target folder. Nothing is
 * copied when the email index is missing, the name is blank, no configuration row exists or its
 * folder is blank; copy errors are logged, not rethrown.
 */
package com.talrarex.util.extension.procesfaktur.docclassscripts;

import com.google.common.io.Files;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.extension.procesfaktur.automatictasks.VerifyInvoiceData;
import com.talrarex.util.virtualtables.Record;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class CopyInvoiceAttachment implements DocumentEventHandler {
	public static Logger log = Logger.getLogger(CopyInvoiceAttachment.class);
	
    /**
     * Holds the recipient address that selects the e-invoice configuration row for the copy
     * target.
     */
    private static final String EMAIL_ADDRESS_INDEX_NAME = "Adres email odbiorcy";
    /**
     * The index that setDocumentIdentifierIndex overwrites with the generated file name.
     */
    public static final String DOCUMENT_ID_INDEX_NAME = "Nazwa pliku";

    public String parm = "";
    
    public CopyInvoiceAttachment() {
	}
    
    /**
     * Konstruktor z parametrem konfiguracyjnym.
     * @param parm
     */
    public CopyInvoiceAttachment(String parm) {
    	this.parm = parm;
	}
    
	@Override
	public void handleEvent(WfActivityTransaction transaction, DocumentEvent documentEvent) {
		log.trace("************************ CopyInvoiceAttachment.handleEvent() ************************");
		DocumentFinder df = FinderFactory.getDocumentFinder();
		
		DocumentService ds = ServiceFactory.getDocumentService();
		DocumentData dd = documentEvent.getDocument();
		
		Long fileId = dd.getLFileId();
		// The document is looked up by both the file id and the document class id taken from the
		// event data.
		WfDocument document = df.findByFileId(fileId, dd.getLDocClassId());

		IndexInfo emailAddressIndex = document.getIndexByName(EMAIL_ADDRESS_INDEX_NAME);
		
		// Documents without the recipient email index are skipped entirely, so no sequence value
		// is consumed for them.
		if(emailAddressIndex != null) {
			// The cast assumes the index value is stored as a String.
			String emailAddress = (String)document.getIndexValue(emailAddressIndex.getId());
			WfFile file = document.getFile();
			
			String sourceFileName = file.getFileName();
			String sourceFilePath = file.getFullPath();
			File sourceFile = new File(sourceFilePath);
			// Generating the name advances the yearly sequence, so each handled document takes a
			// new number even if the copy later fails.
			String destFileName = generateDestFileName(sourceFileName);
			
			
			// The index is written and the document saved before the blank check below, so this
			// update happens whatever name was generated.
			setDocumentIdentifierIndex(document, destFileName, ds);
			
			if(StringUtils.isBlank(destFileName)) {
				log.error("Problem z pobraniem konfiguracji eFaktury - null."); 
			} else {
				Record eFakturaConf = VerifyInvoiceData.getEfakturaConfByEmailAddress(emailAddress);
				if (eFakturaConf != null) {
					// Ścieżka do katalogu sieciowego pobrana z kolumny sciezka_do_katalogu_sieciowego
					String destPath = (String) eFakturaConf.getValue("sciezka_do_katalogu_sieciowego");
					log.debug("sciezka_do_katalogu_sieciowego="+destPath);
					if(StringUtils.isNotBlank(destPath)) {
						// Paths are joined with a backslash; a folder value without a trailing one
						// gets it added before the file name is concatenated.
						if(!destPath.endsWith("\\"))
							destPath += "\\";
						File destFile = new File(destPath+destFileName);
						try {
							log.debug("sourceFile="+sourceFile);
							log.debug("destFile="+destFile);
							// An IOException is only logged, so the event still completes normally
							// when the copy fails.
							Files.copy(sourceFile, destFile);
							log.debug("Kopiowanie powiodło się.");
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
					
		} 
	}

	/**
	 * Generuje nazwę pliku wyjściowego na podstawie rocznej sekwencji
	 * i rozszerzenia pliku źródłowego.
	 * 
	 * @return nazwa pliku.
	 */
	private static String generateDestFileName(String sourceFileName) {
		log.debug("Generowanie nazwy pliku.");
		String name = "";
		
		// Only the text after the last dot becomes the extension: for "faktura.v2.pdf" the array
		// is [faktura, v2, pdf] and "pdf" is used. A name with no dot gives a one-element array,
		// so the whole name becomes the extension.
		String[] sourceFileNameArr = sourceFileName.split("\\.");
		
		// split drops trailing empty strings, so the array is empty only when the name is made
		// entirely of dots; then the empty name is returned.
		if(sourceFileNameArr.length > 0) {
	    	int year = Calendar.getInstance().get(Calendar.YEAR);
			// The year is part of the sequence name, so numbering restarts separately each year;
			// the 15th value of a year for a PDF gives FE_<year>_15.pdf.
			Long seqValue = SequenceUtils.nextValue("pm_electronic_invoice_id_seq_"+year);
			
			name = "FE_"+year+"_" + seqValue+"."+sourceFileNameArr[sourceFileNameArr.length-1]; 
			log.debug("Nazwa pliku wyjściowego: "+name); 
		} else {
			log.error("Problem z wygenerowaniem nazwy pliku wyjściowego - nazwa pliku źródłowego nie posiada rozszerzenia.");
		}
		
		return name;
	}
	
	/**
	 * Ustawia wartość indeksu odpowiedzialnego za nazwę pliku dokumentu faktury
	 * na wygenerowaną wcześniej - destFileName.
	 * 
	 * @param document
	 * @param documentIdentifier
	 * @param documentService
	 */
	private static void setDocumentIdentifierIndex(WfDocument document, String documentIdentifier, DocumentService documentService) {
		log.debug("Ustawienie wartości indeksu "+DOCUMENT_ID_INDEX_NAME+" na wartość: "+documentIdentifier); 
		
		log.debug("Pobranie indeksu "+DOCUMENT_ID_INDEX_NAME);
		// If the document has no such index, the problem is only logged and the document is not
		// saved.
		IndexInfo indexInfo = document.getIndexByName(DOCUMENT_ID_INDEX_NAME);
		if(indexInfo != null) {
			indexInfo.setValue(documentIdentifier);
			documentService.updateDocument(document);
			log.debug("Ustawianie wartości indeksu powiodło się."); 
		} else {
			log.error("Problem z pobraniem indeksu - pusty."); 
		}		
	}
}
