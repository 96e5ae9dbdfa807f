/*
 * Fills in the process data for an outgoing mail as one automatic step of a Shark workflow. It
 * connects to Shark's execution administration with scheduler credentials taken from the Shark
 * properties, then locates the activity and its process and reads the process context map. It
 * assigns a mail id if the context has none and copies scanning and archiving attributes from the
 * "tab_kategorie_dokumentow" virtual table. It also adds the staff with role "pwKancelaria", sets
 * "dzialanie" to "ok" and writes the whole map back. Any exception is logged and stored as an
 * "admin" process comment instead of being rethrown.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.virtualtables.VTable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.HibernateException;
import org.hibernate.Session;

public class P0031OutMailSendToIFS 
{
	/**
	 * Shared log4j logger for the class; trace marks entry and exit, debug shows the looked-up
	 * category fields.
	 */
	public static Logger log = Logger.getLogger(P0031OutMailSendToIFS.class);
	
	/**
	 * Each AppParameter carries its payload in the_value: the running SharkTransaction and the
	 * process and activity ids as strings. Nothing is returned; the results go into the process
	 * context.
	 */
	public static void execute(AppParameter trans, AppParameter activityId, AppParameter processId) throws ClassNotFoundException
	{
		log.trace("************************** inoutMail."+
				"P0031OutMailSendToIfs ************************");
		
		//Pobranie parametrow z aplikacji
		SharkTransaction st = (SharkTransaction) trans.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		
		// Stays null on success; the finally block treats a non-null value as the signal to record
		// a process comment.
		String sError = null;
        try
        {		         
        	//Pobranie nazwy uzytkownika oraz hasla uzywanego przy 
            //podlaczaniu schedulera
            String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
            // replaceAll drops every double quote, so a property stored as "\"user\"" yields user.
            // A missing property gives null here, and the resulting NullPointerException ends in
            // the catch below.
            String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
            //Zmienne uzywane podczas podlaczania do procesu
            
            ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            
            // The connection must exist before GetWfActivity, which looks the activity up through
            // this same ExecutionAdministration.
            ea.connect(st, username, password, "KlientTestowy", null);
            
            //Pobranie glownej aktywnosci procesu
            WfActivity currentActivity = SharkFunctions.GetWfActivity(st, ea, sProcessId, sActivityId);
        	//Procesy
        	WfProcess wfProcess = currentActivity.container(st);
        	
        	//Pobranie danych z glownego procesu
        	Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(st, wfProcess);
        	
        	// The company code drives the mail id, the category row filtering and the role lookup
        	// below.
        	String spolka = (String) processContextMap.get("spolka");
        	// Always passed as an empty string to getMailID.
        	String kodKancelarii = "";
        	
        	// Only an empty id is replaced, so an id already set on the process is kept. A missing
        	// key leaves null, and the compareTo call then throws into the outer catch.
        	String obecneId = (String) processContextMap.get("id_poczty");
        	
        	//ustawienie informacji o spolce i ID dokumentu w mailu
        	if (obecneId.compareTo("") == 0)
        	{	
        		
        			String sMailID = P0031InitDataInMail.getMailID(spolka, kodKancelarii);
        		    processContextMap.put("id_poczty", sMailID);
        	
        	}
        	      	                           	
        	//ustawienie uprawnien oraz ustawien skanowania i archiwizacji dokumentu 
        	//na podstawie rodzaju dokumentu
        	String sCategory = (String) processContextMap.get("dotyczy");
           	
        	// If the virtual table does not exist, the four archiving keys are left untouched in
        	// the context.
        	if (VTable.exists("tab_kategorie_dokumentow"))
        	{
        		Session session = null;
        		try
        		{
        			session = HibernateUtil.getSession();	        		
        			
        			// Column-to-value conditions: outgoing mail type plus the category taken from
        			// "dotyczy".
        			HashMap<String, String> hmWarunki = new HashMap<String, String>();
        			hmWarunki.put("kol_typ_poczty", "Wychodząca");
        			hmWarunki.put("kol_rodzaj_dokumentu", sCategory);
        			
        			List<Record> alRecords = VRecord.getRecordsWhere(session, "tab_kategorie_dokumentow", hmWarunki);
        			
        			String sPodlegaSkanowaniu = "";
        			String sKategoriaArchiwizacyjna = "";
        			String sKlasyfikacjaRWA = "";
        			String sRokBrakowania = "";
        			
        			// With no matching rows the error is only logged; the four keys are still
        			// written below as empty strings.
        			if (alRecords.size() == 0)
        			{
        				log.error("Nie udało się znaleźć danych o kategorii " +
        						"korespondencji dla poczty wychodzącej. " +
        						"Typ korespondencji: ".concat(sCategory).concat(" ")
        						.concat("Spółka: ").concat(spolka));
        			}
        			else 
        			{
        				// Rows whose kol_spolka is "wszystkie" or equals spolka, ignoring case,
        				// are applied in list order, so the last match wins. For rows [wszystkie,
        				// ABC] and spolka "abc", the ABC row's values end up in the context.
        				for (int i = 0; i < alRecords.size(); i++)
    					{
        					//pobranie danych kategorii
        					Record rekord = alRecords.get(i);
        					String dotyczySpolki = (String) rekord.getValue("kol_spolka");
        					
        					if (dotyczySpolki.compareToIgnoreCase("wszystkie") == 0 || 
        						dotyczySpolki.compareToIgnoreCase(spolka) == 0)
        					{
	        					sPodlegaSkanowaniu = (String) rekord.getValue("kol_scan");
	        					sKategoriaArchiwizacyjna = (String) rekord.getValue("kol_kat_arch");
	        					sKlasyfikacjaRWA = (String) rekord.getValue("kol_klas_rwa");
	        					sRokBrakowania = (String) rekord.getValue("kol_rok_brak");
        					}
    					}
        			}
        			
        			log.debug("sPodlegaSkanowaniu: " + sPodlegaSkanowaniu);
					log.debug("sKategoriaArchiwizacyjna: " + sKategoriaArchiwizacyjna);
					log.debug("sKlasyfikacjaRWA: " + sKlasyfikacjaRWA);
					log.debug("sRokBrakowania: " + sRokBrakowania);
        				
					//Ustawione pol z tabeli kategorii dokumentow 
					processContextMap.put("podlega_skanowaniu", sPodlegaSkanowaniu);
					// These puts change only the local map; the process sees them only after
					// set_process_context at the end of the try.
					processContextMap.put("kategoria_archiwizacyjna", sKategoriaArchiwizacyjna);
					processContextMap.put("klasyfikacja_rwa", sKlasyfikacjaRWA);
					processContextMap.put("rok_brakowania", sRokBrakowania);
        		}
           		catch (HibernateException e) 
           		{
    				log.error(e.getMessage(), e);
    				// Rethrown after logging so the outer catch records it as a process comment;
    				// the finally below still closes the session.
    				throw e;
    			}
    			finally
    			{	            			
    				// A failure while closing is only logged, so it cannot replace the outcome of
    				// the query.
    				if (session != null && session.isOpen())
    				{
    					try 
    					{
    						session.close();
    					} 
    					catch(Exception e)
    					{
    						log.error(e.getMessage(), e);
    					}
    				}
    			}
        	}        	        	
        	        
        	//Pobranie listy pracownikow kancelarii
        	String listaOsob = P0031GetWindykator.PobierzOsobyPoRoli("pwKancelaria", spolka, sProcessId);
        	// The staff list is stored as one string. "dzialanie" becomes "ok" and the context is
        	// written only if every earlier step succeeded. On any exception the process context
        	// stays unchanged.
        	processContextMap.put("pracownik_kancelarii_lista", listaOsob);
        	
        	//zmiana wartosci zmiennej dzialanie na 'ok'
        	processContextMap.put("dzialanie", "ok");
        	
        	//ustawianie danych w procesie
        	wfProcess.set_process_context(st, processContextMap);
        }
        catch (Exception e)
        {
        	// The text includes the exception's toString, that is, its class name and message.
        	sError =  "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
    		log.error(e.getMessage(), e);
        }
        finally 
        {
        	if (sError != null)
    		{
    			//komentarz procesow
    			DBManagement dbm = new DBManagement();
    			
    			Date dDate = new Date();
    			// Milliseconds since the epoch, the time value the CommentsTable constructor
    			// takes.
    			Long lTime = dDate.getTime();
    			
    			// The comment is attached to this process and activity and attributed to the user
    			// "admin".
    			CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
    			
    			dbm.addComments(ctComment);
    		}
		}
        // Logged on both success and failure, since exceptions are caught above.
        log.trace("****************** inoutMail.P0031OutMailSendToIfs finished ******************");
	}
	
}
