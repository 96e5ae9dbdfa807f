/*
 * Daily status switch for agreements in box_umowy. Processes whose data_obowiazywania_od equals
 * today are set to "obowiązująca". After that, processes whose data_obowiazywania_do equals
 * yesterday are set to "archiwalna". Each new status is written to status_umowy in the process
 * context and to the index named sIndexName on attached documents of classes "Umowy" and
 * "Załączniki umów".
 */
package com.valdador.util.extension.P9001.planedTask;

import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SetAgreementStatus {
public static Logger log = Logger.getLogger(SendNotificationAboutEndAgreement.class);
	
	public static void setStatus(String sIndexName) throws Exception {
		
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		
		// Both search dates use the yyyy-MM-dd format, so the stored index values must be in that
		// format to match.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Map<String, Object> indexes = new HashMap<String, Object>();
		
		Calendar cNowDay = Calendar.getInstance();
		
		String sNowDate = df.format(cNowDay.getTime());
    indexes.put("data_obowiazywania_od", sNowDate);
    
    List<Process> processes = processFinder.findByIndexes("box_umowy", indexes);
    
     /*   Czesc odpowiedzilna za zmiane statusu z archiwalna na obowiazujaca    */
    log.debug("Rozpoczynam zmiany statusów na bieżący");
    setProcessStatus(processes, "obowiązująca", sIndexName);
    
    // Calendar rolls across month and year boundaries, so the first day of a month gives the last
    // day of the previous month.
    cNowDay.add(Calendar.DAY_OF_MONTH, -1);
    
    String sYesterdayDate = df.format(cNowDay.getTime());
    // The map is cleared so that the second search filters on the end date only.
    indexes.clear();
    indexes.put("data_obowiazywania_do", sYesterdayDate);
        
    processes = processFinder.findByIndexes("box_umowy", indexes);
        
        
    /*   Czesc odpowiedzilna za zmiane statusu z obowiazujaca na archiwalna    */
    log.debug("Rozpoczynam zmiany statusów na zakończona");
    setProcessStatus(processes, "archiwalna", sIndexName);    
		
	}
	
	private static void setProcessStatus(List<Process> processes, String sStatus, String sIndexName) {
		DocumentService      documentService = ServiceFactory.getDocumentService();
		ProcessService       processService = ServiceFactory.getProcessService();
		DocumentFinder       documentFinder = FinderFactory.getDocumentFinder();
		Map<String, Object> mProcesMap = null;
		String              sProcessId = null;
		
		for (Process process : processes) {
  		sProcessId = process.getProcessId();
  		
  		mProcesMap =  processService.getProcessContext(sProcessId);
  		
  		// A process with no context is skipped, and its documents are left unchanged.
  		if (mProcesMap != null) { 
  			mProcesMap.put("status_umowy", sStatus);
  			
  			log.debug("Zmieniłem status umowy na zakończoną w procesie o id " + sProcessId);
  			processService.setProcessContext(sProcessId, mProcesMap);
  			
    		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
    		
    		// Both class ids are looked up by name again for each process.
    		Long lClassIdUmowy = documentClassService.getDocumentClass("Umowy").getId();
    		Long lClassIdZalacznikiUmow = documentClassService.getDocumentClass("Załączniki umów").getId();
    		
  			List<WfDocument> documents = documentFinder.getDocumentsFromProcess(sProcessId);
  			for (WfDocument document : documents) {
  				if (document.getDocumentClassId().equals(lClassIdUmowy) || document.getDocumentClassId().equals(lClassIdZalacznikiUmow)) {
  					List<IndexInfo> indexes = document.getIndexes();
  					for (IndexInfo index : indexes) {
  						// Only the first index with the given name is set; break stops the scan.
  						if (index.getName().equals(sIndexName)) {
  							index.setValue(sStatus);
  							break;
  						}
  					}
						// Every document of the two classes is saved, even when none of its
						// indexes had the given name.
						documentService.updateDocument(document);
  				}
  			}
  		}
		}
	}
}
