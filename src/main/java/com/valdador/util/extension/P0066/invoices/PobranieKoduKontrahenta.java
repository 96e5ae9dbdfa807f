/*
 * Workflow activity step that resolves the counterparty on an invoice process. It reads issuer,
 * buyer and client ids from the process context, looks up the client's NIP, then picks whichever
 * of issuer or buyer has a different NIP and copies its code, address and id into the context.
 * Each outcome is written to status_pobrania_kodu as OK or ERROR and saved back with
 * setProcessContext, and errors also add an admin comment. Last, a binder label chosen by document
 * type is stored when one is found.
 */
package com.valdador.util.extension.P0066.invoices;

import com.valdador.cuf.sql.query.ParamValue;
import com.valdador.cuf.sql.query.QueryExecutor;
import com.valdador.cuf.sql.query.SelectQuery;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.extension.P0066.Tools;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.type.StandardBasicTypes;

public class PobranieKoduKontrahenta {
	public static Logger log = Logger.getLogger(PobranieKoduKontrahenta.class);
	
	public static void execute(AppParameter processParameter, AppParameter activityParameter) {
		
		log.trace("***PobranieKoduKontrahenta***");
		
		String processId = (String) processParameter.the_value;
		String activityId = (String) activityParameter.the_value;
		
		String db = Tools.getDBName();
		// Each single backslash becomes two before the name is spliced into SQL text, so "A\B"
		// becomes "A\\B"; the name is prefixed to view names with no separator added.
		db = db.replaceAll("\\\\", "\\\\\\\\");
		
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> processContextMap = processService.getProcessContext(processId);
	
		// These three values must be non-null strings, since each is tested with equals and a null
		// would throw.
		String idWystawcy 	= (String) processContextMap.get("id_wystawcy");
		String idNabywcy 	= (String) processContextMap.get("id_nabywcy");
		String idKlienta	= (String) processContextMap.get("id_klienta");
		// Cleared when either party id is empty; the lookup is then skipped, yet the step can
		// still end OK.
		boolean znanyKontrahent = true;
		
		if (idWystawcy.equals("")) {
			Tools.addCommentAsAdmin("Brak id wystawcy.", activityId, processId);
			znanyKontrahent = false;
		}
		
		if (idNabywcy.equals("")) {
			Tools.addCommentAsAdmin("Brak id nabywcy.", activityId, processId);
			znanyKontrahent = false;
		}
		
		// Only when both ids are empty does the step stop with ERROR; one missing id just adds a
		// comment above.
		if (idWystawcy.equals("") && idNabywcy.equals("")) {
			Tools.addCommentAsAdmin("Błąd: brak zarówno id wystawcy, jak i id nabywcy. Proces nie może przejść dalej.", activityId, processId);
			
			processContextMap.put("status_pobrania_kodu", "ERROR");
			processService.setProcessContext(processId, processContextMap);
			
			return;
		}
		
		// The client id is required even when the counterparty lookup will be skipped, because the
		// binder label and booking system depend on it.
		if (idKlienta.equals("")) {
			Tools.addCommentAsAdmin("Błąd: brak id klienta. Proces nie może przejść dalej.", activityId, processId);
			
			processContextMap.put("status_pobrania_kodu", "ERROR");
			processService.setProcessContext(processId, processContextMap);
			
			return;
		}
		
		SelectQuery QueryE = new SelectQuery();
		QueryE.setQuery("SELECT * FROM "+ db +"WAapi_v_fk_firma WHERE f_id=:@f_id");
		QueryE.addParameter(new ParamValue("@f_id", idKlienta, SqlTypes.STRING));
		QueryExecutor queryExecutorE = CufComponentFactory.getQueryExecutor();
		
		List<Map<String, Object>> responseE = queryExecutorE.list(QueryE);
		String nipKlienta = "";
		
		// Exactly one firm row is needed; zero or several rows stop the step with ERROR.
		if ( responseE.size() != 1 ) {
			Tools.addCommentAsAdmin("Błąd: nie udało się pobrać nipu klienta. Proces nie może przejść dalej.", activityId, processId);
			
			processContextMap.put("status_pobrania_kodu", "ERROR");
			processService.setProcessContext(processId, processContextMap);
			
			return;
		} else {
			// Dashes are stripped so "123-456-78-90" becomes "1234567890", matching the REPLACE
			// applied to k_nip in the query below.
			nipKlienta = ((String) responseE.get(0).get("f_nip")).replaceAll("-", "");
		}	
		
		
		if (znanyKontrahent) {
			// The counterparty is the issuer or buyer whose NIP differs from the client's own NIP
			SelectQuery QueryKon = new SelectQuery();
			QueryKon.setQuery("SELECT * FROM "+ db +"WAapi_v_fk_kontrahent WHERE (k_id=:@k_id1 OR k_id=:@k_id2) AND REPLACE(k_nip, '-', '')!=:@k_nip");
			QueryKon.addParameter(new ParamValue("@k_id1", idWystawcy, SqlTypes.STRING));
			QueryKon.addParameter(new ParamValue("@k_id2", idNabywcy, SqlTypes.STRING));
			QueryKon.addParameter(new ParamValue("@k_nip", nipKlienta, SqlTypes.STRING));
			QueryExecutor queryExecutorKon = CufComponentFactory.getQueryExecutor();
			
			List<Map<String, Object>> responseKon = queryExecutorKon.list(QueryKon);
			log.debug("id wystawcy:" + idWystawcy + " id nabywcy:" + idNabywcy + "nip klienta:" + nipKlienta);
			log.debug(responseKon.size());
			
			// If both issuer and buyer differ from the client's NIP, two rows come back; if both
			// match it, none do; either way the step ends in ERROR.
			if ( responseKon.size() != 1 ) {
				Tools.addCommentAsAdmin("Błąd: nie udało się pobrać kodu kontrahenta. Proces nie może przejść dalej.", activityId, processId);
				
				processContextMap.put("status_pobrania_kodu", "ERROR");
				processService.setProcessContext(processId, processContextMap);
				return;
			} else {
				// The k_kod value must arrive as an Integer for this cast to succeed.
				processContextMap.put("kod_kontrahenta", Integer.toString((int)responseKon.get(0).get("k_kod")));
				log.debug("KOD: " + Integer.toString((int)responseKon.get(0).get("k_kod")));
				processContextMap.put("nip_kontrahenta", (String) responseKon.get(0).get("k_nip"));
				processContextMap.put("nazwa_kontrahenta", (String) responseKon.get(0).get("k_nazwa"));
				processContextMap.put("kraj_kontrahenta", (String) responseKon.get(0).get("k_kraj"));
				processContextMap.put("kod_pocztowy_kontrahenta", (String) responseKon.get(0).get("k_kod_pocz"));
				processContextMap.put("miasto_kontrahenta", (String) responseKon.get(0).get("k_miejscowosc"));
				processContextMap.put("ulica_kontrahenta", (String) responseKon.get(0).get("k_ulicalokal"));
				// The k_id column arrives as BigDecimal; longValueExact throws if it has a
				// fraction or exceeds the long range.
				processContextMap.put("id_kontrahenta", ((BigDecimal) responseKon.get(0).get("k_id")).longValueExact());
				log.debug("ID: " + ((BigDecimal) responseKon.get(0).get("k_id")).longValueExact());
				processContextMap.put("status_pobrania_kodu", "OK");
				processContextMap.put("wapro", getDefaultService((String) processContextMap.get("id_klienta")));
				processService.setProcessContext(processId, processContextMap);
			}
		} else {
			// No counterparty fields are set on this path, only the OK status.
			processContextMap.put("status_pobrania_kodu", "OK");
			processService.setProcessContext(processId, processContextMap);
		}
		
		// Reached on every path that did not return early; an empty label only adds a comment and
		// leaves the status unchanged.
		if (getBinderLabel(processContextMap).equals("")) {
			Tools.addCommentAsAdmin("Nie udało się pobrać numeru segregatora. Brak odpowiedniego typu dokumentu", activityId, processId);
		} else {
			processContextMap.put("numer_segregatora", getBinderLabel(processContextMap));
			processService.setProcessContext(processId, processContextMap);
		}
	}
	
	/**
	 * Returns the trimmed system name from the first row for the client, or an empty string when
	 * no row exists.
	 */
	private static String getDefaultService(String idKlienta) {
		SQLFinder sqlFinder = FinderFactory.getSQLFinder();
		SQLBuilder sqb = new SQLBuilder();
		
		sqb.setQuery("SELECT system FROM p0066_systemy_ksiegujace WHERE id_klienta=:@id");
		sqb.setParameter("@id", idKlienta);
		sqb.addScalar("system", StandardBasicTypes.STRING);
		
		List<Map<String, Object>> data = sqlFinder.find(sqb);
		
		if (data.size() > 0) {
			return ((String) data.get(0).get("system")).trim();
		}
		
		return "";
	}
	
	/**
	 * Maps the document type to a two-letter binder code and asks Tools for the label; any other
	 * type yields an empty string, and a missing rodzaj_dokumentu throws on equals.
	 */
	private static String getBinderLabel(Map<String, Object> processContextMap) {
		
		String typ_dokumentu = (String) processContextMap.get("rodzaj_dokumentu");
		String id_klienta = (String) processContextMap.get("id_klienta");
		
		if (typ_dokumentu.equals("Sprzedaż")) {
			return Tools.getBinderLabel(id_klienta, "SP");
		} else if (typ_dokumentu.equals("Zakup towaru")) {
			return Tools.getBinderLabel(id_klienta, "FT");
		} else if (typ_dokumentu.equals("Zakupy pozostałe")) {
			return Tools.getBinderLabel(id_klienta, "FK");
		} else if (typ_dokumentu.equals("Pozostałe koszty")) {
			return Tools.getBinderLabel(id_klienta, "PO");
		}
		
		return "";
	}
}
