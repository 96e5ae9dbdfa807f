/*
 * Looks up current, completed packaging cards by exact order number for a data chooser and returns
 * one page of rows. getDataChooserResult picks C cards (pm_idx_ko joined to their current pm_idx_d
 * card) or D cards (pm_idx_d alone) from the requested card type. It narrows the query to the KDC
 * Pomorzanka plant when the criteria name that plant or the user is in the marketing_KDC role.
 * getDataFromDB runs the SQL, each row is copied into a map with the same eight keys for both card
 * types, and the list is paged; getDataChooserResultSize counts by running the same lookup with an
 * unbounded page.
 */
package com.talrarex.util.extension.P0050.pko;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.extension.P0050.P0050OUData;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0050DCNumber {

	/**
	 * Static, so every instance and caller shares it. It holds the size of the last full result
	 * list; getDataChooserResultSize computes the size from its own criteria instead.
	 */
	private static int liczbaWynikow = 0;
	public static Logger log = Logger.getLogger(P0050DCNumber.class);
	
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		// backslashes and single quotes are doubled so the value stays inside the E'' SQL literal
		String wpisanaWartosc = mCriteria.get("GetDataChooserContentServlet_parameter_query").toLowerCase().replace("\\", "\\\\").replace("'", "''");
		// typKarty must not be null, since indexOf is called on it below.
		String typKarty = mCriteria.get("aktualizacja_typ_karty");
		String userid = mCriteria.get("sTaskUserName");
		String zakladProdukcyjny = mCriteria.get("zaklad_produkcyjny");
		boolean zp = true;
		if (zakladProdukcyjny == null || zakladProdukcyjny.equals("")) {
			zp = false;
		}
		log.debug(mCriteria);
		log.debug(userid);
		log.debug(zakladProdukcyjny);
		
		// Role members as one string; membership below is tested with indexOf, so any occurrence
		// of userid as a substring of this string counts.
		String sListaUzytkownikowORoli = P0050OUData.getUsersForRole("marketing_KDC");
		
		Map<String, String> oneResult = null;
		
		// C is tested first, so a type containing both letters takes the C branch; a type with
		// neither leaves results empty and an empty page is returned.
		if (typKarty.indexOf("C") != -1) {
			
			String sQuery = "";
			// The plant check ignores case here, while the SQL compares zaklad_produkcyjny with
			// the exact literal or matches the brand with ilike.
			if (zp && zakladProdukcyjny.equalsIgnoreCase("KDC Pomorzanka")) {
				//karty KDC
				log.debug("dostep tylko do kart KDC");
				// Each C row is paired with D cards whose aktualizacja matches the C order number
				// and whose status is AKTUALNA; nr_aktualizacji is the constant '1'.
				sQuery = "select distinct ko.numer_zlecenia as karta_c, pm_idx_d.numer_zlecenia as karta_d, ko.klient, ko.handlowiec, ko.pelna_nazwa_produktu, ko.data_utworzenia, ko.numer_zlecenia as nr_ko, '1' as nr_aktualizacji from pm_idx_ko ko join pm_idx_d on pm_idx_d.aktualizacja like ko.numer_zlecenia and pm_idx_d.status_karty like 'AKTUALNA'" +
						" where  (zaklad_produkcyjny = 'KDC Pomorzanka' or marka_produktu ilike '%pomorzanka%') and ( ko.status like 'ZREALIZOWAN%') and ko.numer_zlecenia != '' and ko.numer_zlecenia = E'"+wpisanaWartosc+"'";
				
			} else {
				// Without the plant criterion, users in marketing_KDC get the same
				// plant-restricted query as above; everyone else gets all completed cards.
				if (sListaUzytkownikowORoli != null && userid != null && !sListaUzytkownikowORoli.equals("") && sListaUzytkownikowORoli.indexOf(userid) != -1) {
					//karty KDC
					log.debug("dostep tylko do kart KDC");
					sQuery = "select distinct ko.numer_zlecenia as karta_c, pm_idx_d.numer_zlecenia as karta_d, ko.klient, ko.handlowiec, ko.pelna_nazwa_produktu, ko.data_utworzenia, ko.numer_zlecenia as nr_ko, '1' as nr_aktualizacji from pm_idx_ko ko join pm_idx_d on pm_idx_d.aktualizacja like ko.numer_zlecenia and pm_idx_d.status_karty like 'AKTUALNA'" +
							" where  (zaklad_produkcyjny = 'KDC Pomorzanka' or marka_produktu ilike '%pomorzanka%') and ( ko.status like 'ZREALIZOWAN%') and ko.numer_zlecenia != '' and ko.numer_zlecenia = E'"+wpisanaWartosc+"'";
				} else {
					//wszystkie karty
					log.debug("dostep do wszystkich kart");
					sQuery = "select distinct ko.numer_zlecenia as karta_c, pm_idx_d.numer_zlecenia as karta_d, ko.klient, ko.handlowiec, ko.pelna_nazwa_produktu, ko.data_utworzenia, ko.numer_zlecenia as nr_ko, '1' as nr_aktualizacji from pm_idx_ko ko join pm_idx_d on pm_idx_d.aktualizacja like ko.numer_zlecenia and pm_idx_d.status_karty like 'AKTUALNA'" +
							" where  ( ko.status like 'ZREALIZOWAN%') and ko.numer_zlecenia != '' and ko.numer_zlecenia = E'"+wpisanaWartosc+"'";
				}
			}
			List<HashMap<String, String>> list = getDataFromDB(sQuery);
			// getDataFromDB returns null when the query fails, which is handled the same as no
			// rows.
			if (list != null && list.size() > 0) {
				log.debug("znaleziono "+list.size()+" wynikow");
				Iterator<HashMap<String, String>> iter = list.iterator();
				while(iter.hasNext()) {
					oneResult = new HashMap<String, String>();
					HashMap<String, String> tmap = iter.next();
					oneResult.put("nr_ko", tmap.get("nr_ko"));
					oneResult.put("nr_aktualizacji", tmap.get("nr_aktualizacji"));
					oneResult.put("karta_c", tmap.get("karta_c"));
					oneResult.put("karta_d", tmap.get("karta_d"));
					oneResult.put("klient", tmap.get("klient"));
					oneResult.put("handlowiec", tmap.get("handlowiec"));
					oneResult.put("pelna_nazwa_produktu", tmap.get("pelna_nazwa_produktu"));
					oneResult.put("data_utworzenia", tmap.get("data_utworzenia"));
					results.add(oneResult);
				}
			}
		} else if (typKarty.indexOf("D") != -1) {
			
			String sQuery = "";
			if (zp && zakladProdukcyjny.equalsIgnoreCase("KDC Pomorzanka")) {
				log.debug("dostep tylko do kart KDC");
				//karty KDC
				sQuery = "select distinct aktualizacja as karta_c, numer_zlecenia as karta_d, klient, handlowiec, pelna_nazwa_produktu, data_utworzenia, numer_zlecenia as nr_ko, '1' as nr_aktualizacji_kg from pm_idx_d" +
						" where (zaklad_produkcyjny = 'KDC Pomorzanka' or marka_produktu ilike '%pomorzanka%') and status_karty = 'AKTUALNA' and numer_zlecenia != '' and numer_zlecenia = E'"+wpisanaWartosc+"'";
				
			} else {
				if (sListaUzytkownikowORoli != null && userid != null && !sListaUzytkownikowORoli.equals("") && sListaUzytkownikowORoli.indexOf(userid) != -1) {
					//karty KDC
					log.debug("dostep tylko do kart KDC");
					sQuery = "select distinct aktualizacja as karta_c, numer_zlecenia as karta_d, klient, handlowiec, pelna_nazwa_produktu, data_utworzenia, numer_zlecenia as nr_ko, '1' as nr_aktualizacji_kg from pm_idx_d" +
							" where (zaklad_produkcyjny = 'KDC Pomorzanka' or marka_produktu ilike '%pomorzanka%') and status_karty = 'AKTUALNA' and numer_zlecenia != '' and numer_zlecenia = E'"+wpisanaWartosc+"'";
				} else {
					//wszystkie karty
					log.debug("dostep do wszystkich kart");
					// Only this unrestricted D query also requires status like 'ZREALIZOWAN%'; the
					// two plant-restricted D queries check only status_karty.
					sQuery = "select distinct aktualizacja as karta_c, numer_zlecenia as karta_d, klient, handlowiec, pelna_nazwa_produktu, data_utworzenia, numer_zlecenia as nr_ko, '1' as nr_aktualizacji_kg from pm_idx_d" +
							" where status_karty = 'AKTUALNA' and status like 'ZREALIZOWAN%' and numer_zlecenia != '' and numer_zlecenia = E'"+wpisanaWartosc+"'";
				}
			}
			List<HashMap<String, String>> list = getDataFromDB(sQuery);
			if (list != null && list.size() > 0) {
				log.debug("znaleziono "+list.size()+" wynikow");
				Iterator<HashMap<String, String>> iter = list.iterator();
				while(iter.hasNext()) {
					oneResult = new HashMap<String, String>();
					HashMap<String, String> tmap = iter.next();
					oneResult.put("nr_ko", tmap.get("nr_ko"));
					oneResult.put("nr_aktualizacji", tmap.get("nr_aktualizacji_kg"));
					oneResult.put("karta_c", tmap.get("karta_c"));
					oneResult.put("karta_d", tmap.get("karta_d"));
					oneResult.put("klient", tmap.get("klient"));
					oneResult.put("handlowiec", tmap.get("handlowiec"));
					oneResult.put("pelna_nazwa_produktu", tmap.get("pelna_nazwa_produktu"));
					oneResult.put("data_utworzenia", tmap.get("data_utworzenia"));
					results.add(oneResult);
				}
			}
		}
		
		liczbaWynikow = results.size();
			
			
		// nStartItem + nLimit must stay within int range. Example: nStartItem 10, nLimit 5 and 12
		// results give nEndItem 15, clamped to 12, so rows 10 and 11 are returned; nStartItem 20
		// gives subList(12, 12), an empty page.
		int nEndItem = nStartItem+nLimit;
		if (nEndItem >= results.size()) {
			nEndItem = results.size();
		}
		
		
		// subList returns a view backed by results, not a copy.
		return results.subList(Math.min(nStartItem, nEndItem), nEndItem);
	}

	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		// Runs the whole query and row copying again; with nStartItem 0, 0 + Integer.MAX_VALUE
		// does not overflow and the clamp returns every row.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
	/**
	 * Opens a connection, runs the query and releases the connection in finally; any exception is
	 * logged and yields null instead of a list.
	 */
	public static List<HashMap<String,String>> getDataFromDB(String sQuery) {
        
        Connection con = null;
        List<HashMap<String,String>> hResult = null;
        
        try {
        	con = InternalDataBase.connect();
            log.info(sQuery);
            hResult = InternalDataBase.executeQuery(con, sQuery);
        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        } finally {
            try {
				InternalDataBase.distconnect(con);
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
        }
        
        return hResult;
    }
	
}
