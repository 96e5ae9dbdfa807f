/*
 * Prepares the context of a box registration process. It connects to Shark with the scheduler
 * credentials and reads the process context into a map. It adds a generated box number, the
 * registrant's company and the people found for the "arArchiwum" role. It then writes the whole
 * map back in one set_process_context call, so a failure at any earlier step leaves the stored
 * context unchanged. Any exception is logged and, in the finally block, recorded as a process
 * comment.
 */
package com.talrarex.util.extension.P0031.archRejPudel;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031PreprocessData {

	public static Logger log = Logger.getLogger(P0031PreprocessData.class); 
	
	/**
	 * Generuje numer pudełka, ustala spółkę osoby rejestrującej i zapisuje w kontekście procesu osoby z roli arArchiwum.
	 * W razie błędu dodaje komentarz do procesu.
	 */
	public static void execute (AppParameter transactionAppParam, AppParameter wfProcessId, AppParameter activityAppParam){
		log.trace("*************** P0031PreprocessData execute *****************");
		log.debug("Rozpoczynam dzialanie zadania automatycznego P0031PreprocessData w 'Procesie rejestracji pudeł'");
		SharkTransaction t = (SharkTransaction)transactionAppParam.the_value;
		String sProcessId = (String)wfProcessId.the_value;
		String sActivityId = (String)activityAppParam.the_value;
		String sError = null;
		
		try {
			// Both credentials come from the Shark properties with every double quote stripped. A
			// missing property makes replaceAll throw, and this is reported like any other
			// failure.
			String username=(String) Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]","");
			String password=(String) Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]","");

			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// do not close
			ea.connect(t,username,password, "KlientTestowy", null);
			WfProcess wfProcess = ea.getProcess(t, sProcessId);
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t,wfProcess);
			
			Runtime r = Runtime.getRuntime();
			r.gc();
			
			//Pobieram osobe wprowadzającą pudełko 
			String rejestrujacy = (String)processContextMap.get("rejestrujacy_pudlo");
			log.debug("Osoba rejestrujaca pudlo : " + rejestrujacy);
			String kancelaria = "";
			//Tworzenie numeru pudełka
			Long lNr = DBManagement.getNextSequenceValue("seq_idPudelka_"+kancelaria); 
			lNr++;
			DecimalFormat df = new DecimalFormat("00000000");
			String idPudla = "2"+kancelaria+df.format(lNr);
			log.debug("Wygenerowany numer pudelka na podstawie sequencera : " + idPudla);
			
			processContextMap.put("nr_pudelka", idPudla);
			
			//Pobieram spolke osoby rejestrującej 
			String spolka = (rejestrujacy.substring(0, 2)).toUpperCase();
			if(spolka.equals("ZL")){
				spolka = "ZŁ";
			}else if(spolka.equals("WL")){
				spolka = "WŁ";
			}
			
			processContextMap.put("spolka", spolka);
			log.debug("Dane wykorzystywane do pobrania osoby po roli ; spolka : " + spolka +" ProcessId : "+ sProcessId);
			//Pobieram osoby po roli
			String osobyArchiwum = P0031GetWindykator.PobierzOsobyPoRoli("arArchiwum",spolka,sProcessId);
			log.debug("Osoby pobrane po roli 'arArchiwum' : "+osobyArchiwum );
			
			//Wrzuć osoby pobrane po roli do kontekstu procesu
			processContextMap.put("osobyArchiwum", osobyArchiwum);
			wfProcess.set_process_context(t, processContextMap);
		}
		catch (Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
			log.error(e.getMessage(), e);
		}
		finally {
			// The comment is added only when an exception was caught. It is written under "admin"
			// for this activity, with the current time in milliseconds.
			if (sError != null) {
				DBManagement dbm = new DBManagement();
				//Dodanie komentarza wskazującego błąd podczas wykonywania zadania automatycznego
				Date dDate = new Date();
   			    Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(sProcessId,sActivityId,"admin",sError,lTime);
				dbm.addComments(ctComment);
			}
		}
		log.trace("*************** P0031PreprocessData execute finished ********");
	}
}
