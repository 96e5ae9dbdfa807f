/*
 * Keeps a per-store register of open dossiers in step with the IPAO web service, and turns one
 * dossier's full JSON from that service into a Dossier object graph. synchronizeAllFromShop stamps
 * each listed dossier with one shared check time, then closes the stored open ones that did not
 * receive it, but only when every listed dossier was stored without error. getAllDossierData
 * builds the header first, then the order map, order lines, invoice map and invoice lines, in that
 * order, because the line and invoice builders look up entries in maps already set on the dossier.
 * All IPAO dates pass through changeStringToDate with a day/month/year pattern.
 */
package com.talrarex.util.extension.P0015.ckd.integrations;

import com.talrarex.util.extension.P0015.ckd.CKDTools;
import com.talrarex.util.extension.P0015.ckd.JsonValues;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.Dossier;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.DossierFvat;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.DossierFvatLine;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.DossierRec;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierdata.DossierRecLine;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.DossierKey;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.DossierListElement;
import com.talrarex.util.extension.P0015.ckd.integrations.dossierlist.dao.DossierListElementDao;
import com.talrarex.util.extension.P0015.ckd.integrations.ws.IPAO_WServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DossierTranslator {
	
	public static Logger log = Logger.getLogger(DossierTranslator.class);
	
	@Autowired
	private DossierListElementDao dossierListElementDao;
	
	
	/**
	 * Pattern used by changeStringToDate for every IPAO date string: two-digit day, two-digit
	 * month and four-digit year separated by slashes.
	 */
	public static String _ipao_date_format = "dd/MM/yyyy";
	
	/**
	 * Searched for in the service's description when the dossier response has no dsm header;
	 * getAllDossierData then throws an Exception whose message is exactly this text, so callers
	 * can tell this case apart by the message.
	 */
	public static String _zgrupowane = "ZGRUPOWANE";
	
	/**
	 * Pobieramy liste otwartych dossier ze sklepu z IPAO 
	 * nastepnie weryfikujemy czy ich nr jest juz zapisany w tabeli pm_ckd_dossier_list
	 * - jesli nie to tworzymy dla nich nowy element (wystarczy podac indeks dossier oraz
	 * sklep z ktorego pochodzi)
	 * - jesli tak to uzupelniamy datę sprawdzenia
	 * Na koniec - jesli data sprawdzenia jest inna niz data aktualnego sprawdzenia to dossier
	 * zamkniete
	 * @param store_no
	 * @throws Exception 
	 */
	public void synchronizeAllFromShop(int store_no) throws Exception { 
		log.info("**** dodawanie/aktualizacja dossier SKLEP " + store_no + " ****");
		// The whole list is fetched before any database change, so an exception here leaves the
		// register untouched.
		JSONArray ipaoOpen = IPAO_WServices.getDossierListForShop(store_no);
		log.info("**** ilosc do zweryfikowania " + ipaoOpen.length() + " ****");
        // One timestamp for the whole run: it is written on every dossier touched, and the same
        // value is later used to find stored entries this run did not see.
        Date date_of_check = new Date();
        boolean all_updated = true;
        for (int i = 0; i < ipaoOpen.length(); i++) {
        	// Read outside the try, so an entry that is not a JSON object ends the method with an
        	// exception instead of just marking the run incomplete.
        	JSONObject dossierJSON =  ipaoOpen.getJSONObject(i);
        	try {
        		addOrUpdateDossier(dossierJSON, store_no, date_of_check);
        	} catch (Exception e) {
        		// The error is already logged inside addOrUpdateDossier; here it only blocks the
        		// closing step, so one bad entry cannot get a still-open dossier closed for having
        		// an old check date.
        		all_updated = false;
        	}
		}
        if (!all_updated) {
        	log.warn("**** nie wszystkie dossier zaktualizowane, pomijam zmiane statusu SKLEP " + store_no + " ****");
        	return;
        }
        
        log.debug("**** zmiana statusu dossier ktorych nie ma na liscie na ipao_open=false ****");
        // Queried with the same date_of_check, so the result holds the store's open entries that
        // were not stamped in this run.
        List<DossierListElement> to_close = dossierListElementDao.getAllIpaoOpenNotUpdated(store_no, date_of_check);
        log.info("**** ilosc dossier do zmiany statusu na ipao_open=false " + to_close.size() + " ****");
        for (DossierListElement dossier_to_change : to_close) {
        	// An exception here stops the loop, and later entries in the list stay open until a
        	// later run.
        	updateDossierListElement(dossier_to_change, date_of_check);
		}
	}
	
	@Transactional
	private void updateDossierListElement(DossierListElement dossier_to_change,
			Date date_of_check) throws Exception{
		// Closing and restamping go together, so the entry carries the date of the run that closed
		// it.
		dossier_to_change.closeInIpao();
		dossier_to_change.setDate_of_check(date_of_check);
		dossierListElementDao.update(dossier_to_change);
		log.debug("**** zmieniono status dossier " + dossier_to_change.keyToString());
	}

	@Transactional
	private void addOrUpdateDossier(JSONObject dossierJSON,
			int store_no, Date date_of_check) throws Exception{
		// Errors for a single dossier are logged and passed on to the caller. Such a dossier keeps
		// its old check date, so the caller must not treat it as missing.
		try {
			// getLong throws when num_dsm is absent or not numeric; the catch below logs and
			// rethrows it.
			long nr_dossier = dossierJSON.getLong("num_dsm"); // Numer dossier
	        Date ipao_date =  DossierTranslator.changeStringToDate(JsonValues.asString(dossierJSON,
	        		"dat_dsm")); // data dossier
	        log.trace("**** weryfikacja dossier " + nr_dossier + " ze sklepu " + store_no);
	        // The key combines the store passed in, not a field of the JSON, with the dossier
	        // number and its IPAO date, so the same number with a different date is a separate
	        // entry.
	        DossierKey dossKey = new DossierKey(store_no, nr_dossier, ipao_date);
	        DossierListElement dossElem = dossierListElementDao.getIfExistsByKey(dossKey);
	        if (dossElem != null) {
	        	log.debug("**** dossier " + nr_dossier + " ze sklepu " + store_no + 
	        			" ISTNIEJE aktualizuje wpis w tabeli pm_ckd_dossier_list ");
	        	dossElem.setDate_of_check(date_of_check);
	        	// Reopens an entry that an earlier run closed if the service lists it again.
	        	dossElem.setIpao_open(true);
	        	dossierListElementDao.update(dossElem);
	        }
	        else {
	        	log.debug("**** dossier " + nr_dossier + " ze sklepu " + store_no + 
	        			" BRAK tworze wpis w tabeli pm_ckd_dossier_list ");
	        	dossElem = new DossierListElement(dossKey);
	        	dossElem.setDate_of_check(date_of_check);
	        	dossElem.setIpao_open(true);

	        	DossierKey returnedDossierKey = dossierListElementDao.save(dossElem);
				log.debug("**** returned dossier " + returnedDossierKey.getNr_dossier() + " ze sklepu " +
						returnedDossierKey.getStore_no());
	        	// The read-back after save only decides which log message is written; a missing
	        	// row raises no error.
	        	DossierListElement dossElemAfterSave = dossierListElementDao.getIfExistsByKey(dossKey);
	        	if (dossElemAfterSave != null) {
	        		log.debug("Powodzenie zapisu do tabeli, dossier: " + nr_dossier);
				}
	        	else {
					log.debug("Niepowodzenie zapisu do tabeli, dossier: " + nr_dossier);
				}
	        }
		} catch (Exception e) {
			// Logged here and rethrown so the caller can mark the run as incomplete.
			log.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Pobiera wszystkie dane dossier dla klucza dossier
	 * @param dossKey
	 * @throws Exception 
	 */
	public static Dossier getAllDossierData(DossierKey dossKey) throws Exception{
		log.debug("****** getAllDossierData() - POBIERANIE DANYCH DOSSIER " +
				dossKey.keyToString() + " ******");
		JSONObject dossierJSON = IPAO_WServices.getDossierData(dossKey);
		// Only a response without the dsm header is checked for the grouped marker; any other
		// response lacking dsm fails below when getJSONObject("dsm") throws a JSONException.
		if (!dossierJSON.has("dsm")) {
			String mess = JsonValues.asString(dossierJSON, "description");
			if (mess.indexOf(_zgrupowane) >= 0) {
				throw new Exception(_zgrupowane);
			}
		}
		// Pobierzemy najpierw naglowek dossier:
		JSONObject headerJSON = dossierJSON.getJSONObject("dsm");
		Dossier dossier = getDossierHeader(headerJSON);

		// Pobierzemy Listę ZAMÓWIEŃ powiązanych z Dossier:
		JSONObject zamJSON = dossierJSON.getJSONObject("rec"); // Zamówienia
		JSONArray suppJSON = dossierJSON.getJSONArray("condliv"); // Dane dostawcy
		// The order map must be set on the dossier before order lines and invoices are built,
		// since both read dossier.getRec().
		dossier.setRec(getOrderList(dossier, zamJSON, suppJSON));

		// Pobierzemy Listę LINII ZAMÓWIEŃ powiązanych z Dossier:
		JSONObject zamLinesJSON = null;
		List<DossierRecLine> rec_lines = new ArrayList<DossierRecLine>();
		// Order lines are optional: optJSONObject yields null when linie_rec is missing or not an
		// object, and the dossier then gets an empty list.
		if ( dossierJSON.optJSONObject("linie_rec") != null ) 
		{
			zamLinesJSON = dossierJSON.getJSONObject("linie_rec");
			log.debug("linie_rec: " + zamLinesJSON.toString());
			rec_lines = getOrderLinesList(dossier, zamLinesJSON);
		}
		dossier.setRec_line(rec_lines);
		
		// Pobierzemy Listę FAKTUR powiązanych z Dossier:
		JSONObject fvatJSON = dossierJSON.getJSONObject("fvat"); // Faktury
		log.debug("fvat: " + fvatJSON.toString());
		// The header is passed along so getFvatList can read the payment condition code from it.
		dossier.setFvat(getFvatList(dossier, fvatJSON, headerJSON));

		// Pobierzemy Listę LINII FAKTUR powiązanych z Dossier:
		JSONObject fvatLinesJSON = dossierJSON.getJSONObject("linie_fvat"); // Linie faktur
		log.debug("linie_fvat: " + fvatLinesJSON.toString());
		// Built after setFvat because each invoice line looks up its invoice in dossier.getFvat().
		List<DossierFvatLine> fvat_lines = getFvatLinesList(dossier, fvatLinesJSON);
		dossier.setFvat_line(fvat_lines);

		return dossier;
	}
	
	/**
	 * Pobiera naglowek dossier
	 * @param headerJSON
	 * @return
	 * @throws Exception 
	 */
	public static Dossier getDossierHeader(JSONObject headerJSON) throws Exception {
		Dossier dossier = new Dossier();
		// getInt and getDouble throw JSONException when a field is missing or not numeric, so an
		// incomplete header fails the whole load.
		dossier.setStore_no(headerJSON.getInt("codcentfu"));
		log.debug("store no" + headerJSON.getInt("codcentfu"));
		dossier.setNr_dossier(headerJSON.getInt("numdoss"));
		log.debug("nr dossier" + headerJSON.getInt("numdoss"));
		dossier.setIpao_date(DossierTranslator.changeStringToDate
				(JsonValues.asString(headerJSON,"datcreat")));
		log.debug("ipao date" + DossierTranslator.changeStringToDate
				(JsonValues.asString(headerJSON,"datcreat")));
		dossier.setDzial(JsonValues.asString(headerJSON, "numray"));
		// The dispute date reuses datcreat, the same value as the IPAO date.
		dossier.setData_zakwestionowania(DossierTranslator.changeStringToDate
				(JsonValues.asString(headerJSON,"datcreat")));
		dossier.setNr_dostawcy_ipao(JsonValues.asString(headerJSON, "numfoucial"));
		dossier.setNr_oracle(JsonValues.asString(headerJSON, "numfoujuri"));
		dossier.setKwota_rozbieznosci(headerJSON.getDouble("monecardos"));
		dossier.setWaluta(JsonValues.asString(headerJSON, "coddevfou"));
		dossier.setKurs_spot(headerJSON.getDouble("taux_change"));
		dossier.setNr_zdz(JsonValues.asString(headerJSON, "numbap"));
		return dossier;
	}

	/**
	 * Pobiera liste zamowien dla dossier
	 * wraz z danymi franco dostawcy
	 * @param dossier
	 * @param ordersJSON
	 * @param condliv
	 * @return
	 * @throws Exception 
	 */
	public static Map<Long, DossierRec> getOrderList(
			Dossier dossier, JSONObject ordersJSON, JSONArray condliv) throws Exception {
		log.trace("****** getOrderList() - Pobieranie listy zamówień ******");
		Map<Long, DossierRec> dossierOrders = new HashMap<Long, DossierRec>();
		Iterator<String> it = ordersJSON.keys();
		JSONObject orderJSON;
		log.trace("****** getOrderList() - Pobieranie danych dostawcy dla zamowien ******");
		// Franco defaults kept when condliv is empty or cannot be read: an empty unit and a zero
		// amount.
		String jednostka_franco = "";
		double wielkosc_franco = 0;
		try {
			if (condliv.length() > 0) {
				// Only the first delivery condition is read, and its values are copied onto every
				// order of the dossier.
				JSONObject condlivJSON = condliv.getJSONObject(0);
				wielkosc_franco = condlivJSON.getDouble("val_fco");
				jednostka_franco = JsonValues.asString(condlivJSON, "lib_unifco");
			}
		} catch(Exception ex) {
			// A parse error is only logged; a value read before the failure is kept, e.g. val_fco
			// read but lib_unifco failing leaves the amount set with an empty unit.
			log.error("Blad parsowania danych: " + ex.getMessage(), ex);
		}
		while (it.hasNext()) {
			// Each key is an order id; Long.valueOf throws NumberFormatException for a non-numeric
			// key, which aborts the load.
			String order_no = it.next();
			orderJSON =  ordersJSON.getJSONObject(order_no);
			// Tworzymy zamowienie
			DossierRec singleOrder = new DossierRec();
			singleOrder.setDossier(dossier);
			// The map key and id_zamowienia both come from the JSON key, while numcde is stored
			// separately as nr_zamowienia.
			singleOrder.setId_zamowienia(Long.valueOf(order_no));
			singleOrder.setNr_zamowienia(orderJSON.getLong("numcde"));
			singleOrder.setData_zamowienia(DossierTranslator.changeStringToDate
					(JsonValues.asString(orderJSON, "datcde")));
			singleOrder.setOdbior(orderJSON.getLong("numrecmag"));
			singleOrder.setData_odbioru(DossierTranslator.changeStringToDate
					(JsonValues.asString(orderJSON, "datrec1")));
			singleOrder.setData_waloryzacji(DossierTranslator.changeStringToDate
					(JsonValues.asString(orderJSON, "datvalrec")));
			singleOrder.setKwota_zwalo(orderJSON.getDouble("monvalrec"));
			singleOrder.setKwota_boni(orderJSON.getDouble("montboni"));
			// dodajemy dane o dostawcy
			singleOrder.setWielkosc_franco(wielkosc_franco);
			singleOrder.setJednostka_franco(jednostka_franco);
			singleOrder.setTryb_odbioru(JsonValues.asString(orderJSON, "modrec2"));
	
			// Dodajemy zamowienie do mapy:
			dossierOrders.put(Long.valueOf(order_no), singleOrder);
		}
		return dossierOrders;
	}

	/**
	 * Pobiera liste linii zamowien dla dossier
	 * @param dossier
	 * @param ordersLinesJSON
	 * @return
	 * @throws Exception 
	 */
	public static List<DossierRecLine> getOrderLinesList(
			Dossier dossier, JSONObject ordersLinesJSON) throws Exception {
		log.debug("****** getOrderLinesList() - Pobieranie listy linii zamowien ******");
		List<DossierRecLine> dossierOrderLines = new ArrayList<DossierRecLine>();
		Iterator<String> it = ordersLinesJSON.keys();
		JSONObject orderJSON;
		while (it.hasNext()) {
			String sOrder_no = it.next();
			// Expected shape: order id mapping to an object of line number mapping to line data;
			// the id must parse as a long to match the keys of the order map.
			long order_no = Long.valueOf(sOrder_no);
			orderJSON = null;
			// Entries whose value is not a JSON object are skipped without error.
			if ( ordersLinesJSON.optJSONObject(sOrder_no) != null ) {
				orderJSON = ordersLinesJSON.getJSONObject(sOrder_no);
				// w pentli analizujemy linie dla podanego order_no:
				Iterator<String> itLines = orderJSON.keys();
				while (itLines.hasNext()) {
					String current_line = itLines.next();
					JSONObject lineJSON = orderJSON.getJSONObject(current_line);
	
					DossierRecLine singleLine = new DossierRecLine();
					// HashMap.get returns null for an order id absent from the order map, and the
					// line then gets a null order.
					DossierRec recForLine = dossier.getRec().get(order_no);
					singleLine.setDossier(dossier);
					singleLine.setRec(recForLine);
					// The line number comes from the JSON key; a non-numeric key throws
					// NumberFormatException.
					singleLine.setNr_linii(Integer.valueOf(current_line));
					singleLine.setReferencja_lm(JsonValues.asString(lineJSON, "numart"));
					singleLine.setOpis(JsonValues.asString(lineJSON, "desart"));
					// Optional fields are set only when JsonValues.hasValue reports a value;
					// otherwise the setter is not called.
					if (JsonValues.hasValue(lineJSON, "valcontart")) {
						singleLine.setPrzelicznik(lineJSON.getDouble("valcontart"));
					}
					if (JsonValues.hasValue(lineJSON, "libunitcontart")) {
						singleLine.setJednostka_przel(JsonValues.asString(lineJSON, "libunitcontart"));
					}
					singleLine.setIlosc_wz(lineJSON.getDouble("qteartvalo"));
					singleLine.setCena(lineJSON.getDouble("priachrec"));
					singleLine.setIlosc_zwalo(lineJSON.getDouble("ilosc_wal"));
					if (JsonValues.hasValue(lineJSON, "qteartcasse")) {
						singleLine.setUszkodzenia(lineJSON.getDouble("qteartcasse"));
					}
					singleLine.setEan(JsonValues.asString(lineJSON, "codeancde"));
					dossierOrderLines.add(singleLine);
				}
			}
		}
		return dossierOrderLines;
	}

	/**
	 * Pobiera liste faktur dla dossier
	 * @param dossier
	 * @param fvatsJSON
	 * @param jsonHeader
	 * @return
	 * @throws Exception 
	 */
	public static Map<Long, DossierFvat> getFvatList(
			Dossier dossier, JSONObject fvatsJSON, JSONObject jsonHeader) throws Exception {
		log.trace("****** getFvatList() - Pobieranie listy faktur ******");
		Map<Long, DossierFvat> dossierFvats = new HashMap<Long, DossierFvat>();
		Iterator<String> it = fvatsJSON.keys();
		JSONObject invoiceJSON;
		// Stays empty if reading codcondpaie fails, which turns off the payment term calculation
		// below.
		String warunki_platnosci = "";

		try {
			warunki_platnosci = JsonValues.asString(jsonHeader, "codcondpaie");
		} catch(Exception ex) {
			log.error("Blad parsowania danych: " + ex.getMessage(), ex);
		}
		
		while (it.hasNext()) {
			invoiceJSON = fvatsJSON.getJSONObject(it.next());
			DossierFvat singleFvat = new DossierFvat();
			singleFvat.setDossier(dossier);
			// id_faktury and the map key below both come from ordfactfou, not from the JSON key;
			// two invoices with the same ordfactfou leave only the later one in the map.
			singleFvat.setId_faktury(invoiceJSON.getLong("ordfactfou"));
			singleFvat.setProtokol(invoiceJSON.getLong("numdanreg"));
			singleFvat.setTyp(
					JsonValues.firstChar(invoiceJSON, "codnatfact"));
			singleFvat.setRodzaj(JsonValues.asString(invoiceJSON, "typemet"));
			singleFvat.setNr_faktury(
					JsonValues.asString(invoiceJSON, "numfactavori"));
			singleFvat.setData_faktury(DossierTranslator.changeStringToDate(
					JsonValues.asString(invoiceJSON, "datfactav")));
			singleFvat.setSuma_brutto(invoiceJSON.getDouble("ttcfacfou"));
			// The net sum adds the two net parts, e.g. mhtmarfou 100.0 and mhtfraifou 15.5 give
			// 115.5.
			double sumaNetto = invoiceJSON.getDouble("mhtmarfou")
					+ invoiceJSON.getDouble("mhtfraifou");
			singleFvat.setSuma_netto(sumaNetto);
			
			// StringUtils.isBlank covers null, empty and whitespace, so a missing datbap leaves
			// data_zdz unset instead of reaching the date parser.
			if (!StringUtils.isBlank(
					JsonValues.asString(invoiceJSON, "datbap"))) 
			{
				singleFvat.setData_zdz(DossierTranslator.changeStringToDate(
					JsonValues.asString(invoiceJSON, "datbap")));
			}
			
			// Termin platnosci
			if (!StringUtils.isBlank(warunki_platnosci)) {					
				
				// Pobierzemy liste wszystkich zamowien:
				Map<Long, DossierRec> rec = dossier.getRec();
				Set<Long> set = rec.keySet();
				
				// A term is computed from each order's receipt date; each non-null result
				// overwrites the previous one, so the invoice keeps the last non-null term in
				// HashMap iteration order, and none when there are no orders or every result is
				// null.
				for(Long key : set){
					Date dDataOdbioru = rec.get(key).getData_odbioru();
					Date dTermin = CKDTools.getTerminPlatnosci(
								warunki_platnosci.trim(), 
								dDataOdbioru, 
								singleFvat.getData_faktury());
					if (dTermin != null)
					{
						singleFvat.setTermin_platnosci(dTermin);
					}
				}
			}
			
			dossierFvats.put(Long.valueOf(invoiceJSON.getLong("ordfactfou")), singleFvat);
		}
		return dossierFvats;
	}

	/**
	 * Pobiera liste linii faktur dla dossier
	 * @param dossier
	 * @param fvatlinesJSON
	 * @return
	 * @throws Exception 
	 */
	public static List<DossierFvatLine> getFvatLinesList(
			Dossier dossier, JSONObject fvatlinesJSON) throws Exception {
		log.debug("****** getFvatLinesList() - Pobieranie listy linii faktur ******");
		List<DossierFvatLine> dossierFvatLines = new ArrayList<DossierFvatLine>();
		Iterator<String> it = fvatlinesJSON.keys();
		JSONObject fvatJSON;
		while (it.hasNext()) {
			String sFvat_id = it.next();
			// The outer key is the invoice id and must equal an ordfactfou used as a key in the
			// invoice map.
			long fvat_id = Long.valueOf(sFvat_id);
			fvatJSON = null;
			if ( fvatlinesJSON.optJSONObject(sFvat_id) != null ) {
				fvatJSON = fvatlinesJSON.getJSONObject(sFvat_id);
				// w pentli analizujemy linie dla podanego fvat_id:
				Iterator<String> itLines = fvatJSON.keys();
				while (itLines.hasNext()) {
					String current_line = itLines.next();
					JSONObject lineJSON = fvatJSON.getJSONObject(current_line);
	
					DossierFvatLine singleLine = new DossierFvatLine();
					// Precondition: every invoice id here must be present in the invoice map,
					// since fvat.getTyp() is called on the result below.
					DossierFvat fvat = dossier.getFvat().get(fvat_id);
					singleLine.setDossier(dossier);
					singleLine.setFvat(fvat);
					singleLine.setNr_linii(Integer.valueOf(current_line));
					singleLine.setReferencja_lm(JsonValues.asString(lineJSON, "reflm"));
					singleLine.setOpis(JsonValues.asString(lineJSON, "opis_ref"));
					singleLine.setIlosc(lineJSON.getDouble("qtefact"));
					singleLine.setCena(lineJSON.getDouble("priligfou"));
					
					// dla faktur typu 'A' ilosc i cena ze znakiem ujemnym
					if(fvat.getTyp() == 'A'){
						// For type A invoices both values are negated, e.g. qtefact 3 and
						// priligfou 12.5 become -3 and -12.5.
						singleLine.setIlosc(-1 * lineJSON.getDouble("qtefact"));
						singleLine.setCena(-1 * lineJSON.getDouble("priligfou"));
					}
					
					singleLine.setTyp_kosztu(JsonValues.asString(lineJSON, "typligfac"));
					// jesli to nie referencja produktu to sprawdzimy jeszcze (F) rodzaj kosztu
					if (singleLine.getTyp_kosztu().compareToIgnoreCase("F") == 0) {
						singleLine.setOpis(JsonValues.asString(lineJSON, "desligfac"));
						singleLine.setKwota_kosztu(lineJSON.getDouble("mhtligfou"));
					}
					singleLine.setEan(JsonValues.asString(lineJSON, "codean"));
					dossierFvatLines.add(singleLine);
				}
			}
		}
		return dossierFvatLines;
	}
	
	/**
	 * Zamienia String na obiekt daty
	 * @param sDate
	 * @throws Exception 
	 */
	public static Date changeStringToDate(String sDate) throws Exception {
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat(_ipao_date_format);
		// parse throws ParseException when the text does not start with a date in the pattern;
		// parsing is lenient by default, so an out-of-range day rolls over into the next month.
		return dateFormat.parse(sDate);
	}
	
}
