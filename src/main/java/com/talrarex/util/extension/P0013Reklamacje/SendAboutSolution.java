/*
 * Sends the claim outcome e-mail with a generated document attached. It goes first to the customer
 * address in the process context, then to the coordinator, the reporter and the responsible user,
 * and afterwards the end date and time are recorded. The process context is read through
 * SharkClientFunctions. A message configuration is picked from the internal status and the brand,
 * and the updated map is written back at the end. A Hibernate session stays open for the whole
 * call and is used only to look up each user's e-mail. Failures inside the try are logged, not
 * thrown.
 */
package com.talrarex.util.extension.P0013Reklamacje;

import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.extension.P0013Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Session;

public class SendAboutSolution 
{
	public static Logger log = Logger.getLogger(SendAboutSolution.class);

	public static void execute(AppParameter trans, AppParameter process,AppParameter activity) throws ClassNotFoundException {
		log.debug("Rozpoczynam zadanie wysyłające potwierdznie");
		
		 
		// The three AppParameter values are cast directly. Process and activity carry ids as
		// String, and trans carries the SharkTransaction that every context read and mail send
		// reuses.
		String sProcessId = (String) process.the_value;
 		SharkTransaction st = (SharkTransaction) trans.the_value;
		String sActivityId = (String) activity.the_value;
		Map<String, Object> mProcessCtx = null;
		// Opened before the try so that finally can close it; only the per-login e-mail query
		// below uses it.
		Session session = HibernateUtil.getSessionFactory().openSession();
				 
		try 
		{
			P0013DataGeter dg = new P0013DataGeter();
			mProcessCtx =  SharkClientFunctions.getProcessContextMap(st,  sProcessId);
			String sEmails = (String)mProcessCtx.get("email");	
			String sStatusWew = (String) mProcessCtx.get("status_wewnetrzny");
			
			String sConfName ="";
			String brand = (String) mProcessCtx.get("marka");
			
			
			// Each of the three internal statuses selects one configuration key. Any other status,
			// such as the starting "Nie zarejestrowane/Not entered" set by StartProcess, leaves
			// sConfName empty, and that empty name is still passed to getMessagePath. A missing
			// status makes equals throw, which lands in the catch below.
			if(sStatusWew.equals("Reklamacja uznana/Claim accepted")) sConfName = "APPROVE_MESSAGE" ;
			else if(sStatusWew.equals("Reklamacja odrzucona/Claim rejected")) sConfName = "REJCTED_MESSAGEE" ;
			else if(sStatusWew.equals("Reklamacja niezasadna ale uznana/Claim unjustified but accepted")) sConfName = "APPROVE_UNJUSTIFIRD_MESSAGE" ;

			// conf supplies the template "path" and the subject prefix "message_topic"; when it is
			// null, nothing is sent and the end time is not recorded.
			Map<String,String> conf = dg.getMessagePath(sConfName,brand);
			
			log.debug("Pobieram adresy użytkowmików z systemu ");
			// The TreeSet drops duplicate logins, so one person holding two of the three roles
			// gets a single mail; it also iterates the logins in sorted order.
			Set<String> logins = new TreeSet<String>();
			// String.valueOf turns an absent entry into the text "null", which is then queried
			// like any other login.
			String sKoordynator = String.valueOf(mProcessCtx.get("koordynator_login"));
			String sZglaszajacy =  String.valueOf(mProcessCtx.get("zglaszajacy_reklamacje_login"));
			String sOdpowiedzialny =  String.valueOf(mProcessCtx.get("osoba_odpowiedzialna_login"));
			
			logins.add(sKoordynator);
			logins.add(sZglaszajacy);
			logins.add(sOdpowiedzialny);
			
			// The customer mail and the internal mails both depend on this condition, so without a
			// customer address no user is notified either.
			if(conf != null && sEmails != null && !sEmails.isEmpty()){
					
					GenerateAttachFromJasper generateAttachFromJasper = new GenerateAttachFromJasper();				
					String sNrReklamacji = (String) mProcessCtx.get("numer_reklamacji");		
					// With numer_reklamacji "R1" the document name is "R1 Solution", and the model
					// key is "modelPath" followed directly by the brand.
					String sTempPath = generateAttachFromJasper.getDocumentPath("modelPath"+brand ,sNrReklamacji,sNrReklamacji +" Solution");	
					List<String> attachments = new ArrayList<String>();
					log.debug("Scieżka do załącznika to: " + sTempPath);
					attachments.add(sTempPath);
					
					log.debug("Wysyłam wiadomość na adres " + sEmails + " temat to " + conf.get("message_topic") +sNrReklamacji + " scieżka to " + conf.get("path") );
					// The subject is the topic followed directly by the claim number, so topic
					// "Claim " and number "R1" give "Claim R1". The same attachment list is reused
					// for every mail below.
					SendTemplateEmail.Send(sEmails, conf.get("path"),conf.get("message_topic") +sNrReklamacji, sActivityId, sProcessId, st,attachments);
					log.debug("Wiadomość została wysłana do klienta");
					
					// Archiving runs after the customer send, so a failed send skips archiving,
					// the user mails and the timestamps.
					P0013Tools.addDocumentToArchiveAndProcess(mProcessCtx, sProcessId, sTempPath, conf.get("message_topic"),sEmails);
					
					String sQueryPatenrn = "Select email from usertable where userid = ?";
					log.debug("Użytkownicy z systemu do których wysyłam wiadomość: " + logins);
					for(String login : logins){
						// The login is compared exactly, so % or _ in it match only themselves.
						// uniqueResult throws when several rows match, which skips the remaining
						// users and the timestamps.
						String sEmail = (String)session.createSQLQuery(sQueryPatenrn).setParameter(1, login).uniqueResult();
						if(sEmail != null && !sEmail.isEmpty()) {
							log.debug("Wysyłam wiadomośc na adres " + sEmail);
							SendTemplateEmail.Send(sEmail, conf.get("path"),conf.get("message_topic") +sNrReklamacji, sActivityId, sProcessId, st,attachments);
						}
							
					}
					
					// The current time text is split at spaces: the first part becomes the end
					// date and the second the end time. Text without a space makes index 1 throw,
					// which the catch logs.
					String sFullTime = P0013DataGeter.getCurrentFullTime();
					mProcessCtx.put("data_zakonczenia_obslugi_reklamacji",sFullTime.split(" ")[0]);
					mProcessCtx.put("godzina_zakonczenia_obslugi_reklamacji",sFullTime.split(" ")[1]);
					// Writing the map back is the last step, so the end date and time are saved
					// only after every mail has gone out.
					SharkClientFunctions.setProcessContextMap(st,  sProcessId,mProcessCtx);
					
			}
  		} 
		catch (Exception ex) 
		{
			// Only the message is logged, without the stack trace, and nothing is rethrown, so the
			// method returns normally after a failure.
			log.error("Nie powiodło się wysyłanie wiadomości");
			log.error(ex.getMessage());
		}
		finally
		{
			log.debug("Kończe zadanie wysyłąnia wiadomości ");
			if(session != null && session.isOpen()) session.close();
		}
	
	}
}
