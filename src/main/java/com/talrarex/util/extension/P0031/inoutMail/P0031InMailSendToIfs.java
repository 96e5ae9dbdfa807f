/*
 * Workflow tool agent step for incoming mail. It connects to the engine's execution
 * administration, loads the process context of the current activity and fills in who receives the
 * mail. Unless the action is a forward, it registers the sender as a supplier in IFS through
 * P0031ImportContractorToIfs. The updated context is written back to the process, and any error
 * text is stored as an admin comment on the activity instead of being thrown.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031InMailSendToIfs {
	public static Logger log = Logger.getLogger(P0031InMailSendToIfs.class);

	/**
	 * Ustalenie osób odbierających pocztę i rejestracja dostawcy w IFS.
	 */
	public static void execute(AppParameter trans,
							   AppParameter processId,
							   AppParameter activityId) {
		log.trace("******************** inoutMail.P0031InMailSendToIfs ********************");
		SharkTransaction t = (SharkTransaction) trans.the_value;
		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;

		//zmienna z informacja ze bledem - null jesli Ok
		String sError = null;
		try {
			// Credentials come from the engine properties with double quotes stripped; a missing
			// property throws and is handled by the catch block.
			String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
			ea.connect(t, username, password, "KlientTestowy", null);

			//Pobranie procesu i aktywności.
			WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
			WfProcess wfProcess = currentActivity.container(t);
			//Pobranie mapy z kontekstem.
			Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
			String dzial = (String) processContextMap.get("odbiorcaPocztyDzial");
			String odbiorca = (String) processContextMap.get("odbiorcaPocztyOsobaId");
			String listaOdbiorcow = "";
			StringBuilder listaOdbiorcowBuilder = new StringBuilder();
			// When no person is named, every user of the department's organisational unit receives
			// the mail, joined by semicolons; e.g. users a and b give "a;b", and an empty unit
			// gives an empty string.
			if (odbiorca.equals("")){
				UserFinder userFinder = FinderFactory.getUserFinder();
				List<User> users = userFinder.findByOU(dzial);
				for(User user : users){
					if (listaOdbiorcowBuilder.length() > 0) listaOdbiorcowBuilder.append(";");
					listaOdbiorcowBuilder.append(user.getUserName());
				}
				listaOdbiorcow = listaOdbiorcowBuilder.toString();
			}
			else listaOdbiorcow = odbiorca;
			processContextMap.put("osobyOdbierajace", listaOdbiorcow);

			String dzialanie = (String) processContextMap.get("dzialanie");
			// Forwarding only marks the step done; any other action triggers supplier
			// registration.
			if (dzialanie.equals("przekaz")) processContextMap.put("dzialanie", "ok");
			else {
				// wywołanie funkcji eksportu nowego dostawcy
				String szablon = (String) processContextMap.get("szablon_kontrahenta");
				String idSzablonuDostawcy = null;
				// The template label selects the IFS supplier template id; an unrecognised label
				// leaves it null.
				if (szablon.equals("Kontrahent krajowy")) idSzablonuDostawcy = "WZÓR FIRMA";
				else if (szablon.equals("Kontrahent zagraniczny")) idSzablonuDostawcy = "WZÓR_WNT";
				else if (szablon.equals("Osoba fizyczna")) idSzablonuDostawcy = "WZÓR OS.F.";

				// A null result, which the import returns when the context lacks typ_kontrahenta,
				// throws on equals and is handled by the catch block.
				String wynikEksportu = P0031ImportContractorToIfs.zarejestrujKontrahenta("dostawca", "poczta_wch", idSzablonuDostawcy, processContextMap);

				if (wynikEksportu.equals("SUCCESS")) {
					processContextMap.put("dzialanie", "ok");
					String czySkanowany =  ((String)processContextMap.get("podlegaSkanowaniu"));
					// Anything other than "tak" (case-insensitive) counts as not scanned; a
					// missing value throws.
					if (!czySkanowany.equalsIgnoreCase("tak")) processContextMap.put("status", "Zarejestrowane bez skanowania");
					else processContextMap.put("status","Zarejestrowane i przekazane do skanowania");
				}
				else if (wynikEksportu.startsWith("ERROR:")) {
					processContextMap.put("status","Wystąpił błąd eksportu kontrahenta do IFS.");
					processContextMap.put("dzialanie", "error");
					// The prefix is stripped so only the reason text is stored in the comment.
					sError = wynikEksportu.replace("ERROR:", "");
				}
			}
			// Reached only without an exception, so after a failure the context changes are not
			// saved.
			wfProcess.set_process_context(t, processContextMap);
		} catch (Exception e) {
			sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n"+e;
			log.error(e.getMessage(), e);
		} finally {
			// Export errors and exceptions alike are recorded as a comment by "admin", stamped
			// with the current time in milliseconds. Nothing is rethrown, so the method returns
			// normally either way.
			if(sError != null) {
				DBManagement dbm = new DBManagement();

				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
				dbm.addComments(ctComment);
			}
		}
		log.trace("******************** inoutMail.P0031InMailSendToIfs finished********************");
	}
}
