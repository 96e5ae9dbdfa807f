/*
 * Serves lookup endpoints under /invoiceProcess that return maps or lists, which Spring writes
 * into the response body: an exchange rate, a PK type, attribution table column names, PZ lines
 * for an order, column characteristics for a code A, data tied to a code F, VAT rates for
 * spreadsheet rows, and a user's name in last-first order. Most handlers follow one pattern: build
 * ClientQueryParam filters and a list of column names to keep, open a session from
 * ClientUtils.getIfsSession, begin a transaction, run a named query and copy the first row or
 * every row into a fresh map. Handlers with a try block log and swallow errors, so callers get
 * null, an empty map or an empty list instead of an exception. The logger and the injected user
 * finder are the only state the handlers share.
 */
package com.valdador.pwfl.procesfaktur;

import com.talrarex.util.extension.ClientQueryParam;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeB;
import com.talrarex.util.extension.procesfaktur.datachoosers.PkType;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.cuf.sql.query.type.SqlTypes;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jxl.common.Logger;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/invoiceProcess")
public class InvoiceProcessController {
	/**
	 * Shared by every handler that has a try block to log the caught exception with its stack
	 * trace.
	 */
	Logger log = Logger.getLogger(InvoiceProcessController.class);
	/**
	 * Injected finder used only by the last-name-first lookup. getCodeFRelatedData gets its own
	 * finder from FinderFactory instead.
	 */
	@Autowired UserFinder userFinder;
	
	@RequestMapping(value = "/getExchangeRate")
	public @ResponseBody Map<String, String> getExchangeRate(@RequestParam String tax, @RequestParam String companySymbol, @RequestParam String currency, @RequestParam String exchangeRateDate) {
		// Stays null when the query returns no rows or throws, so the caller must handle an absent
		// result.
		Map<String, String> result = null;
		Session sess = null;
		Transaction tx = null;
		try {
			// PLN short-circuits without opening a session, with the rate fixed at "1". The match
			// ignores case, so "pln" takes the same path.
			if (currency.equalsIgnoreCase("PLN")) {
				result = new HashMap<String, String>();
				result.put("tax", tax);
				result.put("exchangeRate", "1");
			} else {			
				List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
				ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
				ifsQueryParams.add(new ClientQueryParam("waluta", currency));
				ifsQueryParams.add(new ClientQueryParam("data_kursu", exchangeRateDate));
				List<String> mappings = new ArrayList<String>();
				mappings.add("kurs");
		
				sess = ClientUtils.getIfsSession();
				tx = sess.beginTransaction();
				// The query name is built from tax, so a tax of "X" runs the query "PF - Kurs X".
				// Only the first row's kurs is used, and tax is echoed back beside it.
				List<Map<String, String>> exchangeRates = ClientUtils.getIfsQueryResults(sess, "PF - Kurs "+tax, ifsQueryParams, mappings);
				if (exchangeRates != null && exchangeRates.size() > 0) {
					result = new HashMap<String, String>();
					result.put("tax", tax);
					result.put("exchangeRate", exchangeRates.get(0).get("kurs"));
				}
			}
		} catch (Exception e) {
			// The session may have failed before beginTransaction, so tx can still be null here.
			// The rollback runs only while the transaction is still active.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(), e);
			
		} finally {
			// This runs on success and on failure, so every session opened by the handler is
			// closed. When getIfsSession itself threw, sess is still null and nothing is closed.
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
	
	@RequestMapping(value = "/getPkType")
	public @ResponseBody Map<String, String> getPkType(@RequestParam String companySymbol, @RequestParam String invoiceKind, @RequestParam String invoiceType) {
		Map<String, String> result = null;
		try {		
			Map<String, String> criteria = new HashMap<String, String>();
			criteria.put("symbol_spolki", companySymbol);
			criteria.put("rodzaj_faktury", invoiceKind);
			criteria.put("typ_faktury", invoiceType);
			// An empty text filter is passed so that the data chooser applies only the three
			// criteria above.
			criteria.put("GetDataChooserContentServlet_parameter_query", "");
			
			PkType pkType = new PkType();
			// Fetches every matching row, from offset 0 up to Integer.MAX_VALUE, sorted ascending
			// by typ_pk. Only the first row's typ_pk is returned, so the smallest value wins.
			List<Map<String, String>> pkTypes = pkType.getDataChooserResult(0, Integer.MAX_VALUE, "typ_pk", "ASC", criteria, new HashMap<String, String>());
			if (pkTypes != null && pkTypes.size() > 0) {
				result = new HashMap<String, String>();
				result.put("pkType", pkTypes.get(0).get("typ_pk"));
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return result;
	}
	
	@RequestMapping(value = "/getAttributionTableHeaders")
	public @ResponseBody Map<String, String> getAttributionTableHeaders(@RequestParam String companySymbol) {
		Map<String, String> result = null;
		Session sess = null;
		Transaction tx = null;
		try {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			List<String> mappings = new ArrayList<String>();
			mappings.add("kod_a");
			mappings.add("kod_b");
			mappings.add("kod_c");
			mappings.add("kod_d");
			mappings.add("kod_e");
			mappings.add("kod_f");
			mappings.add("kod_g");
			mappings.add("kod_h");
			mappings.add("kod_i");
			mappings.add("kod_j");
		
			sess = ClientUtils.getIfsSession();
			tx = sess.beginTransaction();
			List<Map<String, String>> columnNames = ClientUtils.getIfsQueryResults(sess, "PF - Nazwy kolumn w tabeli dekret", ifsQueryParams, mappings);
			if (columnNames != null && columnNames.size() > 0) {
				result = new HashMap<String, String>();
				// Copies the ten kod_a to kod_j labels from the first row only. A column missing
				// from the row is stored as null under its key.
				for (String columnId : mappings) {
					result.put(columnId, columnNames.get(0).get(columnId));
				}
			}
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(), e);
			
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
	
	@RequestMapping(value = "/getPzByOrderNumber")
	public @ResponseBody List<Map<String, String>> getPzByOrderNumber(@RequestParam String companySymbol, @RequestParam String supplierId, @RequestParam String orderNumber) {
		// Starts as an empty list rather than null, so a failure or a query with no rows both
		// yield an empty JSON array.
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();		
		Session sess = null;
		Transaction tx = null;
		try {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("id_dostawcy", supplierId));
			ifsQueryParams.add(new ClientQueryParam("nr_zamowienia", orderNumber));
			
			List<String> mappings = new ArrayList<String>();
			mappings.add("nr_linii");
			mappings.add("nr_aktywacji");
			mappings.add("nr_indeksu");
			mappings.add("opis_indeksu");
			mappings.add("nr_pz");
			mappings.add("nr_dokumentu_przyjecia");
			mappings.add("dodatkowe_uwagi");
			mappings.add("data_przyjecia");
			mappings.add("jednostka_miary");
			mappings.add("ilosc");
			mappings.add("cena_jd");
			mappings.add("wartosc_pozycji_pz");
		
			sess = ClientUtils.getIfsSession();
			tx = sess.beginTransaction();
			List<Map<String, String>> pzLines = ClientUtils.getIfsQueryResults(sess, "PF - Pokaż PZ", ifsQueryParams, mappings);
			
			// If the query returns null, size() throws, the catch logs it and the empty list is
			// returned. Each row is copied into a new map holding only the twelve mapped columns.
			for (int i=0; i<pzLines.size(); i++) {
				Map<String, String> result = new HashMap<String, String>();
				for (String columnId : mappings) {
					result.put(columnId, pzLines.get(i).get(columnId));
				}
				results.add(result);
			}
			
			
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(), e);
			
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return results;
	}
	
	@RequestMapping(value = "/getColumnCharacteristics")
	public @ResponseBody Map<String, String> getColumnCharacteristics(@RequestParam String companySymbol, @RequestParam String rowIdx, @RequestParam String codeA) {
		// An empty map, not null, is returned when no row matches or an error occurs.
		Map<String, String> result = new HashMap<String, String>();
		Session sess = null;
		Transaction tx = null;
		try {
			sess = ClientUtils.getIfsSession();
			tx = sess.beginTransaction();
			
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			List<String> mappings = new ArrayList<String>();
			mappings.add("kod_a");
			mappings.add("opis");
			mappings.add("kod_b_wymagany");
			mappings.add("kod_c_wymagany");
			mappings.add("kod_d_wymagany");
			mappings.add("kod_e_wymagany");
			mappings.add("kod_f_wymagany");
			mappings.add("kod_g_wymagany");
			mappings.add("kod_h_wymagany");
			mappings.add("kod_i_wymagany");
			mappings.add("kod_j_wymagany");
			
			// Asks for at most one row, from offset 0, filtered by codeA and the company. This
			// call takes no session, though one is opened above and closed in finally.
			List<Map<String, String>> tmpResults = ClientUtils.getIfsQueryDCResults("PF - Kod A", codeA, 0, 1, ifsQueryParams, mappings);
			ClientUtils.joinColumnCharacteristic(tmpResults);
			if (tmpResults != null && tmpResults.size() > 0) {				
				// Returns only the charakterystyka_kolumn value of the first row, with rowIdx
				// echoed back unchanged.
				result.put("charakterystyka_kolumn", tmpResults.get(0).get("charakterystyka_kolumn"));	
				result.put("rowIdx", rowIdx);
			}
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(), e);
			
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
	
	@RequestMapping(value = "/getCodeFRelatedData")
	public @ResponseBody Map<String, String> getCodeFRelatedData(@RequestParam String companySymbol, @RequestParam String rowIdx, @RequestParam String codeF) {
		Map<String, String> result = null;
		Session sess = null;
		Transaction tx = null;
		try {
			List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
			ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
			ifsQueryParams.add(new ClientQueryParam("kod_f", codeF));
			List<String> mappings = new ArrayList<String>();
			mappings.add("kod_b");
			mappings.add("kod_g");
			mappings.add("kod_i");
			mappings.add("typ_preliminarza");
		
			sess = ClientUtils.getIfsSession();
			tx = sess.beginTransaction();
			List<Map<String, String>> data = ClientUtils.getIfsQueryResults(sess, "PF - Kod F (dodatkowe dane)", ifsQueryParams, mappings);
			if (data != null && data.size() > 0) {
				result = new HashMap<String, String> ();
				for (String columnId : mappings) {
					result.put(columnId, data.get(0).get(columnId));
				}
				
				// Builds the table name per company. For example, companySymbol "ABC" gives
				// pf_tabela_uprawnien_do_mpk_ABC.
				String vTable = "pf_tabela_uprawnien_do_mpk_<symbol_spolki>".replace("<symbol_spolki>", companySymbol);
				// The virtual table is queried only when the table and every column in
				// CodeB.VCOLUMNS exist. Otherwise only a debug message is logged and the kod_b,
				// kod_g, kod_i and typ_preliminarza data is still returned.
				if (ClientUtils.checkIfVTableAndVColumnsExists(vTable, CodeB.VCOLUMNS)) {
					Map<String, String> conditions = new HashMap<String, String>();
					conditions.put("mpk", result.get("kod_b"));		
					// Matches rows whose mpk equals the kod_b value just read. Only the first
					// match supplies the kierownik_mpk login.
					List<Record> records = VRecord.getRecordsWhere(vTable, conditions);
					if (records != null && records.size() > 0) {
						String login = (String)records.get(0).getValue("kierownik_mpk");
						result.put("wlasciciel_mpk_login", login);
						UserFinder uf = FinderFactory.getUserFinder();
						User user = uf.findByUserName(login);
						// The login is returned even when no user matches it. In that case
						// wlasciciel_mpk is simply left out.
						if (user != null) {
							result.put("wlasciciel_mpk", user.getFullName());
						}
					}
				} else {
					log.debug("Brak tabeli: "+vTable+" lub jednej z kolumn "+Arrays.asList(CodeB.VCOLUMNS).toString()+".");
				}		
				// rowIdx is added only when the code F query found data. With no data the whole
				// result stays null.
				result.put("rowIdx", rowIdx);
			}
		} catch (Exception e) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(), e);
			
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
	
	@RequestMapping(value = "/getVatRates", consumes = "application/json", produces = "application/json")
	public @ResponseBody Map<String, String> getVatRates(@RequestParam Map<String,String> params) throws JSONException {
		Map<String, String> result = new HashMap<String, String>();
		Session sess = null;
		Transaction tx = null;
		try {
			String companySymbol = params.get("companySymbol");
			// xlsData is expected to be a JSON array string of row objects, read from the request
			// parameters along with companySymbol.
			JSONArray xlsRows = new JSONArray(params.get("xlsData"));
			if (xlsRows != null) {
				String[] paramArr = new String[xlsRows.length()];
				// Counts every row, blank VAT codes included. For example, rows with codes "A", ""
				// and "B" give xlsRowsCount "3" but vatCodes [A, B].
				result.put("xlsRowsCount", String.valueOf(xlsRows.length()));
				List<String> vatCodes = new ArrayList<String>();				
				for (int i=0; i<xlsRows.length(); i++) {
					JSONObject xlsRow = xlsRows.getJSONObject(i);
					// optString returns an empty string when the key is absent, and that empty
					// value is then left out of vatCodes.
					paramArr[i] = xlsRow.optString("Kod podatku VAT");
					if (paramArr[i]!=null && !paramArr[i].isEmpty()) {
						vatCodes.add(paramArr[i]);
					}
				}
				
				List<ClientQueryParam> ifsQueryParams = new ArrayList<ClientQueryParam>();
				ifsQueryParams.add(new ClientQueryParam("symbol_spolki", companySymbol));
				// The codes are passed as one collection parameter, so a single query covers all
				// rows.
				ifsQueryParams.add(new ClientQueryParam("kody_vat", vatCodes, SqlTypes.COLLECTION));
				List<String> mappings = new ArrayList<String>();
				mappings.add("kod_podatku_vat");
				mappings.add("opis");
				mappings.add("stawka_podatku_vat");
			
				sess = ClientUtils.getIfsSession();
				tx = sess.beginTransaction();
				List<Map<String, String>> vatData = ClientUtils.getIfsQueryResults(sess, "PF - Kod podatku VAT", ifsQueryParams, mappings);
				
				for (Map<String, String> vatDataRow : vatData) {
					String vatCode = vatDataRow.get("kod_podatku_vat");
					String vatRate = vatDataRow.get("stawka_podatku_vat");
					// Rows with a blank code or rate are skipped. If two rows share a code, the
					// later one overwrites the earlier rate in the map.
					if (!StringUtils.isBlank(vatCode) && !StringUtils.isBlank(vatRate)) {
						result.put(vatCode, vatRate);
					}
				}	
			}	
		} catch (Exception e) {
			// By this point xlsRowsCount may already be in the result, so a failure can still
			// return a partly filled map.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			log.error(e.getMessage(), e);
			
		} finally {
			if (sess != null && sess.isOpen()) {
				sess.close();
			}
		}
		return result;
	}
	
	
	@RequestMapping(value = "/getInversedUserRealName")
	public @ResponseBody Map<String, String> getVatRates(@RequestParam String login) throws JSONException {
		Map<String, String> result = new HashMap<String, String>();
		User user = userFinder.findByUserName(login);
		if (user != null) {
			result.put("inversedUserRealName", user.getLastName() + " " + user.getFirstName());		
		}
		return result;
	}
}
