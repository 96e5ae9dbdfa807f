/*
 * Runs at the client-data step. It replaces the supply, logistics and laboratory login entries in
 * the process context with user lists for roles chosen by production plant, marks the linked C and
 * D cards as being changed, tries to insert the client name into a client table, and saves the
 * context. A failed client insert is only logged, so the context is saved regardless.
 * pobierzFileId looks up a file id for a card number through a named query.
 */
package com.talrarex.util.extension.P0050.gw;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.util.extension.P0050.P0050OUData;
import com.talrarex.util.extension.P0050.P0050Tools;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * Zapisuje dane klienta do tabeli, ustawia użytkowników ról i statusy kart.
 *
 */
public class P0050ZapisDanychKlienta {
	
	public static Logger log = Logger.getLogger(P0050ZapisDanychKlienta.class);
	
	public static void execute(AppParameter s_processid, AppParameter s_activityid, AppParameter transaction) 
			throws ClassNotFoundException, Exception {

		String sProcessId = (String) s_processid.the_value;
		String sActivityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;
		
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> mappings = processService.getProcessContext(sProcessId);
		// ustawiam uzytkownikow zaopatrzenia, logistyki i laboratorium
		ustawZaopatrzenieILogistyka(mappings);
		
		String sAktualizacjaKartyD = (String)mappings.get("aktualizacja_karty_d");
		String sAktualizacjaKartyC = (String)mappings.get("aktualizacja");
		P0050Tools p0050Tools = new P0050Tools();
		
		// The condition is true when the D card number is null or non-empty, so both statuses
		// change in every case except an empty string.
		if (sAktualizacjaKartyD==null || !sAktualizacjaKartyD.isEmpty()) {
			p0050Tools.setStatusCProcessByCardNo(sAktualizacjaKartyC, "W ZMIANIE");
			p0050Tools.setStatusDProcessByCardNo(sAktualizacjaKartyD, "W ZMIANIE");	
		}
		
		try {
			String sKlient = (String)mappings.get("klient");
			
			Boolean result = zapiszDaneKlienta(sKlient);
			// A false result, which only the duplicate-client case produces, is turned into an
			// exception that the catch below logs; nothing propagates.
			if(result!=true) {
				throw new Exception("Zapis zwrócił false");
			}
		} catch(Exception ex) {
			log.error("Nie powiódł się zapis danych klienta");
			log.error(ex.getMessage());
		}
		
		processService.setProcessContext(sProcessId, mappings);
	}
	
	/**
	 * Returns false only when the insert fails on a uniqueness violation; any other failure is
	 * logged, and the method still returns true.
	 */
	private static Boolean zapiszDaneKlienta(String sKlient) {
		
		Boolean answer = true;
		Connection conn = null;
		PreparedStatement stat = null;
		
		try {
			InitialContext initialContext = new InitialContext();
			DataSource dataSource = (DataSource)initialContext.lookup("java:comp/env/" + "PlusWorkflowResource");
			
			conn = dataSource.getConnection();
			String sInsertQuery = "insert into pm_cust_klient (nazwa_klienta) values (?)";
			stat = conn.prepareStatement(sInsertQuery);
			stat.setString(1, sKlient);
			log.debug(sInsertQuery);
			stat.executeUpdate();
			log.debug("Insert query executed");
		} catch(Exception e) {
			String sError = e.getMessage();
			log.debug(sError);
			// naruszenie unikalnosci oznacza, ze klient jest juz zapisany
			if(sError.indexOf(" klucza narusza ograniczenie unikalno")!=-1) {
				return false;
			}
			log.error(e.getMessage(), e);
		} finally {
			// The statement and connection are closed on every path, including the early return false.
			try {
				if (stat != null)
					stat.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				if (conn != null )
					conn.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return answer;
	}
	
	/**
	 * Picks the plant, maps it to role names, and overwrites each of the three login keys with the
	 * user list for its role.
	 */
	private static void ustawZaopatrzenieILogistyka(Map<String, Object> contextMap) {
		
		String rolaZaopatrzenie = "";
		String rolaLaboratorium = "";
		
		// brak zakladu produkcyjnego w kontekscie oznacza stara wersje karty
		String zaklad = (String)contextMap.get("zaklad_produkcyjny");
		// With no plant in the context, the plant is derived from the product brand: a brand
		// containing the fixed marker maps to that plant, and any other brand maps to the second
		// fixed plant. A null brand makes indexOf throw.
		if(zaklad==null) {
			String marka = (String)contextMap.get("marka_produktu");
			log.debug("Stara wersja karty - sprawdzam marke produktu" + marka);
			if(marka.indexOf("Pomorzanka")!=-1) {
				zaklad = "KDC Pomorzanka";
				log.debug("Stara karta dla zakladu Pomorzanka");
			} else	{
				zaklad = "ZWC MILLANO";
				log.debug("Stara karta dla zakladu ZWC MILLANO");
			}
		}
		
		// The comparison ignores case; every plant other than the first one gets the generic role
		// names.
		if(zaklad.equalsIgnoreCase("KDC Pomorzanka")) {
			rolaZaopatrzenie = "zaopatrzenie_KDC";
			rolaLaboratorium = "laboratorium_KDC";
		} else {
			rolaZaopatrzenie = "zaopatrzenie";
			rolaLaboratorium = "laboratorium";
		}
		
		// zaopatrzenie
		String sZaopatrzenie = (String)contextMap.get("zaopatrzenie_login");
		String sListaZaopatrzenie = P0050OUData.getUsersForRole(rolaZaopatrzenie);
		contextMap.put("zaopatrzenie_login", sListaZaopatrzenie);
		
		// logistyka
		String sLogistyka = (String)contextMap.get("logistyka_login");
		// Logistics uses one fixed role regardless of plant.
		String sListaLogistyka = P0050OUData.getUsersForRole("logistyka");
		contextMap.put("logistyka_login", sListaLogistyka);
		
		// laboratorium
		String sLaboratorium = (String)contextMap.get("laboratorium_login");
		String sListaLaboratorium = P0050OUData.getUsersForRole(rolaLaboratorium);
		contextMap.put("laboratorium_login", sListaLaboratorium);
	}
	
	/**
	 * Runs the named query with numer_zlecenia set to the card number, requesting only the first
	 * row, and returns its fileid value, or an empty string when there are no rows.
	 */
	private static String pobierzFileId(String sQuery , String sNrKarty) {
	
		String sResult = "";
		
		Map<String, String> customKeys = new HashMap<String, String>(); 
		Map<String, String> criteria = new HashMap<String, String>();
		
		customKeys.put("NameForQuery", sQuery);
		criteria.put("numer_zlecenia", sNrKarty);
		
		ExecuteQueryDataChooser eq = new ExecuteQueryDataChooser();
		
		List<Map<String, String>> wyniki = eq.getDataChooserResult(0, 1, "", "", criteria, customKeys);
		if(wyniki!=null && wyniki.size()>0) {
			Map<String, String> res = wyniki.get(0);
			sResult = res.get("fileid");
		}
		return sResult;
	}
}
