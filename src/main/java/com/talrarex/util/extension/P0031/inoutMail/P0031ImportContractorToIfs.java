/*
 * Registers a mail contractor (customer or supplier) against the IFS database through
 * IntegrationIFS. zarejestrujKontrahenta acts only when the process map marks the contractor as
 * new. It picks an IFS function name, opens a connection and reads the company and tax id from
 * keys that depend on the mail process. It then counts matching rows in the contractor mail list
 * and closes the connection on every path. The private helpers build the ordered parameter list
 * for the MPM_ENTERPRISE_IMPORT_API procedure, resolve a country code by name, and run the
 * procedure, writing a generated id back into the caller's map.
 */
package com.talrarex.util.extension.P0031.inoutMail;

import com.talrarex.util.Integrations.IntegrationIFS;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class P0031ImportContractorToIfs {

	/**
	 * Package qualifier passed with the function name to IntegrationIFS.executeProcedure in
	 * exportContractorToIfs.
	 */
	private static String packageName = "IFSAPP.MPM_ENTERPRISE_IMPORT_API";
	public static Logger log = Logger.getLogger(P0031ImportContractorToIfs.class);

	/**
	 * Returns null when the map has no "typ_kontrahenta" key, and "SUCCESS" when the type is
	 * anything but "Nowy". For a new contractor it returns "SUCCESS" after the existence check, or
	 * a message starting with "ERROR:", the prefix the caller tests. A typKontrahenta other than
	 * "klient" or "dostawca" leaves functionName null.
	 */
	public static String zarejestrujKontrahenta(String typKontrahenta, String processDefId, String idSzablonu, Map<String, Object> mapa) {
		log.trace("*************** P0031ImportContractorToIfs.zarejestrujKontrahenta *****************");
		String message = null;
		String functionName = null;
		if (mapa.containsKey("typ_kontrahenta")){
			String typ = (String) mapa.get("typ_kontrahenta");
			// Only the exact, case-sensitive value "Nowy" leads to database work; a null type is
			// treated like an already known contractor.
			if (typ != null && typ.compareTo("Nowy")==0){
				if (typKontrahenta.equals("klient")) functionName = "CREATE_CUSTOMER";
				else if (typKontrahenta.equals("dostawca")) functionName = "CREATE_SUPPLIER";

				Connection conn = null;
				try {
					conn = IntegrationIFS.getConnection();
					String spolka = null;
					String nip = null;

					// The tax id comes from the recipient for outgoing mail and from the sender
					// for incoming mail. Any other process id returns an error before a query
					// runs, and the finally block still closes the connection.
					if (processDefId.equals("poczta_wy")){
						spolka = (String)mapa.get("spolka");
						nip = (String) mapa.get("idOdbiorcy");
					} else if (processDefId.equals("poczta_wch")){
						spolka = (String)mapa.get("spolka");
						nip = (String)mapa.get("idNadawcy");
					} else return "ERROR:Nieobsługiwany proces.";

					Boolean czyJuzIstnieje = sprawdzCzyJuzIstnieje(typKontrahenta, spolka, nip, conn);
					if (czyJuzIstnieje){
						message = "SUCCESS";
						log.debug(typKontrahenta + " o nipie " + nip + " dla spółki " + spolka + " jest już zarejestrowany w IFS.");
					} else {
						message = "SUCCESS";
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					message = "ERROR:Błąd przy łączeniu z bazą danych IFS.";
					return message;
				} finally {
					if (conn != null) IntegrationIFS.disconnect(conn);
				}
			} else message = "SUCCESS";
		}

		return message;
	}

	/**
	 * Counts rows whose association_no equals nip and whose lowercased type equals typKontrahenta,
	 * so typKontrahenta must already be lowercase, as "klient" and "dostawca" are. A count query
	 * yields one row; for example, "LICZBA" = "2" parses to 2 and returns true, and only 0 returns
	 * false.
	 */
	private static Boolean sprawdzCzyJuzIstnieje(String typKontrahenta, String spolka, String nip, Connection conn) throws Exception{

		String sQuery = "select count(1) liczba from ifsapp.mpm_contractor_mail_list WHERE association_no = '@nip@' AND LOWER(typ) = '@typ@'";
		// apostrofy podwajane, aby wartości nie mogły wyjść poza literał SQL
		sQuery = sQuery.replace("@nip@", nip.replace("'", "''")).replace("@typ@", typKontrahenta.replace("'", "''"));
		List<Map<String, String>> listWynik = IntegrationIFS.executeQuery(conn, sQuery);
		int ilosc = Integer.parseInt(listWynik.get(0).get("LICZBA"));
		if (ilosc == 0){
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * Builds the procedure arguments as {value, direction} pairs; for OUT entries the value is the
	 * key under which the output is read back, as exportContractorToIfs does with "message_".
	 * Entries are positional, so adding or removing one shifts every later argument. Returns null
	 * for any pairing other than outgoing mail with a customer or incoming mail with a supplier.
	 */
	private static ArrayList<Object[]> ustawienieParametrowDlaIFS(Map<String, Object> mapa, String typKontrahenta, String processDefId, String idSzablonu, Connection conn){
		ArrayList<Object[]> parameters = new ArrayList<>();
		// Resolved before the branch, so the lookup runs even for an unsupported pairing; an
		// unknown country yields an empty code.
		String kodKraju = pobierzKodKrajuZIfs(conn, (String) mapa.get("kraj"));

		if (processDefId.equals("poczta_wy") && typKontrahenta.equals("klient")) {
			parameters.add(new Object[]{"message_","OUT"});
			parameters.add(new Object[]{idSzablonu,"IN"});
			parameters.add(new Object[]{(String)mapa.get("spolka"),"IN"});
			String kodKontrahenta = (String) mapa.get("nr_kontrahenta");
			// The code "99999" means no contractor number yet, so this slot becomes an OUT
			// parameter that receives the id IFS generates. Any other code is sent as input, and a
			// missing number throws NullPointerException.
			if (kodKontrahenta.equals("99999")){
				parameters.add(new Object[]{"new_customer_id_","OUT"});
			}
			else {
				parameters.add(new Object[]{kodKontrahenta,"IN"});
			}
			parameters.add(new Object[]{(String)mapa.get("nazwa_kontrahenta"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("idOdbiorcy"),"IN"});
			parameters.add(new Object[]{"","IN"});  // typ kontrahenta
			parameters.add(new Object[]{(String)mapa.get("nazwa_kontrahenta"),"IN"}); // firma
			parameters.add(new Object[]{(String)mapa.get("adres_uzupelnienie1"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("adres_uzupelnienie2"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("kod_pocztowy"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("miasto"),"IN"});
			parameters.add(new Object[]{"","IN"});  // nazwa działu
			parameters.add(new Object[]{kodKraju,"IN"});
			// The name, address lines, postcode, city and country are sent a second time, each in
			// its own positional slot.
			parameters.add(new Object[]{(String)mapa.get("nazwa_kontrahenta"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("adres_uzupelnienie1"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("adres_uzupelnienie2"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("kod_pocztowy"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("miasto"),"IN"});
			parameters.add(new Object[]{"","IN"});  // dystrykt
			parameters.add(new Object[]{kodKraju,"IN"});
			parameters.add(new Object[]{"","IN"});  // nr telefonu
			parameters.add(new Object[]{"","IN"});  // id typu kontaktu
			parameters.add(new Object[]{"","IN"});  // wartosc kontaktu
			parameters.add(new Object[]{"","IN"});
			// The language is derived from the country code, e.g. "PL" becomes "pl"; an empty code
			// gives an empty language.
			parameters.add(new Object[]{kodKraju.toLowerCase(),"IN"});  // Język
			parameters.add(new Object[]{"","IN"});
			parameters.add(new Object[]{"","IN"});  // Gość domyślny
			parameters.add(new Object[]{"","IN"});  // Kod terytorium
			parameters.add(new Object[]{"","IN"});  // Id referencyjny
		}
		else if (processDefId.equals("poczta_wch") && typKontrahenta.equals("dostawca")) {
			parameters.add(new Object[]{"message_","OUT"});
			parameters.add(new Object[]{idSzablonu,"IN"});

			// The supplier branch reads camelCase keys (numerKontrahenta, nazwaKontrahenta,
			// adresKontrahenta, kodPocztowy) instead of the customer branch's underscore keys, and
			// places the company after the name.
			String kodKontrahenta = (String) mapa.get("numerKontrahenta");
			if (kodKontrahenta.equals("99999")){
				parameters.add(new Object[]{"new_supplier_id_","OUT"});
			}
			else {
				parameters.add(new Object[]{kodKontrahenta,"IN"});
			}
			parameters.add(new Object[]{(String)mapa.get("nazwaKontrahenta"),"IN"});

			parameters.add(new Object[]{(String)mapa.get("spolka"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("idNadawcy"),"IN"});
			parameters.add(new Object[]{"","IN"});  // typ kontrahenta
			parameters.add(new Object[]{"","IN"});  // firma
			parameters.add(new Object[]{"","IN"});
			parameters.add(new Object[]{(String)mapa.get("adresKontrahenta"),"IN"});
			parameters.add(new Object[]{"","IN"});
			parameters.add(new Object[]{(String)mapa.get("kodPocztowy"),"IN"});
			parameters.add(new Object[]{(String)mapa.get("miasto"),"IN"});
			parameters.add(new Object[]{"","IN"});  // nazwa działu
			parameters.add(new Object[]{kodKraju,"IN"});  // kod kraju
		}
		else {
			log.error("Brak obsługi funkcji dla zestawienia innego niż poczta_wy<->klient lub poczta_wch<->dostawca.");
			return null;
		}

		return parameters;
	}

	/**
	 * Maps the procedure's "message_" output to "SUCCESS" when it contains the success phrase or
	 * the duplicate-customer phrase, otherwise to "ERROR:" plus the message. A null result map
	 * gives an error string, and exceptions from the call propagate.
	 */
	private static String exportContractorToIfs(String functionName, ArrayList<Object[]> parameters, Connection conn, Map<String, Object> mapa) throws Exception{
		String answer = null;
		HashMap<String, String> hmResult = IntegrationIFS.executeProcedure(packageName, functionName, parameters, conn);
		if (hmResult != null) {
			String message = hmResult.get("message_");
			log.debug("Wynik wykonania metody: " + message);
			if (message.contains("zakończone powodzeniem")) {
				log.debug("Eksport zakończył się powodzeniem.");
				answer = "SUCCESS";
			}
			else if (message.contains("More than one customer Id exist for given association no")){
				answer = "SUCCESS";
				log.debug("Kontrahent już wcześniej był zarejestrowany w IFS.");
			}
			else {
				answer = "ERROR:".concat(message);
				log.debug("Eksport się nie udał.");
			}
			// pobranie wygenerowanego w IFS indeksu i przekazanie do procesu.
			String newId = null;
			if (functionName == "CREATE_CUSTOMER") newId = hmResult.get("new_customer_id_");
			else if (functionName == "CREATE_SUPPLIER") newId = hmResult.get("new_supplier_id_");

			// The generated id overwrites whichever contractor number key the map already holds,
			// checking the customer key first; a map with neither key is left unchanged.
			if (newId != null) {
				if (mapa.containsKey("nr_kontrahenta")) mapa.put("nr_kontrahenta", newId);
				else if (mapa.containsKey("numerKontrahenta")) mapa.put("numerKontrahenta", newId);
			}
		}
		else {
			answer = "ERROR:Metoda importu danych w IFS nie zwróciła żadnych wyników.";
			log.debug("Metoda eksportu nie zwróciła wyników, więc jest to błąd.");
		}
		return answer;
	}

	/**
	 * Looks up the code by case-insensitive country description and returns it only when exactly
	 * one row matches. Zero or several matches, or a query error, are logged and give an empty
	 * string, and a null name throws before the try block.
	 */
	private static String pobierzKodKrajuZIfs(Connection conn, String kraj){
		String answer = "";
		String sQuery = "select country_code from IFSAPP.MPM_COUNTRIES WHERE UPPER(DESCRIPTION) = UPPER ('@kraj@')";
		sQuery = sQuery.replace("@kraj@", kraj.replace("'", "''"));
		try {
			List<Map<String, String>> listWynik = IntegrationIFS.executeQuery(conn, sQuery);
			if (listWynik.size() == 1){ // zwrócony może być tylko jeden wiersz
				answer = listWynik.get(0).get("COUNTRY_CODE");
			}
			else log.error("Nie znaleziono kodu kraju dla ".concat(kraj));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return answer;
	}

}
