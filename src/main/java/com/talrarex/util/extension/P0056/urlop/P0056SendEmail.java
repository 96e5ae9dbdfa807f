/*
 * Sends the outcome email for a leave application and records failed deliveries as a workflow
 * comment. The requester is addressed by login, or by wnioskujacy_email for "grupowe" accounts,
 * and the superior by login. An HTML template from configuration is chosen by akcja and decyzja,
 * filled from the process context through NotificationManager and sent. Failed sends are gathered
 * into one error text stored as an "admin" comment on the activity.
 */
package com.talrarex.util.extension.P0056.urlop;

import com.talrarex.database.CommentsTable;
import com.talrarex.util.extension.P0056.NotificationManager;
import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.persistence.comments.CommentDAO;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0056SendEmail 
{
	public static Logger log = Logger.getLogger(P0056SendEmail.class);

	
    public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction)
    throws ClassNotFoundException, Exception 
    {
    	String sProcessId = (String)s_processid.the_value;
    	String sActivityId = (String)s_activityid.the_value;
    	ProcessService ps = ServiceFactory.getProcessService();
    	
        log.trace("P0056SendEmail - processid: "+sProcessId+", activityid: "+sActivityId);
        
        Map<String,Object> processContext = ps.getProcessContext(sProcessId);

        
        String sError = "";
        
        
        String wnioskujacy = (String)processContext.get("wnioskujacy_login");
        
    	String typ_konta = (String)processContext.get("typ_konta");
        if(typ_konta.compareTo("grupowe")==0)
        {
        	wnioskujacy = (String)processContext.get("wnioskujacy_email");
        }
        
        String przelozony = (String)processContext.get("przelozony_login");
        
    	String akcja = (String)processContext.get("akcja");
        
		NotificationManager nmNotification = new NotificationManager(false);
		

    	// HR rejection notifies both requester and superior with the same filled template,
    	// skipping any empty recipient. Other actions notify only the requester, and with no
    	// requester address nothing is sent.
    	if(akcja.compareTo("odrzuc_wniosek")==0 )
		{
    		
			nmNotification.setMailTemplate(P0056Tools.getConfigurationData("Szablon - Wniosek odrzucony", true));
			// This call replaces the raw template with the copy returned by putValuesIntoTemplate,
			// so filling must follow loading.
			nmNotification.setMailTemplate(nmNotification.putValuesIntoTemplate(processContext));
			nmNotification.isTemplateHtml(true);
			
			String id_wniosku = (String)processContext.get("id_wniosku");
			String subject = "Wniosek urlopowy ".concat(id_wniosku).concat(" został odrzucony przez dział HR");
			
			if(wnioskujacy.compareTo("")!=0)
			{
				int iError = nmNotification.sendNotification(wnioskujacy, subject);
	    		// A non-zero return counts as failure. Messages are appended, so two failures
	    		// produce one comment naming both users.
	    		if (iError != 0)
	    		{
			    	sError += "Nie udało się wysłać powiadomienia dla użytkownika: "+wnioskujacy+".";
	    		}
			}
			if(przelozony.compareTo("")!=0)
			{
				int iError = nmNotification.sendNotification(przelozony, subject);
	    		if (iError != 0)
	    		{
			    	sError += "Nie udało się wysłać powiadomienia dla użytkownika: "+przelozony+".";
	    		}
			}
			
		}
    	else if(wnioskujacy.compareTo("")!=0)
		{
			
			
			String decyzja = (String)processContext.get("decyzja");
			// Only the exact value "Akceptuję" yields the acceptance mail; any other decyzja gets
			// the superior-rejection template.
			if(decyzja.compareTo("Akceptuję")==0)
			{
				
				nmNotification.setMailTemplate(P0056Tools.getConfigurationData("Szablon - Wniosek zaakceptowany", true));
				nmNotification.setMailTemplate(nmNotification.putValuesIntoTemplate(processContext));
				nmNotification.isTemplateHtml(true);
				
				String id_wniosku = (String)processContext.get("id_wniosku");
				String subject = "Wniosek urlopowy ".concat(id_wniosku).concat(" został zaakceptowany przez przełożonego");
				
				int iError = nmNotification.sendNotification(wnioskujacy, subject);
	    		if (iError != 0)
	    		{
			    	sError += "Nie udało się wysłać powiadomienia dla użytkownika: "+wnioskujacy+".";
	    		}
				
			}
			else
			{
				
				nmNotification.setMailTemplate(P0056Tools.getConfigurationData("Szablon - Wniosek odrzucony", true));
				nmNotification.setMailTemplate(nmNotification.putValuesIntoTemplate(processContext));
				nmNotification.isTemplateHtml(true);
				
				String id_wniosku = (String)processContext.get("id_wniosku");
				String subject = "Wniosek urlopowy ".concat(id_wniosku).concat(" został odrzucony przez przełożonego");
				
				int iError = nmNotification.sendNotification(wnioskujacy, subject);
	    		if (iError != 0)
	    		{
			    	sError += "Nie udało się wysłać powiadomienia dla użytkownika: "+wnioskujacy+".";
	    		}
				
			}
		}
    	
		
    	
	    // The comment is written only when at least one send failed, and it is timestamped with
	    // the current epoch milliseconds.
	    if (sError.length() != 0)
	    {
    		Date dDate = new Date();
			Long lTime = dDate.getTime();
    		
    		CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
    		CommentDAO.addComment(ctComment);
	    }
    	
		log.trace("P0056SendEmail finished - processid: "+sProcessId+", activityid: "+sActivityId);
   	
    }
    
    
}
