/*
 * Sends end-of-agreement reminders for box_umowy processes whose data_wyslania_powiadomi index
 * holds today's date. For each match it reads the responsible person's login from the process
 * context and mails that one user through CustMailSender. The mail is given history links to three
 * agreement activities.
 */
package com.valdador.util.extension.P9001.planedTask;

import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.util.extension.P9001.tools.CustMailSender;
import com.valdador.util.extension.P9001.tools.Tools;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SendNotificationAboutEndAgreement {
	public static Logger log = Logger.getLogger(SendNotificationAboutEndAgreement.class);

	public static void send() {
		
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		
    Map<String, Object> indexes = new HashMap<String, Object>();

    Date currentDate = new Date();
    
    // Today's date is formatted by Tools.convertDateFromDateToString, so it must match the format
    // used when the index was stored.
    indexes.put("data_wyslania_powiadomi", Tools.convertDateFromDateToString(currentDate));
    
    log.debug("Rozpoczynam wyszukiwanie procesów z data wysłania powiadomienia na dzisiaj");
    List<Process> searchResult = processFinder.findByIndexes("box_umowy", indexes);
    
    // These variables are reused and overwritten on each loop pass.
    String                   sLogin = "";   
    Map<String, Object>      processMap = null; 
    ProcessService processService = ServiceFactory.getProcessService();
    
    for (Process proces : searchResult) {
  	  processMap = processService.getProcessContext(proces.getProcessId());
  	  
  	  sLogin = (String) processMap.get ("osoba_odpowiedzialna_lo");
			
			log.debug("Wysyłam powiadomienie o zakończeniu umowy dla processId " + proces.getProcessId() + ", do użytkownika " + sLogin);
			
			List<String> iUserIds = new ArrayList<String>();
			iUserIds.add(sLogin);
			
			try {
				// No extra template values are added; the map stays empty.
				Map<String, String> mExtraMailValues = new HashMap<String, String>();
				
				CustMailSender custMailSender = new CustMailSender(iUserIds, "Powiadomienie o kończącej się umowie", "notificationAboutEndAgreement", proces.getProcessId());
				custMailSender.setmExtraMailValues(mExtraMailValues);
				custMailSender.setHistoryActivityLinkToProcess("akceptacja_umowy", "zmiana_danych_rejestrac", "rejestracja_umowy");
				
				custMailSender.sendMessages();
			} catch (Exception ex) {
				log.error("Nie udało się wysłać wiadomośći o kończącej się umowie ");
				log.error(ex.getMessage(), ex);
			}
		}
	}
}
