/*
 * Copies accounting book numbers from an external accounting database into the local
 * pm_idx_proces_faktur rows whose status is 'ZAKSIĘGOWANO'. przypiszZWapro first reads the
 * client's own tax id, then loads the booked invoice rows, then handles all rows in one Hibernate
 * session and transaction. For each row it picks the other party's tax id, looks up the external
 * record by that tax id, the document number and the issue date, and writes the found number back.
 * A row is rewritten only when the external number is non-empty and differs from the stored one.
 * The external database name comes from Tools.getDBName and is put into the query text with
 * String.format.
 */
package com.valdador.util.extension.P0066.invoices.planedtask;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.util.extension.P0066.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class PrzypisanieNumeruKsiegowego {
	private static Logger log = Logger.getLogger(PrzypisanieNumeruKsiegowego.class);
	
	/**
	 * LIKE with no wildcard works as an equality test here. DISTINCT folds rows that repeat all
	 * five columns into one, so each invoice key is looked up once.
	 */
	private final static String SELECT_IDX_QUERY = "SELECT DISTINCT numer_dokumentu, nip_wystawcy, nip_nabywcy, data_wystawienia_dokumentu, numer_ksiegowy FROM pm_idx_proces_faktur where status_ksiegowania like 'ZAKSIĘGOWANO'";
	/**
	 * Both %s placeholders get the same database name prefix. The join keeps only firms whose f_id
	 * is listed in p0066_id_klienta.
	 */
	private final static String SELECT_CLIENT_NIP = "SELECT f_nip FROM %sWAapi_v_fk_firma join p0066_id_klienta on p0066_id_klienta.id_klienta = %sWAapi_v_fk_firma.f_id";
	/**
	 * Positional parameters are the contractor tax id, the document number and the issue date,
	 * which the database casts to datetime. A record with a NULL d_data matches whatever date is
	 * passed.
	 */
	private final static String SELECT_WAPRO_BOOK_NO = "SELECT d_numer_ksiegowy FROM %s[WAapi_v_dokument_status] WHERE k_nip like ? and d_numer like ?  and (d_data = cast(? as datetime) or d_data IS NULL)";
	/**
	 * Parameter order is the new number, document number, issue date, buyer tax id and seller tax
	 * id. It must match the setString indexes in the session-taking updateBookNoInIdx.
	 */
	private final static String UPDATE_IDX_BOOK_NO = "UPDATE pm_idx_proces_faktur SET numer_ksiegowy = ? WHERE numer_dokumentu like ? and data_wystawienia_dokumentu like ? and nip_nabywcy like ? and nip_wystawcy like ?";
	
	/**
	 * The client tax id has to be known before the rows are handled, because it decides which side
	 * of each invoice is the contractor.
	 */
	public static void przypiszZWapro() throws Exception {
		String clientNip = getClientNip();
		
		List<Map<String, Object>> idxInvoices = getIdxInv();
		
		updateBookNoInIdx(clientNip, idxInvoices);
	}
	
	private static String getClientNip() throws Exception {
		String result = "";
		
		String dbName = Tools.getDBName();
		String query = String.format(SELECT_CLIENT_NIP, dbName, dbName);
		
		List<Map<String, Object>> queryResult = Tools.selectQuery(query);
		
		// Only f_nip from the first returned row is used. A null or empty result throws before any
		// session is opened, so nothing is updated.
		if (queryResult != null && queryResult.size() != 0) {
			String sNip = (String) queryResult.get(0).get("f_nip");
			result = sNip;
			log.debug("Nip kontrahenta: " + sNip);
		} else {
			throw new Exception("Nie znaleziono nipu klienta");
		}
		
		return result;
	}
	
	private static List<Map<String, Object>> getIdxInv() throws Exception {
		List<Map<String, Object>> result = new ArrayList<>();
		
		// The empty list created above is replaced by whatever selectQuery returns.
		result = Tools.selectQuery(SELECT_IDX_QUERY);
		
		return result;
	}
	
	/**
	 * All updates share one transaction. An exception from any row rolls back every update made
	 * earlier in this run, and it is logged, not rethrown, so przypiszZWapro still returns
	 * normally.
	 */
	private static void updateBookNoInIdx(String clientNip, List<Map<String, Object>> idxInvoices) throws Exception {
		// Pobieram sesje
		Session session = null;
		Transaction tr = null;
		try {
			session = HibernateUtil.getSessionFactory().openSession();
			tr = session.beginTransaction();
			
			for (Map<String, Object> idxRecord : idxInvoices) {
				dispRecord(idxRecord);
				String contractorNip = getContractorNip(idxRecord, clientNip);
				
				String sBookNo = getBookNoFromWaproIfIsDifferentFromIdx(session, idxRecord, contractorNip);
				
				// W wapro jest numer pusty, mimo tego, ze w IDX juz istnieje taki sam lub
				// jego odpowiednik nie istnieje w WAPRO
				if (sBookNo != null) {
					updateBookNoInIdx(session, idxRecord, sBookNo);
				}
			}
			// Commit happens only after every row has been handled.
			tr.commit();
		} catch (Exception ex) {
			log.error("Nie powiodlo sie przypisanie numerow ksiegowych " + ex.getMessage(), ex);
			if (tr != null) {
				tr.rollback();
			}
		} finally {
			if (session != null && session.isOpen()) {
				session.close();
			}
		}
	}

	private static void dispRecord(Map<String, Object> idxRecord) {
		String noIdx = (String) idxRecord.get("numer_dokumentu");
		String docDate = (String) idxRecord.get("data_wystawienia_dokumentu");
		String buyerNip = (String) idxRecord.get("nip_nabywcy");
		String supplierNip = (String) idxRecord.get("nip_wystawcy");
		log.debug("noIdx: " + noIdx + " docDate: " + docDate + " buyerNip: " + buyerNip + " supplierNip: " + supplierNip);
	}
	
	/**
	 * Returns the party whose tax id is not the client's. Example: client "1234567890", buyer
	 * "1234567890", seller "987 654-32-10" gives "9876543210". The comparison uses the raw values,
	 * before dashes and spaces are removed.
	 */
	private static String getContractorNip(Map<String, Object> idxRecord, String clientNip) throws Exception {
		String result = "";
		
		String buyerNip = (String) idxRecord.get("nip_nabywcy");
		String supplierNip = (String) idxRecord.get("nip_wystawcy");
		
		// Jesli nip nabywcy nie rowna się numerowi nip klienta
		// tzn, ze klient byl wystawca
		// w przeciwnym wypadku byl nabywca
		if (!buyerNip.equals(clientNip)) {
			result = buyerNip;
		} else {
			result = supplierNip;
		}
		// Dashes and spaces are removed before the value is bound to the k_nip parameter.
		result = result.replace("-", "");
		result = result.replace(" ", "");
		
		return result;
	}

	/**
	 * Returns null when there is no external match, when the external number is empty, or when it
	 * equals the stored one. Otherwise it returns the external number. Example: stored "K/1" and
	 * external "K/2" gives "K/2", while stored and external both "K/1" give null.
	 */
	private static String getBookNoFromWaproIfIsDifferentFromIdx(Session session, Map<String, Object> idxRecord, String contractorNip) {
		String result = null;
		
		String bookNoWapro = getBookNoFromWapro(session, idxRecord, contractorNip);
		String bookNoIdx   = (String) idxRecord.get("numer_ksiegowy");
		
		log.debug("Znaleziony numer w WAPRO: " + bookNoWapro);
		log.debug("Numer obecnie w idx: " + bookNoIdx);
		
		if (bookNoWapro == null) {
			result = bookNoWapro;
			log.debug("Nie znaleziono w Wapro odpowiednika");
		} else if ( !bookNoWapro.isEmpty() && !bookNoWapro.equals(bookNoIdx)) {
			result = bookNoWapro;
			log.debug("Znaleziono odpowiednika w wapro: " + bookNoWapro);
		} else {
			result = null;
			log.debug("W wapro znaleziono pusty numer lub numer identyczny z już istniejącym w systemie");
		}
		
		return result;
	}

	// Jesli nie udalo sie znalezc spelniajace wymagania numer
	// zwracana jest wartosc null
	private static String getBookNoFromWapro(Session session, Map<String, Object> idxRecord, String contractorNip) {
		// When several external rows match, the first returned row wins.
		String result = null;
		
		String dbName = Tools.getDBName();
		
		String invNo = (String) idxRecord.get("numer_dokumentu");
		String dateDoc = (String) idxRecord.get("data_wystawienia_dokumentu");
		
		String queryString = String.format(SELECT_WAPRO_BOOK_NO, dbName);
		Query query = session.createSQLQuery(queryString);
		query.setString(0, contractorNip);
		query.setString(1, invNo);
		query.setString(2, dateDoc);
		
		log.debug("Wykonuje zapytanie: " + queryString);
		List<Map<String, Object>> queryResult = query.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP).list();
		
		if (queryResult != null && queryResult.size() > 0) {
			result = (String) queryResult.get(0).get("d_numer_ksiegowy");
		}
		
		return result;
	}

	/**
	 * The WHERE clause uses the record's original, unstripped tax ids, so it targets exactly the
	 * rows read by SELECT_IDX_QUERY. Every row sharing those four values gets the new number.
	 */
	private static void updateBookNoInIdx(Session session, Map<String, Object> idxRecord, String sBookNo) {
		String noIdx = (String) idxRecord.get("numer_dokumentu");
		String docDate = (String) idxRecord.get("data_wystawienia_dokumentu");
		String buyerNip = (String) idxRecord.get("nip_nabywcy");
		String supplierNip = (String) idxRecord.get("nip_wystawcy");
		
		String queryString = UPDATE_IDX_BOOK_NO;

		log.debug("Wykonuje zapytanie: " + queryString);
		Query query = session.createSQLQuery(queryString);
		query.setString(0, sBookNo);
		query.setString(1, noIdx);
		query.setString(2, docDate);
		query.setString(3, buyerNip);
		query.setString(4, supplierNip);
		query.executeUpdate();
	}
}
