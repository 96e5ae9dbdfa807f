/*
 * Runs as a process step that fills in the approver and records the client. It picks an approver
 * role from the production plant and stores that role's users in akceptujacy_login1. For a card
 * update it marks the referenced C and D cards W ZMIANIE. It then inserts the client name into
 * pm_cust_klient and saves the process context. Two helpers look up file ids by order number
 * through a named query and return either the first one or up to 100 of them.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0050ZapisDanychKlienta {
	public static Logger log = Logger.getLogger(P0050ZapisDanychKlienta.class);

	/**
	 * The parameters come in the order transaction, activity, process; the status-change classes
	 * use a different order.
	 */
	public static void execute(AppParameter transaction, AppParameter s_activityid, AppParameter s_processid)
			throws ClassNotFoundException, Exception {
		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mappings = processService.getProcessContext(sProcessId);
		// Changes mappings in place, and the change is persisted by the setProcessContext call at
		// the end.
		ustawOsobeAkceptujaca(mappings);

		// ------------Aktualizacja Karty------------

		String sAktualizacjaKartyD = (String) mappings.get("aktualizacja_karty_d");
		String sAktualizacjaKartyC = (String) mappings.get("aktualizacja_karty_c");
        
		P0050Tools p0050Tools = new P0050Tools();
		String sRodzajKarty = (String) mappings.get("rodzaj_karty"); 
		
	     // The card-number check runs first, so rodzaj_karty is read only when it passes. A null
	     // rodzaj_karty then throws an uncaught NullPointerException, and the context is not
	     // saved.
	     if (p0050Tools.checkIsCorrectAssgnCard (sAktualizacjaKartyD,  sAktualizacjaKartyC) && sRodzajKarty.equals("Aktualizacja karty"))
	     {   
	    	 // A failure in either status change is turned into an admin comment on the activity
	    	 // instead of failing the step. If the C change succeeds and the D change fails, the C
	    	 // status stays changed.
	    	 try {
		    	 p0050Tools.setStatusCProcessByCardNo(sAktualizacjaKartyC, "W ZMIANIE");
		    	 p0050Tools.setStatusDProcessByCardNo(sAktualizacjaKartyD, "W ZMIANIE");
	          } 
			catch (Exception ex) 
			{
			
				p0050Tools.addCommentAdmin("Pole Aktualizacja karty D lub pole Aktualizacja karty C ma błędną wartość ", sProcessId, sActivityId);				
			}
			
	      }

		// ------------Zapis danych klienta------------

		try {
			String sKlient = (String) mappings.get("klient");
			// A false result means the client name already exists. Because that case and every
			// other failure are only logged, the step continues and the context is still saved.
			Boolean result = zapiszDaneKlienta(sKlient);
			if (!result)
				throw new Exception("Zapis zwrócił false");
		} catch (Exception ex) {
			log.error("Nie powiódł się zapis danych klienta");
			log.error(ex.getMessage());
		}
		processService.setProcessContext(sProcessId, mappings);
	}

	/**
	 * Returns true after a successful insert and also after any error other than a uniqueness
	 * violation, which is logged. Only a duplicate gives false. For example, inserting an existing
	 * client name yields false, and execute then logs "Zapis zwrócił false".
	 */
	private static Boolean zapiszDaneKlienta(String sKlient) {
		Boolean answer = true;
		Connection conn = null;
		PreparedStatement stat = null;
		try {
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
			conn = dataSource.getConnection();

			String sInsertQuery = "insert into pm_cust_klient (nazwa_klienta) values (?)";
			stat = conn.prepareStatement(sInsertQuery);
			stat.setString(1, sKlient);
			log.debug(sInsertQuery);
			stat.executeUpdate();
			log.debug("Insert query executed");
		} catch (Exception e) {
			String sError = e.getMessage();
			log.debug(sError);
			// naruszenie unikalności oznacza, że klient jest już zapisany
			if (sError.indexOf(" klucza narusza ograniczenie unikalno") != -1) {
				answer = false;
			} else
				log.error(e.getMessage(), e);
		} finally {
			// Each resource is closed in its own try, so a failure closing the statement still
			// lets the connection close.
			try {
				if (stat != null) stat.close();
			} catch (Exception e) { log.error(e.getMessage(), e);}
			try {
				if (conn != null) conn.close();
			} catch (Exception e) { log.error(e.getMessage(), e);}
		}
		return answer;
	}

	/**
	 * For "KDC Pomorzanka", the _pomo role is used if it has users, and otherwise the pomorza
	 * fallback role. Any other plant keeps the default role, and a null plant throws a
	 * NullPointerException. akceptujacy_login1 is overwritten only when it already holds a
	 * non-null value.
	 */
	private static void ustawOsobeAkceptujaca(Map<String, Object> contextMap) {
		String zakladProdukcyjny = (String) contextMap.get("zaklad_produkcyjny");
		String sRoleId = "akceptujacy_zamowienie_na_karte_opakowania";
		if (zakladProdukcyjny.equals("KDC Pomorzanka")) {
			sRoleId = "akceptujacy_zamowienie_na_karte_opakowania_pomo";
			List<String> logins = P0050Tools.findUsersIdsByRoleId(sRoleId);
			log.debug("logins: " + logins);
			if (logins.size() == 0) {
				sRoleId = "akceptujacy_zamowienie_konstrukcji_skladowych_opakowania_pomorza";
			}

		}
		log.debug("sRoleId: " + sRoleId);
		List<String> logins = P0050Tools.findUsersIdsByRoleId(sRoleId);
		// P0050Tools turns the login list into the single string format stored in the context
		// variable.
		String mpmFormatLogin = P0050Tools.convertToMPMList(logins);
		log.debug("mpmFormatLogin: " + mpmFormatLogin);
		Object akceptujacyLogin1 = contextMap.get("akceptujacy_login1");
		if (akceptujacyLogin1 != null) {
			contextMap.put("akceptujacy_login1", mpmFormatLogin);
		}
	}

	/**
	 * Asks the named query for at most one row filtered by numer_zlecenia. It returns that row's
	 * "fileid", or an empty string when there is no result.
	 */
	public static String pobierzFileId(String sQuery, String sNrKarty) {
		String sResult = "";
		Map<String, String> customKeys = new HashMap<String, String>();
		Map<String, String> criteria = new HashMap<String, String>();
		customKeys.put("NameForQuery", sQuery);
		criteria.put("numer_zlecenia", sNrKarty);
		ExecuteQueryDataChooser eq = new ExecuteQueryDataChooser();
		List<Map<String, String>> wyniki = eq.getDataChooserResult(0, 1, "", "", criteria, customKeys);
		if (wyniki != null) {
			if (wyniki.size() > 0) {

				log.info(" znaleziono ".concat(String.valueOf(wyniki.size())));
				Map<String, String> res = wyniki.get(0);
				sResult = res.get("fileid");
			}
		}

		return sResult;
	}

	/**
	 * Requests up to 100 rows and collects each row's "fileid" in query order. It returns an empty
	 * list, never null, when nothing is found.
	 */
	public static ArrayList<String> getAllFileId(String sQuery, String sNrKarty) {
		ArrayList<String> sResult = new ArrayList<String>();
		Map<String, String> customKeys = new HashMap<String, String>();
		Map<String, String> criteria = new HashMap<String, String>();
		customKeys.put("NameForQuery", sQuery);
		criteria.put("numer_zlecenia", sNrKarty);
		ExecuteQueryDataChooser eq = new ExecuteQueryDataChooser();
		List<Map<String, String>> wyniki = eq.getDataChooserResult(0, 100, "", "", criteria, customKeys);
		if (wyniki != null && wyniki.size() > 0) {

			log.info("znaleziono ".concat(String.valueOf(wyniki.size())).concat(" zalacznikow"));
			Iterator<Map<String, String>> iter = wyniki.iterator();
			while (iter.hasNext()) {
				Map<String, String> res = iter.next();
				sResult.add(res.get("fileid"));
			}
		} else
			log.info("nie znaleziono zadnych zalacznikow");
		return sResult;
	}
}
