/*
 * Builds a one-row CSV export of an invoice's process data and delivers it both to the document
 * archive and to a directory on disk. execute reads the process context, makes the invoice number
 * usable in a file name and shortens the verifier login. It then has getFileContent fill a
 * 19-column row through CSVGenerator and archives the stream as a csv document attached to the
 * current activity. Next it copies the archived file's bytes with saveAsFile to a name built from
 * login and invoice number. The flag wygnerowano_plik is set and the context saved only after the
 * copy succeeds, so an exception at any earlier step leaves the flag unset.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.talrarex.util.extension.P0050.platnosci.CSVGenerator;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class InterfejsDoQadKsiegowanie {

	public static String emptyVal = "-";
	/**
	 * Target directory only; execute appends the login, an underscore, the invoice number and the
	 * .csv extension.
	 */
	static final String TO_FILE_PATH_WITHOUT_NAME = "/mnt/PLAN/WFOut/";
	
	public static Logger log = Logger.getLogger(InterfejsDoQadKsiegowanie.class);
	
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) throws Exception{
		log.debug("****** InterfejsDoQadKsiegowanie void execute ******");
		
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		//Pobierz dane procesowe
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);
		String sWeryfikujacyFaktureLogin = (String) mProcessMap.get("weryfikujacy_fakture_login");
		String sNrFaktury = (String) mProcessMap.get("nr_faktury");
		
		// Slashes and backslashes become underscores so the number cannot add directory levels to
		// the output path, e.g. FV/12\7 becomes FV_12_7; a missing nr_faktury throws here, before
		// anything is archived.
		sNrFaktury = sNrFaktury.replace("\\", "_");
		sNrFaktury = sNrFaktury.replace("/", "_");
		
		//Skrouc do 4 znakow
		sWeryfikujacyFaktureLogin = convertLoginToQadFormat(sWeryfikujacyFaktureLogin);
		
		//Wygeneruj plik
		InputStream fileStream = getFileContent(mProcessMap,sWeryfikujacyFaktureLogin);
		
		//Zapisz do archiwum
		WfDocument wfDocument = P0050Tools.saveInArchive(fileStream, "Pliki CSV", "admin","csv", new HashMap<String,Object>());
		
		// The document must be archived first, because both the attachment and the disk copy use
		// the WfDocument returned by the archive call.
		DocumentService documentService = ServiceFactory.getDocumentService();
		
		//Dodaj dokument do procesu
		documentService.attachDocumentToProcess(wfDocument,"admin",sProcessId,sActivityId);
		
		//Zapisz do serwera plikow
		String sFullFilePath = TO_FILE_PATH_WITHOUT_NAME+sWeryfikujacyFaktureLogin+"_"+sNrFaktury+".csv";
		// Example: login kowalski shortened to kowa and number FV/1 give
		// /mnt/PLAN/WFOut/kowa_FV_1.csv.
		log.debug("Ścieżka do pliku: "+sFullFilePath);
		saveAsFile(wfDocument.getFile().getFullPath(), sFullFilePath);
		
		// Reached only when archiving, attaching and copying all completed without an exception.
		mProcessMap.put("wygnerowano_plik", "TAK");
		
		processService.setProcessContext(sProcessId, mProcessMap);
		
	}
	
	/**
	 * Skraca wartość do 4 znaków wymaganych przez QAD 
	 * @param sLogin
	 * @return
	 */
	private static String convertLoginToQadFormat(String sLogin){
		// substring throws for logins shorter than four characters or null, and the catch blocks
		// then return the input unchanged: kowalski gives kowa, abc stays abc, null stays null.
		String sResult = sLogin;
		try{
			sResult = sLogin.substring(0, 4);
		}catch(Exception e){
			
		}catch(Throwable e){
			
		}
		return sResult;
	}
	
	/**
	 * Generuje plik CSV na podstawie danych procesowych
	 * 
	 * @param mProcessMap dane procesowe
	 */
	private static InputStream getFileContent(Map<String, Object> mProcessMap, String sLoginKs){
		// One row of 19 columns, passing a double quote and a semicolon; columns 4 and 5 are
		// constant empty values and column 18 carries the already shortened login instead of a
		// process field.
		CSVGenerator csvGen = new CSVGenerator(1,19,mProcessMap,"\"",";");
		
		csvGen.setColumnValues(0, "nr_barcode");
		csvGen.setColumnValues(1, "identyfikator");
		csvGen.setColumnValues(2, "kod_dostawcy");
		csvGen.setColumnValues(3, "data_ksiegowania");
		csvGen.setConstColumnValues(4, "");
		csvGen.setConstColumnValues(5, "");
		csvGen.setColumnValues(6, "nr_faktury");
		csvGen.setColumnValues(7, "warunek_platnosci");
		csvGen.setColumnValues(8, "termin_platnosci");
		csvGen.setColumnValues(9, "konto");
		csvGen.setColumnValues(10, "subkonto");
		csvGen.setColumnValues(11, "mpk");
		csvGen.setColumnValues(12, "waluta");
		csvGen.setColumnValues(13, "kurs_wymiany");
		csvGen.setColumnValues(14, "rejestr_vat");
		csvGen.setColumnValues(15, "srodowisko_podatkowe");
		csvGen.setColumnValues(16, "klasa_vat");
		csvGen.setColumnValues(17, "kwota_brutto_w_walucie");
		csvGen.setConstColumnValues(18, sLoginKs);
		
		return csvGen.generateCSV();
	}
	
	/**
	 * Fills seven columns, three of them dates read from the named process fields and rewritten by
	 * getDateInQudFormat, and renders them with toString("").
	 */
	private static String getFifthLine(Map<String, Object> mProcessMap){
		CSVGenerator gen = new CSVGenerator(1, 7, mProcessMap,"\""," "); 
		
		//Kwota netto + jej idx miejsce
		gen.setColumnValues(0, "kwota_netto_w_walucie","");
		//Dostawca
		gen.setColumnValues(1, "kod_dostawcy");
		//Data ks na rozwidleniu
		gen.setConstColumnValues(2, getDateInQudFormat(mProcessMap,"data_ksiegowania"));
		//DOCID - jakie wartości wstawić?
		gen.setConstColumnValues(3, getDateInQudFormat(mProcessMap,"data_podatku"));
		//EXCHAGANGE RATE DATE?
		gen.setConstColumnValues(4, getDateInQudFormat(mProcessMap,"data_potwierdzenia"));
		//AUTH COUNTRY
		gen.setColumnValues(5, "spolka");
		//Stała wartość -
		gen.setConstColumnValues(6, "-","");
			
		return gen.toString("");
	}
	
	private static String getSixthLine(Map<String, Object> mProcessMap){
		// Only columns 0, 3, 4, 5, 9, 10 and 11 of the 22 are set here; the rest keep whatever
		// CSVGenerator puts in unset columns.
		CSVGenerator gen = new CSVGenerator(1,22,mProcessMap,"", " ", "-");
		//DOMAIN - waluta
		gen.setColumnValues(0, "waluta", "\"");
		//IDX2 - je gen na rozwidleniu
		gen.setColumnValues(3, "nr_barcode", "\"");
		
		//DUE DATE - data ks na rozwidleniu
		gen.setConstColumnValues(4, getDateInQudFormat(mProcessMap,"data_ksiegowania"), "\"");
		
		//TERMS OF AUTH - ? (np. 120NT00)
		gen.setConstColumnValues(5, "coTutajMaByc(Jakie warunki)", "\"");
		
		//konto
		gen.setColumnValues(9, "konto", "\"");
		
		//IDX5 - po rozwidleniu1
		gen.setColumnValues(10, "subkonto", "\"");
		
		//IDX6 - po rozwidleniu2
		gen.setColumnValues(11, "mpk", "\"");
		
		return gen.toString("");
	}
	
	private static String getEighthLine(Map<String, Object> mProcessMap){
		CSVGenerator gen = new CSVGenerator(1,8,mProcessMap,"", " ", "-");
		gen.setColumnValues(0, "rejestr_vat","\"");
		gen.setColumnValues(2, "spolka","\"");
		
		return gen.toString("");
	}
	
	private static String getEleventhLine(Map<String, Object> mProcessMap){
		CSVGenerator gen = new CSVGenerator(1,6,mProcessMap,"", " ", "-");
		gen.setColumnValues(0, "konto","\"");
		gen.setColumnValues(1, "subkonto","\"");
		gen.setColumnValues(2, "mpk","\"");
		gen.setColumnValues(4, "spolka","\"");
		gen.setConstColumnValues(5, "NIE", "\"");
		
		return gen.toString("");
	}
	
	
	/**
	 * A missing field reaches the parser as null, which fails there and comes back unchanged as
	 * null.
	 */
	private static String getDateInQudFormat(Map<String, Object> mProcessMap, String sFieldId){
		String sFieldValue = (String) mProcessMap.get(sFieldId);
		
		return getDateInQudFormat(sFieldValue);
	}
	
	/**
	 * Formatuje datę z postaci z plusa na postać wymaganą przez QAD
	 * @param sMpmDate
	 * @return
	 */
	private static String getDateInQudFormat(String sMpmDate){
		// A four-digit year becomes two digits and dashes become slashes; when parsing fails, the
		// error is logged and the original string is returned, so callers always get a value in
		// one of the two forms.
		String result = sMpmDate;
		SimpleDateFormat sdfMpm = new SimpleDateFormat("yyyy-MM-dd");
		try{
			Date dDateToFormat = sdfMpm.parse(sMpmDate);
			SimpleDateFormat sdfQAD = new SimpleDateFormat("yy/MM/dd");
			
			result = sdfQAD.format(dDateToFormat);
		}catch(Exception ex){
			log.error("Nie powiodło się formatowanie do postaci QAD "+sMpmDate);
		}
		return result;
	}
	
	/**
	 * Zapisuje plik na serwerze plików lub dysku
	 * @param fromPathFile
	 * @param toPathFile
	 * @throws Exception
	 */
	private static void saveAsFile(String fromPathFile, String toPathFile) throws Exception {
		
		// Copies in 1024-byte chunks and overwrites any existing target file; an IOException
		// during the copy is printed and rethrown, while failures on close are only printed so
		// they cannot replace that exception.
		InputStream inputStream = null;
		OutputStream outputStream = null;        
		try {
			int read = 0;
 
			inputStream = new FileInputStream(fromPathFile);
			outputStream = new FileOutputStream(new File(toPathFile));
 
			byte[] bytes = new byte[1024];
			// read returns -1 at end of stream, and only the count actually read is written,
			// because the last chunk is usually shorter than the buffer.
			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
			log.debug("Plik został zapisany w określonej lokalizacji");
 
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
 
			}
		}
	}
	
}
