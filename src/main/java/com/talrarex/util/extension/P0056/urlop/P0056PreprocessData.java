/*
 * Enriches a leave application's process context before the next workflow step. It classifies the
 * requester's account as individual or group through HrSystemIntegration. For individual accounts
 * it fills requester and superior data from P0056Tools, and it sets akcja to steer routing. It
 * then resolves the HR person for the department and writes the whole context back in a single
 * setProcessContext call at the end.
 */
package com.talrarex.util.extension.P0056.urlop;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0056.HrSystemIntegration;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0056PreprocessData 
{
	public static Logger log = Logger.getLogger(P0056PreprocessData.class);
		
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction) throws ClassNotFoundException, Exception 
	{
		
		String sProcessId = (String)s_processid.the_value;
		String sActivityId = (String)s_activityid.the_value;
		ProcessService ps = ServiceFactory.getProcessService();
		
		log.trace("P0056PreprocessData - processid: "+sProcessId+", activityid: "+sActivityId);
	  	 
		Map<String,Object> processContext = ps.getProcessContext(sProcessId);
		
		
		
		String wnioskujacy_login = (String)processContext.get("wnioskujacy_login");
		String typ_konta = "";
		
		Boolean konto_indywidualne = HrSystemIntegration.checkIfAccountIsIndividual(wnioskujacy_login);
		// Null means the account type is unknown. An error comment from "admin" is attached to the
		// activity and typ_konta stays empty, which sends execution down the non-individual
		// branch.
		if(konto_indywidualne==null)
		{
			new DBManagement();
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			String sError = "Błąd LDAP00F – należy powiadomić helpdesk@firma.example"; 
			log.info(sError);
    		
    		CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
    		CommentDAO.addComment(ctComment);
		}
		else
		{
			if(!konto_indywidualne)
			{
				typ_konta = "grupowe";
			}
			else
			{
				typ_konta = "indywidualne";
			}
		}
		
		processContext.put("typ_konta", typ_konta);
		
		
		String wnioskujacy = (String)processContext.get("wnioskujacy_imie_i_nazwisko");
		String wnioskujacy_hr_ip = (String)processContext.get("wnioskujacy_hr_ip");
		
		if(typ_konta.compareTo("indywidualne")==0)
		{
			
			
			processContext.put("wnioskujacy_imie_i_nazwisko", Tools.GetRealUserName(wnioskujacy_login));
			
			
			// The HR id must be fetched before the holiday lookup, which is keyed by rok_urlopu
			// and this id.
			wnioskujacy_hr_ip = P0056Tools.getUserHrIp(wnioskujacy_login);
			processContext.put("wnioskujacy_hr_ip",wnioskujacy_hr_ip);
			
			
			
			
			
			
			
			String rok = (String)processContext.get("rok_urlopu");
			
			String dostepneUrlopy = P0056Tools.getActualHolidaysDataForUser(rok, wnioskujacy_hr_ip);
			
			processContext.put("dane_dostepnych_urlopow", dostepneUrlopy);
	        
			processContext.put("akcja", "skladanie_wniosku");
			
			
			
			String przelozony_login = P0056Tools.getUserSuperior(wnioskujacy_login);
			processContext.put("przelozony_imie_i_nazwisko", Tools.GetRealUserName(przelozony_login));
			processContext.put("przelozony_login", przelozony_login);
			
			
			String przelozony_hr_ip = P0056Tools.getUserHrIp(przelozony_login);
			processContext.put("przelozony_hr_ip", przelozony_hr_ip);
			
			
			
			String jednostka = P0056Tools.getUserDepartment(wnioskujacy_login);
			processContext.put("jednostka_organizacyjna", jednostka);
			
		}
		else
		{
			// For non-individual accounts the name must already be in the context. An empty name
			// routes to "identyfikacja" instead of loading holiday data with the stored
			// wnioskujacy_hr_ip.
			if(wnioskujacy.compareTo("")==0)
			{

				processContext.put("akcja", "identyfikacja");
				
			}
			else
			{
	
				
	
				String rok = (String)processContext.get("rok_urlopu");
				
				String dostepneUrlopy = P0056Tools.getActualHolidaysDataForUser(rok, wnioskujacy_hr_ip);
				
				processContext.put("dane_dostepnych_urlopow", dostepneUrlopy);
		        
				processContext.put("akcja", "skladanie_wniosku");
		        		        
		        
				
			}
		}
		
		
		// Runs for every account type. For non-individual accounts jednostka_organizacyjna is
		// whatever the context already held.
		String jednostka = (String)processContext.get("jednostka_organizacyjna");
		String osoba_hr = P0056Tools.getHrResponsibleForDepartment(jednostka);
		log.debug("Osoba odpowiedzialna HR za wniosek: "+osoba_hr);
		processContext.put("osoba_hr", osoba_hr);

        
        // Nothing above is persisted until this call, so an earlier exception leaves the process
        // context unchanged, though the error comment may already be stored.
        ps.setProcessContext(sProcessId, processContext);
        
		log.trace("P0056PreprocessData finished - processid: "+sProcessId+", activityid: "+sActivityId);
	}
	
	

}
