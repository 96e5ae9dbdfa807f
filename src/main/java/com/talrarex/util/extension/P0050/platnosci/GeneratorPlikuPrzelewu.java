/*
 * Turns a payment process's context into a bank transfer file and attaches it to the process.
 * execute reads the context and resolves the file format, where a generic Videotel format becomes
 * domestic or foreign depending on the first currency. It fills a CSVGenerator with one row per
 * ";"-separated entry, stores the result as a document and attaches it to the current activity. It
 * then accepts the waiting activity of each linked invoice process, sets status_procesu and writes
 * the context back. Any exception is logged and rethrown as a RuntimeException.
 */
package com.talrarex.util.extension.P0050.platnosci;

import com.talrarex.util.extension.P0050.planedTask.SendToNextTask;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class GeneratorPlikuPrzelewu {

	public static Logger log = Logger.getLogger(GeneratorPlikuPrzelewu.class);
	
	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId){
		log.debug("****** GeneratorPlikuPrzelewu ******");
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		try{
			ProcessService processService = ServiceFactory.getProcessService();
			Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);
			String sDostawcaPrzelew = (String) mProcessMap.get("dostawcaprzelew");
			// This is the row count for the Videotel layouts. Split without a limit drops trailing
			// empty pieces, so "A;B;" gives 2 rows. Every ";"-list put into a column must have at
			// least that many pieces, or CSVGenerator throws and the whole step fails.
			int iTableSize = sDostawcaPrzelew.split(";").length;
			// The ordering user's login becomes the document author and is also the user under
			// which the document is attached.
			String sUserName = (String) mProcessMap.get("zlecajacy_platnosc_login");
			
			String sFormatPliku = (String) mProcessMap.get("format_pliku");
			log.debug("Generuje plik dla "+sFormatPliku);
			String sIdProcesu = (String) mProcessMap.get("id_procesu");
			// id_procesu is the base of the file name, and each layout appends its extension,
			// ".imp" or ".csv".
			String sFileName = sIdProcesu;

			/**
			 * Dla formatu pliku Videotel sprawdzam czy jest to krajowy czy zagraniczny i ustawiam odpowiedni format
			 */
			if(sFormatPliku.equals("Videotel")){
				// Only the first currency entry is checked, so a mixed list such as "PLN;EUR"
				// still gives the domestic layout for every row.
				sFormatPliku = checkIsForeign(sFormatPliku, mProcessMap);
			}
			/**
			 * Przelew krajowy videotel
			 */
			CSVGenerator csvGenerator = null;
			// The domestic layout has 16 columns, each cell in double quotes and columns separated
			// by a space, except column 3, which is written unquoted. Because
			// setOnlyFirstWhenOneValue stays false, a value without ";" is repeated on every row.
			if(sFormatPliku.equals("Videotel Krajowy")){
				csvGenerator = new CSVGenerator(iTableSize,16,mProcessMap,"\"",  " ");
				csvGenerator.setConstColumnValues(0, "Bank");
				csvGenerator.setColumnValues(1, "pelna_nazwaprzelew");
				csvGenerator.setColumnValues(2, "nr_kontaprzelew");
				csvGenerator.setConstColumnValues(3, "1", "");
				csvGenerator.setColumnValues(4, "suma_fakturprzelew");
				csvGenerator.setColumnValues(5, "nazwa_banku_nadawcy");
				csvGenerator.setColumnValues(6, "nazwa_rachunku_nadwcy");
				csvGenerator.setColumnValues(7, "nr_rachunku_nadawcy");
				csvGenerator.setColumnValues(8, "specyfikacja_platnosciprzelew");
				csvGenerator.setConstColumnValues(9, "PLN");
				csvGenerator.setColumnValues(10, "pelna_nazwaprzelew");
				csvGenerator.setColumnValues(11, "pelna_nazwaprzelew");
				csvGenerator.setConstColumnValues(12, "N");
				csvGenerator.setConstColumnValues(13, "");
				csvGenerator.setConstColumnValues(14, "N");
				csvGenerator.setConstColumnValues(15, "");				
				
				sFileName = sFileName+".imp";
			}
			
			
			/**
			 * Przelew zagraniczny videotel
			 */
			if(sFormatPliku.equals("Videotel Zagraniczny")){
				// The foreign layout has 23 columns with the same quote and separator, and adds
				// currency, country code and SWIFT columns read per row from the map.
				csvGenerator = new CSVGenerator(iTableSize,23,mProcessMap,"\"", " ");
				/************************************************
				 * Zawsze Bank
				 ***********************************************/
				csvGenerator.setConstColumnValues(0, "Bank");
				//pole 1
				/************************************************
				 * Zawsze Bank
				 ***********************************************/
				csvGenerator.setConstColumnValues(1, "Bank");
				//pole 2
				/************************************************
				 * Pelna nazwa przelewne
				 ***********************************************/
				csvGenerator.setColumnValues(2, "pelna_nazwaprzelew");
				/************************************************
				 * Nr konta przelewne
				 ***********************************************/
				csvGenerator.setColumnValues(3, "nr_kontaprzelew");
				//pole 4
				/************************************************
				 * Opis i numer rachunku - puste
				 ***********************************************/
				csvGenerator.setConstColumnValues(4, "");
				/************************************************
				 * Kwota platnosci
				 ***********************************************/
				csvGenerator.setColumnValues(5, "suma_fakturprzelew");
				//pole 6
				/************************************************
				 * Zagraniczny miejsci i date wystawinie. Puste (opcjonalne)
				 ***********************************************/
				csvGenerator.setConstColumnValues(6, "");
				//pole 7
				/************************************************
				 * Waluta placnosci
				 ***********************************************/
				csvGenerator.setColumnValues(7, "walutaprzelew");
				//pole 8
				/************************************************
				 * Nazwa banku zleceniadwcy
				 ***********************************************/
				
				csvGenerator.setColumnValues(8, "nazwa_banku_nadawcy");
				//pole 9
				/************************************************
				 * Nazwa rachunku zleceniadwcy
				 ***********************************************/
				csvGenerator.setColumnValues(9, "nazwa_rachunku_nadwcy");
				//pole 10
				/************************************************
				 * Nr Rachunku z banku zleceniadwcy
				 ***********************************************/
				csvGenerator.setColumnValues(10, "nr_rachunku_nadawcy"); 
				//pole 11
				/************************************************
				 * Nr Rachunku z banku zleceniadwcy
				 ***********************************************/
				csvGenerator.setColumnValues(11, "nr_rachunku_nadawcy");
				
				csvGenerator.setConstColumnValues(12, "N");
				csvGenerator.setConstColumnValues(13, "B");
				//pole 14
				/************************************************
				 * Specyfiacja platnosci multi
				 ***********************************************/
				csvGenerator.setColumnValues(14, "specyfikacja_platnosciprzelew");
				//pole 15
				/************************************************
				 * Separator dziesiętny
				 ***********************************************/
				csvGenerator.setConstColumnValues(15, ".");
				//pole 16
				/************************************************
				 * Kraj odbiorcy
				 ***********************************************/
				csvGenerator.setColumnValues(16, "kod_krajuprzelew");
				//pole 17
				/************************************************
				 * BIC(SWIFT) odbiorcy
				 ***********************************************/
				csvGenerator.setColumnValues(17, "swiftprzelew");
				
				csvGenerator.setConstColumnValues(18, "0");
				
				csvGenerator.setConstColumnValues(19, "");
				csvGenerator.setConstColumnValues(20, "");
				csvGenerator.setConstColumnValues(21, "");
				csvGenerator.setConstColumnValues(22, "0");
				sFileName = sFileName+".imp";
			}
			
			
			/**
			 * Przelew Rfaktor
			 */
			else if(sFormatPliku.equals("Rfaktor")){
				String sNazwaPrzelew = (String) mProcessMap.get("nazwa_przelew");
				// Rfaktor takes its row count from nazwa_przelew, split with limit -1 so that
				// trailing empty entries count: "a;b;" gives 3 rows.
				iTableSize = sNazwaPrzelew.split(";",-1).length;
				
				// With no quote and ";" as the separator, the result is a semicolon-separated .csv
				// file.
				csvGenerator = new CSVGenerator(iTableSize,5,mProcessMap,"",";");
				csvGenerator.setColumnValues(0, "data_zaplaty");
				csvGenerator.setColumnValues(1, "nip");
				csvGenerator.setColumnValues(2, "nr_faktury");
				csvGenerator.setColumnValues(3, "data_faktury");
				String sKwotaDoZaplaty = (String) mProcessMap.get("kwota_do_zaplaty");
				// The amount must be a String; its dots become commas before the per-row split, so
				// "12.50;7.00" becomes "12,50;7,00".
				csvGenerator.setConstColumnValues(4, sKwotaDoZaplaty.replace(".", ","));
				sFileName = sFileName + ".csv";
			}
			
			// The log uses "\n" line ends, while the stored file uses "\r\n".
			log.debug("Wygenerowano następującą zawartość pliku: " + csvGenerator.toString("\n"));
			
			
			/** 
			 * Dodanie dokumentu do procesu
			 */
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass toClass = documentClassService.getDocumentClass("Pliki płatności");
			
			DocumentService documentService = ServiceFactory.getDocumentService();
			DocumentDefinition documentDefinition = new DocumentDefinition();
			documentDefinition.setDescription("Wygenerowany dokument CSV do patnoci");
			documentDefinition.setDocumentClassId(toClass.getId());
			documentDefinition.setFileName("Dokument");
			// autor dokumentu
			documentDefinition.setUserName(sUserName);
			// This call is the last to set the file name, so this name, built from id_procesu and
			// the extension, is the one stored.
			documentDefinition.setFileName(sFileName);			
			documentDefinition.setInputStream(csvGenerator.generateCSV("\r\n"));
			WfDocument addDokument = documentService.addDocument(documentDefinition);
			
			documentService.attachDocumentToProcess(addDokument, sUserName, sProcessId, sActivityId);
			
			
			/** 
			 * Zakończenie procesów faktur oczekujących na status płatności
			 */
			endInvoicesProcess(mProcessMap);
			mProcessMap.put("status_procesu", "pobranie pliku"); 
			processService.setProcessContext(sProcessId, mProcessMap);
			log.debug("Generowanie dokumentu przelewu zakończyło się powodzeniem");
		}catch(Exception ex){
			// The error is logged with its stack trace and rethrown, so the tool does not return
			// normally.
			log.error("Nie powiodło się generowanie dokumentu ", ex);
			throw new RuntimeException("Nie powiodło się generowanie dokumentu", ex);
		}
	}

	/**
	 * Kończenie procesów faktur, które oczekują na status płatności
	 * @param mProcessMap
	 */
	private static void endInvoicesProcess(Map<String, Object> mProcessMap) {
		// For each id in id_faktury, only the first proces_faktur process whose identyfikator
		// index matches is used. Ids with no matching process are skipped without a log entry.
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		
		String sIdentyfikator = (String) mProcessMap.get("id_faktury");
		
		String[] aIdentyfikator = sIdentyfikator.split(";");
		for (String identyfikator : aIdentyfikator) {
			Map<String, Object> indexFilters = new HashMap<String, Object>();
			indexFilters.put("identyfikator", identyfikator);
			List<com.valdador.pwfl.workflow.process.Process> processInBufor = processFinder.findByIndexes("proces_faktur", indexFilters, new String[0]);
			
			if(processInBufor != null && processInBufor.size() > 0){
				/**
				 * Wyszukiwanie aktywności która oczekuje 
				 */ 
				DetachedCriteria dc = DetachedCriteria.forClass(Activity.class); 
				// Only the first activity of this definition in that process is considered, and it
				// is accepted only if it is open.
				dc.add(Restrictions.eq("activityDefinitionId", "oczekiwanie_na_status_platnosci"));  
				dc.add(Restrictions.eq("processId", processInBufor.get(0).getProcessId()));  
				ActivityFinder activityFinder = FinderFactory.getActivityFinder(); 
				List<Activity> activityList = activityFinder.findByCriteria(dc);
				// sendToNextActivity ignores ownership and catches and logs its own failures, so a
				// failed accept stops neither the loop nor the step.
				if(activityList != null && activityList.size() > 0 && activityList.get(0).isOpen()){
					/**
					 * Kończenie aktywności
					 */
					SendToNextTask.sendToNextActivity(activityList.get(0), "akceptuj", "admin");
				}else{
					/**
					 * Zadanie nie istnieje albo nie jest otwarte
					 */ 
					log.warn("Dla identyfikatora "+ identyfikator +" nie ma szukanego zadania ");
				}
			}
		}
	}

	/**
	 * FUnkcja która sprawdza czy dla Dostawcy jest wygenerowana w walucie podstawowej czy nie, czyli czy podlega dostawy krajowej czy unijnej
	 * @param sFileType
	 * @param mProcessMap
	 * @return
	 */
	private static String checkIsForeign(String sFileType,  Map<String, Object> mProcessMap) {
		
        // Only index 0 is compared, case-sensitively, with "PLN"; any other text, including "pln",
        // gives the foreign layout.
        String sCurrencyFromTable = (String) mProcessMap.get("walutaprzelew");
        String[] aCurrencyFromTable = sCurrencyFromTable.split(";"); 
        /**
         * Sprawdzam czy pierwsze pole jest w walucie PLN
         */
        if(aCurrencyFromTable[0].equals("PLN")){
        	return "Videotel Krajowy";
        }else{
        	return "Videotel Zagraniczny";
        }
	}

	/**
	 * Converts each ";"-separated decimal amount to whole hundredths and rejoins them, so "12.5;3"
	 * gives "1250;300". %.0f rounds the product, so 0.29, which becomes 28.999999999999996 after
	 * multiplying, still gives "29". A piece that is not a number throws NumberFormatException.
	 */
	public static String getWithoutPoint(String sWithPoint){
		String[] aWithPoint = sWithPoint.split(";");
		
		String result = "";
		for (String sNumber : aWithPoint) {
			Double resNum = Double.valueOf(sNumber);
			resNum = resNum * 100;
			if(result.isEmpty()){
				result = String.format("%.0f", resNum);
			}else{
				result += ";"+String.format("%.0f", resNum);
			}
		}
		return result;
	}
		
	
}
