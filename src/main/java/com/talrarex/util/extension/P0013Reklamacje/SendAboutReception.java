/*
 * A Shark tool-agent step that sends a complaint-reception confirmation and records when handling
 * began. It reads the process context, looks up the RECEPTION_MESSAGE template for the brand in
 * marka, and generates a PDF through GenerateAttachFromJasper. When a template and an email
 * address exist, it emails the PDF and archives it. Unless the registration method is null or
 * "Awaryjny", it then writes the current date and time into the context and saves it. Every
 * exception inside is logged, and none escapes.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.talrarex.util.extension.P0013Tools;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendAboutReception {
	public static Logger log = Logger.getLogger(SendAboutReception.class);
    
    public static String sDocClassName = "";
    
	public static void execute(final AppParameter trans,
            final AppParameter process, final AppParameter activity) throws ClassNotFoundException
    {
		log.debug("Rozpoczynam zadanie wysyłające potwierdznie");
		// Each AppParameter carries its value in the_value: the process id, the Shark transaction
		// and the activity id.
		String sProcessId = (String) (process.the_value);
		SharkTransaction st = (SharkTransaction) trans.the_value;
		String sActivityId = (String) (activity.the_value);
		Map<String, Object> mProcessCtx = null;
		
		    try
		    {
		    	mProcessCtx = ServiceFactory.getActivityService().getActivityContext(sProcessId, sActivityId);
		    	String brand = (String) mProcessCtx.get("marka"); 
			    P0013DataGeter dg = new P0013DataGeter();
			    Map<String, String> conf = dg.getMessagePath("RECEPTION_MESSAGE", brand);
				String sEmails = (String)mProcessCtx.get("email");
		    	
				
				GenerateAttachFromJasper generateAttachFromJasper = 
						new GenerateAttachFromJasper();
				String sNrReklamacji = (String)mProcessCtx.get("numer_reklamacji");
	            // The config name is "modelPath" plus the brand, so brand "ABC" gives
	            // "modelPathABC" and a null brand gives "modelPathnull". The PDF name is the
	            // complaint number plus " Reception".
	            String sTempPath  = generateAttachFromJasper.getDocumentPath("modelPath"+brand, sNrReklamacji, sNrReklamacji + " Reception");
	            log.debug("Scieżka do załącznika to: " +sTempPath);
	            List<String> attachments = new  ArrayList<String>();
	            // sTempPath is null when PDF generation fails, and that null is still added as an
	            // attachment.
	            attachments.add(sTempPath);
				// Without a template or an email address, sending and archiving are skipped, but
				// the timestamp step below still runs.
				if((conf != null) && (sEmails != null) && !sEmails.isEmpty())
				{
					log.debug("Wysyłam wiadomość na adres " + sEmails + " temat to " + conf.get("message_topic") + sNrReklamacji + " scieżka to " + conf.get("path")  );
					SendTemplateEmail.Send(sEmails, conf.get("path"), conf.get("message_topic") + sNrReklamacji,sActivityId, sProcessId, st, attachments);
					// Archiving runs only after Send returns. An exception from Send skips both
					// archiving and the timestamp step, since they share one try.
					P0013Tools.addDocumentToArchiveAndProcess(mProcessCtx, sProcessId, sTempPath, conf.get("message_topic"), sEmails);
		            log.debug("Wiadomość została wysłana");
				}
				String sposobRejestracji = (String) mProcessCtx.get("sposob_rejestracji");
				// A null registration method skips this step as well.
				if(sposobRejestracji!=null && !sposobRejestracji.equals("Awaryjny"))
				{
					// The date part is "yyyy-MM-dd" and the time part is "HH:mm:ss".
					String sFullTime = P0013DataGeter.getCurrentFullTime();
					mProcessCtx.put("data_rozpoczecia_obslugi_reklamacji",sFullTime.split(" ")[0]);
					mProcessCtx.put("godzina_rozpoczecia_obslugi_reklamacji",sFullTime.split(" ")[1]);
					// The context is saved only in this branch, so the two new entries persist
					// only when the step runs.
					ServiceFactory.getActivityService().setActivityContext(sProcessId, sActivityId, mProcessCtx);
				}

			}
		    catch(Exception ex)
		    {
		        log.error("Nie powiodło się wysyłanie wiadomości");
		        log.error(ex.getMessage()); 
		    }

    }
}
