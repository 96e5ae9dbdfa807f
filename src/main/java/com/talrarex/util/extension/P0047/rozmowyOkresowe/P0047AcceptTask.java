/*
 * Completes waiting workflow activities in the Shark engine when their date comes. akceptuj
 * compares the two given dates with today's yyyy-MM-dd date and, for each match, calls acceptTask
 * on two activity definitions. It then calls acceptTask for the verification case on every run.
 * acceptTask reads (activityid, processid) pairs from the database function PobierzOczekujaceRO
 * through Hibernate. For each pair it opens its own Shark transaction as the administrator, writes
 * "akcja" into the process and activity contexts, can hand the first assignment to the scheduler
 * user, and then completes the activity. A failure on one pair is logged and the loop goes on to
 * the next.
 */
package com.talrarex.util.extension.P0047.rozmowyOkresowe;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0047.P0047Tools;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;

public class P0047AcceptTask {

	private static Logger log = Logger.getLogger(P0047AcceptTask.class);
	
	/**
	 * Both dates are matched with equals against a yyyy-MM-dd string, so they must use exactly
	 * that form. Neither may be null.
	 */
	public static void akceptuj(String dataPrzegladuCelow, String dataPodsumowaniaCelow)
	{
		/*
		jesli data przegladu lub podsumowania celow jest dzisiejsza, to
		akceptujemy wszystkie zadania oczekujace na dany etap oraz zadania
		na danym etapie (moze ich byc wiele, w wielu procesach)
		*/
		
		log.debug("sprawdzam date przegladu celow: " + dataPrzegladuCelow);
		String dataBiezaca = P0047Tools.getCurrentDate("yyyy-MM-dd");
		log.debug("aktualna data: " + dataBiezaca);
		
		// Activities still waiting for a stage get "rozmowa" and keep their assignee. Activities
		// already at the stage get "przekaz" and are first reassigned to the scheduler user.
		String acceptStatePrzegladOczekiwanie = "rozmowa"; //akcja ustawiana na zadaniach w statusie oczekiwanie
		String acceptStatePrzegladMonitoring = "przekaz";
		
		String acceptStatePodsumowanieOczekiwanie = "rozmowa"; //akcja ustawiana na zadaniach w statusie oczekiwanie
		String acceptStatePodsumowanieOkreslenieCelow = "przekaz";
		
		// The two date checks are independent, so on a day that matches both, the review block
		// runs before the summary block.
		if(dataPrzegladuCelow.equals(dataBiezaca)) { //begin -- if(dataPrzegladuCelow.equals(dataBiezaca)) 
			log.debug("CZAS PRZEGLADU CELOW");

			log.debug("szukam zadan oczekujacych na przeglad celow - akceptuje je");
			acceptTask("oczekiwanie_na_przeglad_celow",acceptStatePrzegladOczekiwanie,false,null,null);
			log.debug("zadania oczekujace na przeglad celow - zaakceptowane");
			
			log.debug("szukam zadan na etapie monitoringu celow - akceptuje je");
			acceptTask("przeglad_celow1",acceptStatePrzegladMonitoring,true,null,null);
			log.debug("zadania na etapie monitoringu celow - zaakceptowane");
			
		} //end -- if(dataPrzegladuCelow.equals(dataBiezaca))
		if(dataPodsumowaniaCelow.equals(dataBiezaca))
		{ //begin -- if(dataPodsumowaniaCelow.equals(dataBiezaca))
			log.debug("CZAS PODSUMOWANIA CELOW");

			log.debug("szukam zadan oczekujacych na podsumowanie celow - akceptuje je");
			acceptTask("oczekiwanie_na_podsumowanie_celow",acceptStatePodsumowanieOczekiwanie,false,null,null);
			log.debug("zadania oczekujace na podsumowanie celow - zaakceptowane");
			
			log.debug("szukam zadan na etapie podsumowania celow - akceptuje je");
			acceptTask("podsumowanie_celow1",acceptStatePodsumowanieOkreslenieCelow,true,null,null);
			log.debug("zadania na etapie podsumowania celow - zaakceptowane");
		} //end -- if(dataPodsumowaniaCelow.equals(dataBiezaca))
		
		log.debug("Sprawdzam czy sa zadania z data rozmowy rowna dacie biezacej");
		
		//akceptujemy zadania "oczekiwanie_na_..." z akcja weryfikacja
		acceptTask("oczekiwanie_na_","weryfikacja",true,null,null);
		
	} //end -- akceptuj()
	
	
	
	
	/*
	 * znajdz wszystkie procesy ktore spelniaja warunki (id i activity_id) i zaakceptuj zadania
	 * activitydefinitionid - zadanie do akceptacji
	 * acceptState - status, ktory bedzie wykorzystany w warunkach (warunki korzystaja z akcja)
	 * changeAssignment - czy przypisac zadanie uzytkownikowi schedulera
	 * additionalParamId - jaka dane sprawdzac
	 * additionalParamVal - dodatkowy warunek get(additionalParamId) == additionalParamVal
	 */
	public static void acceptTask(String activitydefinitionid, String acceptState, boolean changeAssignment, String additionalParamId, String additionalParamVal)
	{		
		Session session = null;
		Transaction transaction = null;
		
		SharkTransaction st = null;
		ExecutionAdministration ea = null;
		

		String username = null;
		String password = null;
		
		try
		{
			// Quote characters are stripped from the property values. If a property is missing,
			// the call throws here and the outer catch logs it, so no activity is processed.
			username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			
			session = HibernateUtil.getSession();
			
			if (session == null || (session!=null && !session.isOpen()))
			{
				throw new HibernateException("Sesja jest null lub zamknieta!");
			}
			
			// This Hibernate transaction only wraps the read query below. The finally block
			// commits it.
			transaction = session.beginTransaction();		
		
			log.debug("wyszukuje procesy");

			// Each row must hold two strings, activity id first and process id second, because the
			// casts in the loop rely on that order.
			Query query = session.createSQLQuery("select activityid, processid from PobierzOczekujaceRO(:activitydefinitionid)");
			query.setParameter("activitydefinitionid", activitydefinitionid);
			List<Object[]> results = query.list();
			
			log.debug("znaleziono ".concat(String.valueOf(results.size()).concat(" procesow")));
			WfProcess currentProcess = null;
			
			SharkConnection shConn = null;
			
			for (Object[] objects : results) {
		
				String activityId = (String) objects[0];
				String processId = (String) objects[1];
				
				try
				{
					// A fresh Shark transaction and admin connection are made for each row, so
					// each pair is committed or dropped on its own. The finally block always
					// disconnects and clears the transaction.
					st = Shark.getInstance().createTransaction();
					ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
					ea.connect(st, username, password, "KlientTestowy", null);
					
					shConn = Shark.getInstance().getSharkConnection();
					
					currentProcess = SharkFunctions.GetWfProcess(st,ea,processId);
					WfActivity wfActivity = SharkFunctions.getWfActivity(st, processId, activityId);
					Map procCtx = currentProcess.process_context(st);
					Map actCtx = wfActivity.process_context(st);
				
					// With an additional parameter, "akcja" is set only when the process context
					// value equals additionalParamVal. If it does not match, the contexts are
					// written back unchanged and the activity is still completed.
					if(additionalParamId != null)
					{
						log.debug("znaleziono sprawdzenie dodatkowego warunku - daty weryfikacji");
						String val = (String)procCtx.get(additionalParamId);
						log.debug("data weryfikacji: " + val);
						
						if(val.equals(additionalParamVal)) {
							log.debug("");
							procCtx.put("akcja", acceptState);
							actCtx.put("akcja", acceptState);
						}
					}								
					else
					{
						log.debug("");
						procCtx.put("akcja", acceptState);
						actCtx.put("akcja", acceptState);
					}
					// Both contexts are stored before completion, so the new "akcja" value is in
					// place when complete runs.
					currentProcess.set_process_context(st, procCtx);
					wfActivity.set_process_context(st,actCtx);
					
					// changeAssignement connects shConn as the scheduler user, and this finally
					// disconnects it even if the reassignment throws.
					if(changeAssignment)
					{
						try
						{
							changeAssignement(st,shConn,wfActivity);
						}
						finally
						{
							shConn.disconnect(st);
						}
					}
					
					// Commit only happens after completion succeeds. An exception skips the commit
					// and lands in the catch below.
					completeTask(st, ea, wfActivity, actCtx, username);
					st.commit();			
				}
				catch(Exception ex)
				{
					log.error(ex.getMessage(), ex);
				}
				finally
				{
					if(ea!=null)
					{
						ea.disconnect(st);
					}
					if(st!=null)
					{
						SharkFunctions.ClearSharkTransaction(st);
					}
				}
			}
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The Hibernate transaction is committed here unless its status is already COMMITTED,
			// and this happens even when an exception was caught.
			if( transaction!=null && transaction.getStatus() != TransactionStatus.COMMITTED)
	    	{
		    	transaction.commit();
		    }
			
			if (session != null && session.isOpen())
			{
				session.close();
			}
		}
		
	}
	
	/**
	 * Any state other than "open.running" is first changed to "open.running", and then the
	 * activity is completed. Exceptions go back to acceptTask's per-row catch.
	 */
	private static void completeTask(SharkTransaction st, ExecutionAdministration ea, WfActivity currentActivity, Map activityContextMap, String username) throws Exception
	{
		//zakoncz aktywnosc
		WfAssignment currentAssignment = null;
		
		try
		{
			currentActivity.key(st);
			
			if (currentActivity.state(st).compareTo("open.running")!=0)
			{
				currentActivity.change_state(st, "open.running");	
			}
			
			currentActivity.complete(st);
			
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Only the first element of the array from get_sequence_assignment(st, 0) is looked at. If the
	 * array is empty, nothing changes, although shConn stays connected until the caller
	 * disconnects it.
	 */
	private static void changeAssignement(SharkTransaction st, SharkConnection shConn, WfActivity wfActivity) throws Exception
	{
		//zamien wlasciciela aktywnosci (tylko pierwsze przypisanie)
		try
		{
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword");
			
			shConn.connect(st, username, password, "KlientTestowy", null);
			WfResource resAdmin = shConn.getResourceObject(st);
			
			WfAssignment[] wfAssignments = wfActivity.get_sequence_assignment(st,0);
			if (wfAssignments.length > 0)
			{
				WfAssignment wfAssignment = wfAssignments[0];
	
				String sResName = wfAssignment.assignee(st).resource_key(st);
				
				log.debug("sResName:"+sResName);
				
				// The comparison ignores case, so "Scheduler" against "scheduler" leaves the
				// assignment as it is. A null key or any other user makes the scheduler's resource
				// the new assignee.
				if (sResName==null || (sResName!=null && sResName.compareToIgnoreCase(username)!=0))
				{
					log.debug("Trying change assignments to:"+username);
					wfAssignment.set_assignee(st, resAdmin);
					log.debug("Changing assignments success");
					
				}
				
			}
			
		}
		catch(Exception e)
		{
			throw e;
		}
	}
	
	
}
