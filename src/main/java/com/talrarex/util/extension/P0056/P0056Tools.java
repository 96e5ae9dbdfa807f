/*
 * Static helpers for a workflow extension. They run SQL against the internal database, look up
 * users, superiors, departments and positions, and read configuration values and templates from
 * virtual tables. They also fetch and cache daily exchange rates from a remote list and do date
 * and currency arithmetic. Holiday data joins balances from the HR system with sums of open leave
 * requests fetched through executeInternalQuery, whose re-keying is why column names are looked up
 * in upper case. The class keeps no state beyond the logger and the rates cache. Many failures are
 * logged and turned into empty strings, zero, false or null rather than thrown.
 */
package com.talrarex.util.extension.P0056;

import com.talrarex.CUF.util.extension.InternalDataBase;
import com.talrarex.util.Tools;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VColumn;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class P0056Tools {

	private static Logger log = Logger.getLogger(P0056Tools.class);

	/**
	 * Ordered column identifier lists for three tables; the arrays are public and not final, so
	 * every caller shares the same instances and can change their contents.
	 */
	public static String[] COL_IDS_DEKRET = {"konto_fin",
		"sbu",
		"cpk",
		"kwota_czastkowa_netto",
		"procent",
		"opis_linii",
		"konto_pln",
		"kupnkup",
		"nr_alloy",
		"opisujacy_linie_login"};

	public static String[] COL_IDS_PODSUMOWANIE = {"cpk_podsumowanie",
		"suma_netto"};

	public static String[] COL_IDS_VAT = {"kwota_netto",
		"kod_stawki_vat",
		"procent_vat",
		"kwota_vat",
		"kwota_brutto",
	"data_odliczenia_vat"	};

	/**
	 * Opens a connection, runs the select and copies each row into a new map with upper-cased
	 * keys, so callers can look up columns such as ILOSC or ORGANIZATIONALUNITSYMBOL however the
	 * driver names them. Any exception is logged and the rows copied so far are returned, so an
	 * error gives an empty or partial list, not null. The connection is released in finally
	 * whenever connect succeeded.
	 */
	public static List<HashMap<String, String>> executeInternalQuery(String query) {
		List<HashMap<String, String>> tempResults = new ArrayList<HashMap<String, String>>();
		List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
		Connection conn = null;
		try {
			conn = InternalDataBase.connect();
			tempResults = InternalDataBase.executeQuery(conn, query);
			//nazwy kolumn zamieniane na wielkie litery
			for (HashMap<String, String> oneResult : tempResults) {
				HashMap<String, String> newResult = new HashMap<String, String>();
				Iterator iter = oneResult.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// If two keys differ only in case, the one iterated later overwrites the
					// earlier.
					newResult.put(key.toUpperCase(), oneResult.get(key));
				}
				results.add(newResult);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (conn != null) {
					InternalDataBase.distconnect(conn);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return results;
	}

	/**
	 * Returns true unless connecting or executing threw, in which case the exception is logged and
	 * false is returned; a failure while disconnecting is only logged and does not change the
	 * result.
	 */
	public static Boolean executeInternalQueryNonSelect(String query) {
		Boolean result = true;
		Connection conn = null;
		try {
			conn = InternalDataBase.connect();
			InternalDataBase.executeNoResultQuery(conn, query);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result = false;
		} finally {
			try {
				if (conn != null) {
					InternalDataBase.distconnect(conn);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Builds a pipe-separated string of eleven fields. First come seven HR balances in the order
	 * URLD, URLG, URLZAD, LDD, WDD, LSZ, WSZ, then the days held by open requests for the types
	 * wypoczynkowy, żądanie, dziecko and szkolenie. Example: 20.0|4.0|2|2.0|1.0|3.0|0.0|5|0|1|0.
	 * The result is an empty string when the HR call returns null.
	 */
	public static String getActualHolidaysDataForUser(String rok, String hr_ip) {
		String answer = "";

		//pobierz dane o urlopie z systemu hr
		HashMap<String, Object> daneUrlopow = HrSystemIntegration.getUserHolidaysData(hr_ip, rok);
		//pobierz dane o urlopie (które będzie można wykorzystać we wniosku) z obecnego systemu
		HashMap<String, String> urlopyWObiegu = getApplicationsInProgres(hr_ip, rok);

		if (daneUrlopow != null && urlopyWObiegu != null) {
			//wyciagnij dane
			Double urlopWypDni = (Double) daneUrlopow.get("URLD");
			Double urlopWypGodz = (Double) daneUrlopow.get("URLG");
			Integer urlopZadanie = (Integer) daneUrlopow.get("URLZAD");
			Double urlopDzieckoLimit = (Double) daneUrlopow.get("LDD");
			Double urlopDzieckoWyk = (Double) daneUrlopow.get("WDD");
			Double urlopSzkolenieLimit = (Double) daneUrlopow.get("LSZ");
			Double urlopSzkolenieWyk = (Double) daneUrlopow.get("WSZ");

			//jesli ktoras wartosc null, to ustaw na 0
			if (urlopWypDni == null) {
				urlopWypDni = 0D;
			}
			if (urlopWypGodz == null) {
				urlopWypGodz = 0D;
			}
			if (urlopZadanie == null) {
				urlopZadanie = 0;
			}
			if (urlopDzieckoLimit == null) {
				urlopDzieckoLimit = 0D;
			}
			if (urlopDzieckoWyk == null) {
				urlopDzieckoWyk = 0D;
			}
			if (urlopSzkolenieLimit == null) {
				urlopSzkolenieLimit = 0D;
			}
			if (urlopSzkolenieWyk == null) {
				urlopSzkolenieWyk = 0D;
			}

			String urlopWypObieg = urlopyWObiegu.get("wypoczynkowy");
			String urlopZadanieObieg = urlopyWObiegu.get("żądanie");
			String urlopDzieckoObieg = urlopyWObiegu.get("dziecko");
			String urlopSzkolenieObieg = urlopyWObiegu.get("szkolenie");

			// Field order is the contract with whoever splits this string; adding or moving a
			// field shifts every later index.
			StringBuilder sb = new StringBuilder();
			sb.append(urlopWypDni).append("|").append(urlopWypGodz).append("|");
			sb.append(urlopZadanie).append("|").append(urlopDzieckoLimit).append("|");
			sb.append(urlopDzieckoWyk).append("|").append(urlopSzkolenieLimit).append("|");
			sb.append(urlopSzkolenieWyk).append("|").append(urlopWypObieg).append("|");
			sb.append(urlopZadanieObieg).append("|").append(urlopDzieckoObieg).append("|");
			sb.append(urlopSzkolenieObieg);
			answer = sb.toString();
		}
		return answer;
	}

	/**
	 * nazwa kolumny w tabeli zwroconej przez zapytanie "ILOSC"
	 */
	private static HashMap<String, String> getApplicationsInProgres(String hr_ip, String rok) {
		// Sums working days of this employee's requests for the year that are in one of four open
		// statuses, grouped by leave type. The employee id and year are put into the SQL text with
		// single quotes doubled.
		String query = "SELECT rodzaj_urlopu, SUM(ilosc_dni_roboczych) as ilosc FROM pm_idx_wniosek_urlopowy WHERE wnioskujacy_hr_ip='@hr_ip@' AND rok_urlopu='@rok@' AND status_wniosku IN ('1 - Oczekiwanie na opinię zastępcy','2 - Oczekiwanie na akceptację','4 - Oczekiwanie na weryfikację działu HR','10 - Wniosek zweryfikowany przez dział HR') GROUP BY rodzaj_urlopu";
		query = query.replace("@hr_ip@", hr_ip.replace("'", "''")).replace("@rok@", rok.replace("'", "''"));
		List<HashMap<String, String>> results = executeInternalQuery(query);

		HashMap<String, String> answer = new HashMap<String, String>();

		if (results != null && results.size() > 0) {
			// Each known leave-type label is mapped to a short key; rows with any other label are
			// ignored.
			for (HashMap<String, String> oneResult : results) {
				String rodzaj_urlopu = oneResult.get("RODZAJ_URLOPU");
				if (rodzaj_urlopu.compareTo("Urlop wyp/godz") == 0) {
					answer.put("wypoczynkowy", oneResult.get("ILOSC"));
				} else if (rodzaj_urlopu.compareTo("Dzień dla Dziecka") == 0) {
					answer.put("dziecko", oneResult.get("ILOSC"));
				} else if (rodzaj_urlopu.compareTo("Urlop na żądanie") == 0) {
					answer.put("żądanie", oneResult.get("ILOSC"));
				} else if (rodzaj_urlopu.compareTo("Urlop szkoleniowy") == 0) {
					answer.put("szkolenie", oneResult.get("ILOSC"));
				}
			}
		}

		// All four keys are then present, defaulting to "0", so the caller never appends null for
		// a type with no open requests.
		if (answer.get("wypoczynkowy") == null) {
			answer.put("wypoczynkowy", "0");
		}
		if (answer.get("dziecko") == null) {
			answer.put("dziecko", "0");
		}
		if (answer.get("żądanie") == null) {
			answer.put("żądanie", "0");
		}
		if (answer.get("szkolenie") == null) {
			answer.put("szkolenie", "0");
		}
		return answer;
	}

	/**
	 * Takes the first position the finder returns for the user, loading the higher position and
	 * its user, and returns that user's login. The user must have a position, and that position
	 * must have a higher position with a user; otherwise the list access or a dereference throws.
	 */
	public static String getUserSuperior(String username) {
		PositionFinder pf = FinderFactory.getPositionFinder();
		List<Position> positions = pf.findByUserName(username, new String[]{"higherPosition", "higherPosition.user"});
		Position higherUserPos = positions.get(0).getHigherPosition();
		User higherUser = higherUserPos.getUser();
		return higherUser.getUserName();
	}

	/**
	 * Reads the organizational unit symbol through the user-position joins. When the user has
	 * several positions only the first returned row counts, and with no row the result is an empty
	 * string.
	 */
	public static String getUserDepartment(String username) {
		String answer = "";
		String query = "SELECT organizationalunitsymbol FROM pm_userposition"
				+ " LEFT JOIN pm_positions ON pm_userposition.positionid = pm_positions.id"
				+ " LEFT JOIN pm_organizationalunits ON pm_positions.organizationalunitid=pm_organizationalunits.id"
				+ " WHERE pm_userposition.userid='@username@'";
		query = query.replace("@username@", username.replace("'", "''"));
		List<HashMap<String, String>> wiersze = executeInternalQuery(query);
		if (wiersze != null && wiersze.size() > 0) {
			answer = wiersze.get(0).get("ORGANIZATIONALUNITSYMBOL");
		}
		return answer;
	}

	/**
	 * Returns the user's number field, with null turned into an empty string; getUserFromHrSystem
	 * finds a superior by matching a zero-padded HR id against this same field.
	 */
	public static String getUserHrIp(String username) {
		String answer = "";
		UserService us = ServiceFactory.getUserService();
		answer = us.getUser(username, new String[0]).getNumber();
		if (answer == null) {
			answer = "";
		}
		return answer;
	}

	/**
	 * Fetches HR data by PESEL only and maps it to a display map keyed by form labels. The result
	 * is null when the HR call returns nothing or a name part is missing. Ids are left-padded with
	 * zeros to seven characters, so IP 4521 becomes 0004521. The superior's login and real name
	 * come from the workflow user whose number equals the padded superior id.
	 */
	public static HashMap<String, String> getUserFromHrSystem(String pesel) {
		HashMap<String, String> result = null;
		HashMap<String, Object> dataFromHr = HrSystemIntegration.getUserDataByIpOrPesel(null, pesel);
		if (dataFromHr != null) {
			String imie = (String) dataFromHr.get("IMIE");
			String nazwisko = (String) dataFromHr.get("NAZWISKO");
			String hr_ip = String.valueOf((Integer) dataFromHr.get("IP"));
			String przelozony_hr_ip = dataFromHr.get("PRZ") != null ? String.valueOf((Integer) dataFromHr.get("PRZ")) : "";
			String przelozony_dane = "";
			String przelozony_login = "";
			String jednostka_organizacyjna = (String) dataFromHr.get("JEDORG");

			//pobierz dane i login przelozonego
			if (przelozony_hr_ip != null && przelozony_hr_ip.compareTo("") != 0) {
				// Pads to the seven-character form stored in user numbers, e.g. 812 becomes
				// 0000812; longer ids are left unchanged.
				while (przelozony_hr_ip.length() < 7) {
					przelozony_hr_ip = "0".concat(przelozony_hr_ip);
				}
				UserFinder uf = FinderFactory.getUserFinder();
				List<User> users = uf.findByProperty("number", przelozony_hr_ip, null, null, new String[0]);
				if(users != null){
					// If several users share the number, the last one in the list supplies the
					// login and name.
					for(User user : users){
						przelozony_login = user.getUserName();
						przelozony_dane = Tools.GetRealUserName(przelozony_login);
					}
				}
			}

			if (hr_ip != null && imie != null && nazwisko != null) {
				while (hr_ip.length() < 7) {
					hr_ip = "0".concat(hr_ip);
				}
				result = new HashMap<String, String>();
				result.put("Imię i nazwisko", imie.concat(" ").concat(nazwisko));
				result.put("HR IP", hr_ip);
				// Email is always left empty in this map.
				result.put("Email", "");
				result.put("Przełożony - HR IP", przelozony_hr_ip);
				result.put("Przełożony - Dane", przelozony_dane);
				result.put("Przełożony - Login", przelozony_login);
				result.put("Jednostka", jednostka_organizacyjna);
			}
		}
		return result;
	}

	/**
	 * Reads kol_wartosc from each row of tab_konfiguracje whose kol_nazwa equals whichData. With
	 * isFile set, the value is treated as a file path and the file's text is returned instead. A
	 * later non-empty row overwrites an earlier one, so the last match wins. Missing columns, no
	 * rows or empty values give an empty string, and a failure on one row is logged while the loop
	 * goes on.
	 */
	public static String getConfigurationData(String whichData, boolean isFile) {
		String answer = "";

		if (VColumn.exists("tab_konfiguracje", "kol_nazwa") && VColumn.exists("tab_konfiguracje", "kol_wartosc")) {
			ArrayList<Record> alRec = VRecord.getRecordsWhere("tab_konfiguracje", "kol_nazwa", whichData);

			for (int i = 0; i < alRec.size(); i++) {
				try {
					// Get one record.
					Record rec = (alRec.get(i));
					// Getting the value from the record.
					String value = (String) rec.getValue("kol_wartosc");
					log.debug("Wartość zmiennej konfiguracyjnej: " + value);
					if (value != null && value.compareTo("") != 0) {
						if (isFile) {
							answer = readTemplateFromDisk(value);
						} else {
							answer = value;
						}
					}

				} catch (Exception e) {
					log.error("Problem while reading template.");
					log.error(e.getMessage(), e);
				}
			}
		}
		return answer;
	}

	/**
	 * Reads the file as UTF-8 line by line, trimming each line and ending it with a newline, so
	 * indentation is lost. For example, the lines "  a" and " b" become "a\nb\n". A missing or
	 * unreadable file is logged and yields an empty string, which the caller cannot tell apart
	 * from an empty file.
	 */
	private static String readTemplateFromDisk(String sTemplatePath) {
		log.debug("************ readTemplate **************");

		FileInputStream fis = null;
		BufferedInputStream bis = null;
		BufferedReader br = null;
		String sTemplate = "";

		try {
			fis = new FileInputStream(sTemplatePath);

			bis = new BufferedInputStream(fis);

			br = new BufferedReader(new InputStreamReader(bis, "UTF8"));
			String sLine = null;

			while ((sLine = br.readLine()) != null) {

				sLine = sLine.trim();
				sTemplate += sLine + "\n";

			}

			fis.close();
		} catch (FileNotFoundException e) {
			log.error("Nie znaleziono pliku o podanej ścieżce " + sTemplatePath);
			log.error(e.getMessage(), e);
			return "";
		} catch (IOException e) {
			log.error("Nie mozna bylo odczytac pliku z podanej ścieżki " + sTemplatePath);
			log.error(e.getMessage(), e);
			return "";
		}

		log.debug("************ readTemplate finished **************");

		return sTemplate;
	}

	/**
	 * Picks the HR person by the first three characters of the unit symbol. Any row of
	 * tab_osoby_hr whose comma-separated kol_jednostki holds exactly that prefix supplies
	 * kol_osoba; for unit FIN-01 the prefix FIN matches "KAD,FIN" but not "KAD, FIN", since parts
	 * are not trimmed. Rows with an empty kol_jednostki are the fallback, used only when nothing
	 * matched; among several such rows the last wins. Symbols shorter than three characters give
	 * an empty string.
	 */
	public static String getHrResponsibleForDepartment(String jednostka) {
		String answer = "";

		if (jednostka.length() < 3) {
			return answer;
		}

		String skrot = jednostka.substring(0, 3);
		String defaultPerson = "";

		if (VColumn.exists("tab_osoby_hr", "kol_osoba") && VColumn.exists("tab_osoby_hr", "kol_jednostki")) {
			ArrayList<Record> alRec = VRecord.getRecords("tab_osoby_hr");

			for (int i = 0; i < alRec.size(); i++) {
				try {
					// Get one record.
					Record rec = (alRec.get(i));
					// Getting the value from the record.
					String values = (String) rec.getValue("kol_jednostki");
					if (values != null && values.compareTo("") != 0) {
						String[] tab = values.split(",");
						for (String oneValue : tab) {
							if (oneValue.compareTo(skrot) == 0) {
								answer = (String) rec.getValue("kol_osoba");
								// The break leaves only the inner loop, so later rows are still
								// scanned and a later match overwrites this one.
								break;
							}
						}
					} else {
						//to może być defaultowa osoba odpowiedzialna za kadry, ale tylko gdy nie zostanie nigdzie przypisany
						defaultPerson = (String) rec.getValue("kol_osoba");
					}
				} catch (Exception e) {
					log.error("Problem while reading template.");
					log.error(e.getMessage(), e);
				}
			}
		}

		if (answer.compareTo("") == 0) {
			answer = defaultPerson;
		}

		return answer;
	}

	/**
	 * Cache of rates as formatted strings, keyed first by the yyyy-MM-dd date passed in and then
	 * by currency code, and shared by all callers while the class is loaded. Only non-null rates
	 * for dates not in the future are stored.
	 */
	private static Map<String, Map<String, String>> rates = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());

	/**
	 * Closes quietly, logging any IOException, so it can be called from finally even when the
	 * stream was never opened.
	 */
	private static void closeStream(DataInputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the value of one currency unit in PLN taken from the table for the day before
	 * currencyDate, or for the nearest earlier listed day; PLN itself gives 1. It tries the cache
	 * first. On a miss it downloads the listing of table files and picks the file whose name holds
	 * the yyMMdd of the searched day. From that file it reads kurs_sredni divided by przelicznik.
	 * If any step fails, the result is null.
	 */
	public static Double getCurrencyRateFromNbp(String currency, String currencyDate) {
		SimpleDateFormat workflowDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat nbpDateFormat = new SimpleDateFormat("dd-MM-yyyy");
		SimpleDateFormat nbpListDateFormat = new SimpleDateFormat("yyMMdd");

		Double kurs = null;

		if (currency.compareTo("PLN") != 0) {

			//1. Ze strony nbp.pl pobierz liste dostepnych plikow w XML (tylko tabela A)
			//2. Z listy wybierz plik z dnia poprzedniego, a jesli go nie ma - z najblizszego wczesniejszego dnia
			//3. Z pliku odczytaj kurs_sredni waluty i podziel go przez <przelicznik>

			Map<String, String> dailyRates = rates.get(currencyDate);

			if (dailyRates != null) {
				String currencyRate = dailyRates.get(currency);
				// Cached values are strings, so the text null is skipped and a comma, which the
				// default-locale DecimalFormat may write, is turned into a dot before parsing; for
				// example "4,3215" becomes 4.3215.
				if (currencyRate != null && currencyRate.compareTo("null")!=0) {
					log.debug("Kurs pobrany z mapy:" + currencyRate);
					kurs = Double.valueOf(currencyRate.replace(",", "."));
				}
			}


			if (kurs == null) {

				ArrayList<String> lista_xml = new ArrayList<String>();
				DataInputStream theHTML = null;
				try {
					// The formatted result is discarded; the parse only validates currencyDate. A
					// bad date throws, gets logged and leaves the list empty, so no rate is
					// fetched.
					nbpDateFormat.format(workflowDateFormat.parse(currencyDate));

					// The base address comes from the nbp.url system property, with a local
					// default.
					URL u = new URL(System.getProperty("nbp.url", "http://localhost:9312") + "/kursy/xml/dir.txt");

					log.debug(u.toString());

					theHTML = new DataInputStream(u.openStream());
					String thisLine;

					while ((thisLine = theHTML.readLine()) != null) {

						if(StringUtils.isBlank(thisLine.trim())){
							continue;
						}

						// Only non-blank lines starting with a lowercase a are kept, i.e. table A
						// file names.
						int test = thisLine.substring(0, 1).compareTo("a");

						//chcemy tylko tab A 'a'. 
						//Tab A: Daily average foreign exchange rates
						//Table B: Average foreign exchange rates 
						//Tab C: Foreign exchange rates for banks

						if (test == 0) {
							lista_xml.add(thisLine);
						}
					}
					log.debug("Zakonczenie pobierania listy XML z NBP");
				} catch (Exception e) {
					log.error("Błąd podczas pobierania listy XML z NBP: " + e.getMessage(), e);
				} finally {
					closeStream(theHTML);
				}


				if (lista_xml.size() != 0) {
					try {
						String url = System.getProperty("nbp.url", "http://localhost:9312") + "/kursy/xml/";
						boolean nieznaleziono = true;
						Calendar cal = Calendar.getInstance();
						cal.setTime(workflowDateFormat.parse(currencyDate));
						// The search key is the yyMMdd of the previous day, so the rate for day D
						// comes from the table listed for D-1.
						cal.add(Calendar.DATE, -1); //Decrementing by one day

						String szukana_data = nbpListDateFormat.format(cal.getTime());
						String data_ustalenia_kursu = workflowDateFormat.format(cal.getTime());

						// Steps back one day at a time until a listed name contains the key. The
						// loop ends only on a match, so the list must hold an entry for the start
						// day or an earlier one.
						while (nieznaleziono) {

							for (int i = 0; i < lista_xml.size(); i++) {

								if (lista_xml.get(i).toString().indexOf(szukana_data) != -1) {
									url = url + lista_xml.get(i) + ".xml";
									nieznaleziono = false;
									break;
								} else if (i == lista_xml.size() - 1) {
									break;
								}
							}

							if (nieznaleziono) {
								cal.add(Calendar.DATE, -1); //Decrementing by one day
								szukana_data = nbpListDateFormat.format(cal.getTime());
								data_ustalenia_kursu = workflowDateFormat.format(cal.getTime());
								
								log.debug("Szukana data w pliku NBP: " + szukana_data);
							} else {
								break;
							}
						}

						if (!nieznaleziono) {
							String kurs_sprzedazy = "";
							String przelicznik = "";
							try {
								URL u = new URL(url);
								theHTML = new DataInputStream(u.openStream());
								String thisLine;
								String szukana_linia = "<kod_waluty>" + currency + "</kod_waluty>";

								while ((thisLine = theHTML.readLine()) != null) {

									// The value kept is the last przelicznik seen before the
									// currency code; it belongs to this currency only when the
									// file puts przelicznik ahead of kod_waluty in each entry.
									if (thisLine.toString().indexOf("<przelicznik>") != -1) {
										przelicznik = thisLine.replace("</przelicznik>", "");
										przelicznik = przelicznik.replace("<przelicznik>", "");
										przelicznik = przelicznik.trim();
										przelicznik = przelicznik.replace(",", ".");
									}

									if (thisLine.toString().indexOf(szukana_linia) != -1) {
										//kurs_sredni jest w linii po kodzie waluty
										thisLine = theHTML.readLine();
										kurs_sprzedazy = thisLine.replace("</kurs_sredni>", "");
										kurs_sprzedazy = kurs_sprzedazy.replace("<kurs_sredni>", "");
										kurs_sprzedazy = kurs_sprzedazy.trim();
										kurs_sprzedazy = kurs_sprzedazy.replace(",", ".");
										break;
									}
								}

								// If either value is missing, kurs stays null.
								if (kurs_sprzedazy.compareTo("") != 0 && przelicznik.compareTo("") != 0) {
									kurs = Double.valueOf(kurs_sprzedazy) / Double.valueOf(przelicznik);
								}

								log.debug("Zakonczenie pobierania kursu " + currency + " z dnia " + currencyDate
										+ "(" + data_ustalenia_kursu + ")");
							} catch (Exception e) {
								log.error("Błąd podczas pobierania kursu " + currency + " z NBP");
							} finally {
								closeStream(theHTML);
							}
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}


			}

			//zapisz kurs w mapie kursow
			try {
				Date dCurrentDate = new Date();
				Date dCurrencyDate = workflowDateFormat.parse(currencyDate);

				// A rate is cached only when it was found and its date is not in the future, so
				// failed lookups are retried on the next call. The cached text is rounded to four
				// decimals, e.g. 4.32154 is stored as 4.3215; this call returns the unrounded
				// value, but later cache hits return the rounded one.
				if (dCurrencyDate.getTime() <= dCurrentDate.getTime()) {
					//brak kursow dla tej daty
					if (dailyRates == null) {
						//utworz nowa
						dailyRates = Collections.synchronizedMap(new HashMap<String, String>());
					}

					NumberFormat formatter = new DecimalFormat("#.####");
					if (kurs != null) {
						dailyRates.put(currency, formatter.format(kurs));

						//i zapisz
						rates.put(currencyDate, dailyRates);
					}
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

		} else {
			kurs = 1D;
		}

		return kurs;
	}

	/**
	 * Adds the day count of a payment-term code to a yyyy-MM-dd date. Null or empty inputs give an
	 * empty string. An unknown or zero-day code returns the date unchanged, even a malformed one.
	 * An unparseable date with a non-zero term gives an empty string. A 14-day term moves the 1st
	 * of a month to the 15th.
	 */
	public static String addPaymentTermToDate(String date, String term) {
		String answer = "";
		if (date == null || term == null || date.length() == 0 || term.length() == 0) {
			return answer;
		}
		int days = convertPaymentCodeIntoNumberOfDays(term);
		if (days == 0) {
			return date;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

			Date dDate = sdf.parse(date);

			Calendar cal = Calendar.getInstance();
			cal.setTime(dDate);
			cal.add(Calendar.DATE, days);
			Date dateAfterAdd = cal.getTime();
			answer = sdf.format(dateAfterAdd);
		} catch (Exception e) {
			log.debug("Data ma niepoprawny format: " + date);
		}

		return answer;
	}

	/**
	 * Scans the external payment-code list for an exact match on warunek_platnosci and returns its
	 * ilosc_dni; the first match wins. No match or a null count gives 0, and a non-numeric count
	 * throws NumberFormatException.
	 */
	public static int convertPaymentCodeIntoNumberOfDays(String paymentTerm) {
		int answer = 0;
		List<Map<String, String>> results = IScalaSystemIntegration.getListPaymentCode();
		for (Map<String, String> oneResult : results) {
			String paymentTermFromScala = oneResult.get("warunek_platnosci");
			if (paymentTermFromScala.compareTo(paymentTerm) == 0) {
				String ilosc_dni = oneResult.get("ilosc_dni");
				if (ilosc_dni != null) {
					answer = Integer.valueOf(ilosc_dni);
				}
				break;
			}
		}
		return answer;
	}

	/**
	 * @return 0 - jezeli daty sa rowne 
	 * -1 - jezeli data sDate1 jest przed sDate2
	 * 1 - jezeli data sDate1 jest po sDate2
	 */
	public static int compareTwoDates(String sDate1, String sDate2) {
		// A parse error is logged and yields 0, the same result as two equal dates.
		int result = 0;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date date1 = format.parse(sDate1);
			Date date2 = format.parse(sDate2);

			result = date1.compareTo(date2);
		} catch (ParseException e) {
			log.error("Błąd przy porównywaniu dwóch dat.", e);
		}
		
		return result;
	}
	
	
	/**
	 * Converts with fixed-point longs: the amount becomes cents and the rate keeps four decimals;
	 * the two are multiplied and rounded back to cents. Example: 12.34 at 4.3215 gives 1234 ×
	 * 43215 = 53327310, divided by 10000 is 5332.731, rounded to 5333, then 53.33. A non-numeric
	 * amount or a null rate is logged and gives 0.
	 */
	public static Double calculateCurrencyValue(String amount, Double rate)
	{
		Double dResult = 0D;
		try
		{
			Double dAmount = Double.valueOf(amount);
			Long lAmount = Math.round(dAmount * 100D);
			Long lRate = Math.round(rate * 10000D);
			Long lResult = lAmount * lRate;
			lResult = Math.round( lResult / 10000D );
			dResult = lResult / 100D; 
		}
		catch (Exception e)
		{
			log.error("Błąd przeliczania kwoty w walucie na PLN. Kwota: "+amount+"; kurs: " + rate);
		}
		return dResult;
	}
	
	/**
	 * zwraca pustą wartość w przypadku niepowodzenia
	 */
	public static String getUserPositionName(String login)
	{
		// When the user holds several positions, only the first in the finder's order is used.
		String answer = "";
		
		PositionFinder pf = FinderFactory.getPositionFinder();
		List<Position> positions = pf.findByUserName(login, new String[0]);
		if (positions != null && positions.size() > 0) {
			Position position = positions.get(0);
			if (position != null) {
				String name = position.getName();
				if (name != null)
				{
					answer = name;
				}
			}
		}
		
		return answer;
	}
	
	/**
	 * Finds who delegated the given activity to the given substitute by querying
	 * pm_delegatedactivities. The result is that user's id, or an empty string when there is no
	 * row or an error was logged.
	 */
	public static String PobierzOsobeZastepowanaWZadaniu(String idZastepujacego, String activityId) {
		String answer = "";
		
		Connection conn = null;
		try {
			conn = InternalDataBase.connect();
			String sQuery = "SELECT userid as UZYTKOWNIK FROM pm_delegatedactivities WHERE activityid = '@activityId@' AND delegateduser='@delegatedUser@'";
			sQuery = sQuery.replaceAll("@activityId@", activityId.replace("'", "''")).replaceAll("@delegatedUser@", idZastepujacego.replace("'", "''"));
			log.debug(sQuery);
			HashMap<String, String> result = InternalDataBase.executeOneResultQuery(conn, sQuery);
			if (result != null && result.size() > 0) {
				// Unlike executeInternalQuery, this result map is not re-keyed here, so the alias
				// is looked up in lower case.
				answer = result.get("UZYTKOWNIK".toLowerCase());
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				if (conn != null) {
					InternalDataBase.distconnect(conn);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		return answer;
	}
}
