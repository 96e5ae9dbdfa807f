/*
 * Runs as an automated workflow step that sends end-of-process emails for a request and, when the
 * request is accepted, sets up a substitute. It logs in to Shark's ExecutionAdministration with
 * scheduler credentials, then reads the current activity's process context. A NotificationManager
 * sends mail to the applicant and, if different, to the employee, using an acceptance or rejection
 * template. Unless status is "Odrzucony" or the request type is "Plan urlopów", it stores one
 * delegation per date range, writes a period summary into the context and mails the substitute.
 * Failure messages are collected in sError, which sets "dzialanie" and, in the finally block, is
 * saved as a comment by "admin".
 */
package com.talrarex.util.extension.P0031.wniosekUrl;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserDelegationsTable;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.NotificationManager;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031SendMails 
{
	public static Logger log = Logger.getLogger(P0031SendMails.class);

	/**
	 * The AppParameter values carry the Shark transaction, process id and activity id. Results are
	 * reported only through the process context and the comments table.
	 */
	public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId)
	{
		log.trace("*************** P0031SendEmail *****************");

		SharkTransaction t 	= 	(SharkTransaction)trans.the_value;
		String sProcessId  	= 	(String)processId.the_value;
		String sActivityId 	= 	(String)activityId.the_value;

		ExecutionAdministration ea = null;
		WfActivity currentActivity;
		WfProcess wfProcess = null;
		Map <String,Object> processContextMap = null;
		
		String sError = null;

		
		
		try
		{
			// The regex removes every double quote, so a property stored as "\"x\"" yields x. A
			// missing property throws here, and the outer catch records the failure.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			// The connection must exist before GetWfActivity, which performs its lookup through
			// ea.
			ea.connect(t, username , password, "KlientTestowy", null);
			
			currentActivity 		=	SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			wfProcess 				=	currentActivity.container(t);
			processContextMap 		= 	SharkFunctions.GetProcessContext(t, wfProcess);

			String sSkladajacy		=	(String) processContextMap.get("idSkladajacego");
			String sPracownik 		= 	(String) processContextMap.get("idPracownika");
			String sStatus 			= 	(String) processContextMap.get("status");
			// The acceptance template is the default. It is replaced only when status is exactly
			// "Odrzucony"; a null status throws at the comparison.
			String sTemplateName	=	"wniosekUrlAkceptacja.htm";
			
			if (sStatus.equals("Odrzucony"))
				sTemplateName		=	"wniosekUrlOdrzucenie.htm";
			
			// The manager holds the loaded template, so setMailTemplate must run before
			// sendNotification. The same manager is loaded again later with the substitution
			// template.
			NotificationManager nmManager		=	new NotificationManager(t, sProcessId, sActivityId);
			int iError	=	0;
			
			//1. Otworzenie i wczytanie szablonu wiadomości
			iError	=	nmManager.setMailTemplate(sTemplateName, true);
			
			// A return code of 0 means success for both setMailTemplate and sendNotification.
			if (iError == 0)	
			{
				int iError1	=	0;
				int iError2	=	0;
				//2. Wysłanie wiadomości do osoby składającej wniosek.
				iError1	=	nmManager.sendNotification(sSkladajacy, "Powiadomienie o zakończeniu procesu");
				
				//3. Wysłanie wiadomości do osoby, dla której składany jest wniosek.
				if (!sPracownik.equals(sSkladajacy))
				{
					// When the employee is also the applicant, no second mail is sent and iError2
					// stays 0. The error text then reflects only the applicant's mail.
					iError2	=	nmManager.sendNotification(sPracownik, "Powiadomienie o zakończeniu procesu.");
				}	
				
				//4. Ustalenie komunikatu błędu na podstawie kodów zwróconych przy wysyłce
				if ((iError1 != 0) && (iError2 != 0))
					sError	=	"Wystąpił błąd podczas wysyłania wiadomości email do pracownika wnioskującego i do pracownika, dla którego był składany wniosek.";
				else if (iError2 != 0)
					sError 	= 	"Wystąpił błąd podczas wysyłania wiadomości email do pracownika, dla którego składany jest wniosek.";
				else if (iError1 != 0)
					sError 	= 	"Wystąpił błąd podczas wysyłania wiadomości email do pracownika składającego wniosek.";
				
			}
			else
				sError		= 	 "Wystąpił błąd podczas wczytywania szablonu wiadomości email (powiadomienie o zakończeniu zadania).";
			
			// jesli wniosek nie jest odrzucony i nie jest planem urlopów, to dodajemy delegacje dla zastepcy
			String rodzajWniosku = (String)processContextMap.get("rodzajWniosku");
			// The substitution branch does not check sError, so it runs even when the earlier
			// mails failed.
			if (!sStatus.equals("Odrzucony"))
			{
				if (!rodzajWniosku.equals("Plan urlopów"))
				{
			
					// Both fields are semicolon-separated lists paired by index, so "a;b" and
					// "c;d" give the periods a–c and b–d.
					String[] datyPoczatkowe = ((String)processContextMap.get("t2_dataRozpoczecia")).split(";");
					String[] datyKoncowe 	= ((String)processContextMap.get("t2_dataZakonczenia")).split(";");
					String osobaZastepowana = (String)processContextMap.get("idPracownika");
					String osobaZastepujaca = (String)processContextMap.get("osobaZastepujaca");
					// Delegations are stored before any substitution mail is attempted, so they
					// remain even if that mail later fails.
					AddDelegationsAfterAcceptance(datyPoczatkowe, datyKoncowe, osobaZastepowana, osobaZastepujaca);
					
					String okresyDoPowiadomienia = "";
					// With one period the text is "okresie od A do B". With two it is "okresach: A
					// - B, C - D, ", and substring drops the final two characters ", ".
					if (datyPoczatkowe.length == 1)
					{
						okresyDoPowiadomienia = "okresie od "+datyPoczatkowe[0]+" do "+datyKoncowe[0];
					}
					else
					{
						okresyDoPowiadomienia = "okresach: ";
						for(int i = 0; i < datyPoczatkowe.length; i++)
						{
							okresyDoPowiadomienia = okresyDoPowiadomienia+datyPoczatkowe[i]+" - "+datyKoncowe[i]+", ";
						}
						okresyDoPowiadomienia = okresyDoPowiadomienia.substring(0, okresyDoPowiadomienia.length()-2);
						
					}
					processContextMap.put("okresyDoPowiadomienia", okresyDoPowiadomienia);
					// The summary is written to the process context before the substitution
					// template is loaded and sent.
					wfProcess.set_process_context(t, processContextMap);

					//5. Otworzenie i wczytanie szablonu wiadomości o zastępstwie
					sTemplateName = "wniosekUrlZastepstwo.htm";
					int iError0	=	nmManager.setMailTemplate(sTemplateName, true);
					if (iError0 == 0)
					{	
						//6. Wysłanie wiadomości do osoby zastępującej
						iError	=	nmManager.sendNotification(osobaZastepujaca, "Powiadomienie o ustanowieniu zastępstwa");
						// Each new failure is appended after a space to any earlier message, so
						// one comment holds all failures.
						if (iError	!= 0)
						{		
							if (sError != null)
								sError	=	sError	+	" Wystąpił błąd podczas wysyłania wiadomości email do pracownika zastępującego.";
							else
								sError 	= 	"Wystąpił błąd podczas wysyłania wiadomości email do pracownika zastępującego.";
						}	
					}
					else
					{
						if (sError != null)
							sError	=	sError	+	" Wystąpił błąd podczas wczytywania szablonu wiadomości email (powiadomienie o zastępstwie).";
						else
							sError		= 	 "Wystąpił błąd podczas wczytywania szablonu wiadomości email (powiadomienie o zastępstwie).";
					}
				}
				
			}
			
			
			// The context is saved a second time here so that "dzialanie" is "blad" for any
			// collected failure and "ok" otherwise.
			if (sError != null)
				processContextMap.put("dzialanie", "blad");
			else
				processContextMap.put("dzialanie", "ok");
			wfProcess.set_process_context(t, processContextMap);
		}
		catch (Exception e)
		{
			// This replaces any message collected so far. On this path "dzialanie" is not written
			// to the context.
			sError	=	"Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e ;
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The comment is stored only when an error occurred. It is stamped with the current
			// time in milliseconds.
			if (sError != null)
			{
				DBManagement dbm	=	new DBManagement();
				Date dDate			=	new Date();
				Long lTime			=	dDate.getTime();
				CommentsTable ctComment	=	new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
				dbm.addComments(ctComment);
			}
		}

		log.trace("*************** P0031SendEmail ********");
	}
	/**
	 * Stores one delegation row per index from the substituted person to the substitute, with id 0
	 * and "*" in both wildcard columns. datyKoncowe must have at least as many entries as
	 * datyPoczatkowe. The times 00:00 and 23:59:59 make each range cover whole days.
	 */
	public static void AddDelegationsAfterAcceptance(String[] datyPoczatkowe, String[] datyKoncowe,
			 String osobaZastepowana,String osobaZastepujaca)
	{
		log.trace("**************** AddDelegationsAfterAcceptance ************");
		int ilosc =	datyPoczatkowe.length;
		for(int i = 0; i < ilosc; i++)
		{
			long dataPoczatkowa = 0L;
			long dataKoncowa 	= 0L;
			String sDateStart	=	Tools.FormatDateString(datyPoczatkowe[i]);
			sDateStart	=	sDateStart	+	" 00:00";
			// Date.parse reads a string without a zone as local time and throws
			// IllegalArgumentException if it cannot parse it. The accepted form therefore depends
			// on what Tools.FormatDateString returns.
			dataPoczatkowa	= 	Date.parse(sDateStart);
			
			String sDateEnd		=	Tools.FormatDateString(datyKoncowe[i]);
			sDateEnd	=	sDateEnd	+	" 23:59:59";
			dataKoncowa		= 	Date.parse(sDateEnd);
			
			UserDelegationsTable userDelegationsTable = new UserDelegationsTable(new Long(0), "*",
					"*", osobaZastepowana, osobaZastepujaca, dataPoczatkowa, dataKoncowa, "TRUE");
			DBManagement dbm = new DBManagement();
			dbm.addUsersDelegation(userDelegationsTable);
		}
		
		log.trace("**************** AddDelegationsAfterAcceptance finish ************");
	}
}
