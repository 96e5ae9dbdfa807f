/*
 * Runs as an automatic workflow step that reads the process and activity variables. When Action
 * asks for MPK owner acceptance, it fills the three approval-level variables. It then fills the
 * booking, booking-error and corrective-note person lists, each a semicolon-joined login string,
 * and sets status. Every value goes into both the activity map and the process map. The finally
 * block writes both maps back whether or not an error occurred, and adds a process comment only
 * when one did.
 */
package com.talrarex.util.extension.procesfaktur.automatictasks;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Klasa zapisuje do zmiennych (kontekstu mapy zadania i procesu) kolejnosc
 * akceptacji zatwierdzona merytoryczne
 */
public class GetAcceptancePath
{
	public static Logger log = Logger.getLogger(GetAcceptancePath.class);
	/**
	 * Virtual table holding, per company symbol, the logins that book investment invoices; only
	 * getBookingPersons reads it.
	 */
	public static final String PERSONS_BOOKING_INVESTMENTS_TABLE = "pf_osoby_ksiegujace_inwestycje";	
	/**
	 * Index 0 is matched against the company symbol and index 1 holds the login; the existence
	 * check tests both columns before any query.
	 */
	public static final String[] VCOLUMNS = {"symbol_spolki", "login"};
	
	/**
	 * The process id, activity id and workflow transaction arrive in the_value of the three
	 * parameters. The transaction is used for reading and writing both context maps.
	 */
	public static void execute(AppParameter s_processid, AppParameter s_activityid,
			AppParameter transaction) throws Exception
	{
		
		String processId = (String) s_processid.the_value;
		String activityId = (String) s_activityid.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		
		log.info("GetAcceptancePath - processid: " + processId + ", activityid: " + activityId);
		
		// Declared outside the try so the finally block can write the maps back; they stay null if
		// the fetch throws.
		Map<String, Object> activityContextMap = null;
		Map<String, Object> processContextMap = null;
		// Stays empty unless the catch runs, so a comment is added to the process only after an
		// exception.
		String commentText = "";
		
		try
		{
			log.debug("Pobieranie map kontekstowych zadania i procesu.");
			
			activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
			processContextMap = SharkClientFunctions.getProcessContextMap(st, processId);
			
			// Both maps must be present and non-empty. Otherwise nothing is changed and only an
			// error is logged, though the finally block still writes the maps back.
			if(activityContextMap != null && activityContextMap.size() > 0 &&
					processContextMap != null && processContextMap.size() > 0)
			{
				log.debug("Pobranie zmiennych: Action");
				
				String action = (String) processContextMap.get("Action");
				// Read before the Action check because the superiors lookup and the booking and
				// corrective-note lists below all use it.
				String companySymbol = (String) processContextMap.get("symbol_spolki");
				
				if(!StringUtils.isBlank(action))
				{
					log.debug("Pobranie powiodło się: Action="+action);
					
					// Only this Action value sets the approval-level variables. For any other or a
					// blank Action they keep their current values, while the person lists and
					// status below are still set.
					if(action.equalsIgnoreCase("przekaz_do_akceptacji_wlascicieli_mpk"))
					{
						log.debug("Akceptacja przez właścicieli MPK.");
						log.debug("Pobranie zmiennych osoba_merytoryczna_logi, wlasciciel_mpk_login");
						String substantivePersonLogin = (String) processContextMap.get("osoba_merytoryczna_logi");
						String mpkOwnerLogin = (String) processContextMap.get("wlasciciel_mpk_login");
						log.debug("osoba_merytoryczna_logi="+substantivePersonLogin);
						log.debug("wlasciciel_mpk_login="+mpkOwnerLogin);
						
						//usuwanie osoby merytorycznej z listy akceptujących
						List<String> owners = new ArrayList<String>(Arrays.asList(mpkOwnerLogin.split(";", -1)));
						// Example: owners "a;b;c" and osoba_merytoryczna_logi "b" give "a;c".
						// removeAll drops every owner entry equal to the whole
						// osoba_merytoryczna_logi value, so that value is not split before
						// matching. An empty owner variable splits into one empty element and
						// joins back to an empty string.
						owners.removeAll(Arrays.asList(substantivePersonLogin));
						mpkOwnerLogin = StringUtils.join(owners, ";");
						log.debug("mpkOwnerLogin="+mpkOwnerLogin);
						
						//pobranie listy przelozonych dla podanego uzytkownika i spolki
						List<String> superiors = ClientUtils.getSuperiors(substantivePersonLogin, companySymbol);
						log.debug("Liczba pobranych przełożonych: " + superiors.size());
						
						//akceptujący 2. stopnia to pierwszy przełożony z listy
						//jesli nie istnieje, akceptujący 2 stopnia = ""
						String acceptingPersonLevel2 = "";
						
						// Superiors come from the whole osoba_merytoryczna_logi value and the
						// company symbol, and only the first is used. Example: with superiors s1,
						// s2 and owners "a;c", level 1 is "a;c" and level 2 is "s1". With no
						// owners left, s1 moves to level 1 and level 2 becomes empty. Without a
						// usable first superior, level 2 stays empty and level 1 keeps the owners,
						// which may be empty.
						if(superiors != null && superiors.size()>0 && !StringUtils.isBlank(superiors.get(0)))
						{
							acceptingPersonLevel2 = superiors.get(0);
							
							//jeśli właściciel mpk pusty, akceptującym 1. stopnia zostaje przełożony
							if(mpkOwnerLogin.isEmpty())
							{
								log.debug("Zmienna akceptujacy_1_stopnia jest pusta, ustawianie akceptacji 1. stopnia na przełożonego");
								mpkOwnerLogin = acceptingPersonLevel2;
								acceptingPersonLevel2 = "";
							}
						}
						
						log.debug("Ustawienie akceptujacy_1_stopnia na: " + mpkOwnerLogin);
						//ustawienie zmiennej 1 stopnia
						activityContextMap.put("akceptujacy_1_stopnia", mpkOwnerLogin);
						// Level 1 and level 2 are each written to both maps so the activity and
						// the process see the same path.
						processContextMap.put("akceptujacy_1_stopnia", mpkOwnerLogin);
						
						log.debug("Ustawienie zmiennej akceptujacy_2_stopnia na:" + acceptingPersonLevel2);
						//ustawienie zmiennej 2 stopnia
						activityContextMap.put("akceptujacy_2_stopnia", acceptingPersonLevel2);
						processContextMap.put("akceptujacy_2_stopnia", acceptingPersonLevel2);
						
						// This branch always clears level 3, so the acceptance path it builds
						// never has a third level.
						log.debug("Ustawienie akceptujący_3_stopnia na wartość pustą - pominięcie 3 poziomu akceptacji.");
						//ustawienie zmiennej 3 stopnia
						activityContextMap.put("akceptujacy_3_stopnia", "");
						processContextMap.put("akceptujacy_3_stopnia", "");
					}   	
				}
				else{
					log.error("Problem z pobraniem zmiennej action null/empty.");
				}
				
				log.debug("Ustawienie zmiennych osoby_ksiegujace, osoby_ksiegujace_zm_buf," +
						"osoby_obslugujace_blad, osoby_wystawiajace_note.");
				//ustawianie zmiennych dotyczących osób księgujących, obsługujących błąd i wystawiających notę
				String invoiceKind = (String) processContextMap.get("rodzaj_faktury");
				// A missing rodzaj_faktury makes getBookingPersons throw. That ends in the catch
				// below and leaves the person lists and status unset, while approval levels
				// already put stay.
				String bookingPersons = getBookingPersons(companySymbol, invoiceKind);
				String bookingErrorManagingPersons = getBookingErrorManagingPersons();
				String correctiveNoteIssuingPersons = getCorrectiveNoteIssuingPersons(companySymbol);
				
				log.debug("osoby_ksiegujace_zm_buf=" + bookingPersons);
				// The same booking list goes into both osoby_ksiegujace_zm_buf and
				// osoby_ksiegujace.
				activityContextMap.put("osoby_ksiegujace_zm_buf", bookingPersons);
				processContextMap.put("osoby_ksiegujace_zm_buf", bookingPersons);
				
				log.debug("osoby_ksiegujace=" + bookingPersons);
				activityContextMap.put("osoby_ksiegujace", bookingPersons);
				processContextMap.put("osoby_ksiegujace", bookingPersons);
				
				log.debug("osoby_obslugujace_blad=" + bookingErrorManagingPersons);
				activityContextMap.put("osoby_obslugujace_blad", bookingErrorManagingPersons);
				processContextMap.put("osoby_obslugujace_blad", bookingErrorManagingPersons);
				
				log.debug("osoby_wystawiajace_note=" + correctiveNoteIssuingPersons);
				activityContextMap.put("osoby_wystawiajace_note", correctiveNoteIssuingPersons);
				processContextMap.put("osoby_wystawiajace_note", correctiveNoteIssuingPersons);
				
				log.debug("Ustawianie powiodło się.");
				
				// Set last, so it is only written when every lookup above succeeded.
				activityContextMap.put("status", "Zatwierdzona merytorycznie");
				processContextMap.put("status", "Zatwierdzona merytorycznie");
				
			}else{
				log.error("Problem w pobraniem mapy kontekstowej zadania lub procesu (null lub size == 0).");
			}
		}
		catch(Exception e)
		{
			commentText = "Wystąpił błąd podczas pobierania ścieżki akceptacji. " +
					"Skontaktuj się z administratorem w celu rozwiązania problemu.";
			log.error(e.getMessage(), e);
		}
		finally
		{
			// The comment is attached through ClientUtils, not the transaction. Its own failure is
			// only logged, so the maps are still saved.
			if(!StringUtils.isBlank(commentText))
			{
				try
				{
					ClientUtils.addComment(processId, activityId, commentText);
				}
				catch(Exception e)
				{
					log.error(e.getMessage(), e);
				}
			}
			
			log.debug("Zapis mapy kontekstowej zadania i procesu.");
			
			//zapisywanie kontekstow zadania i procesu
			try
			{
				// Write errors here are logged and not rethrown, so the step returns normally even
				// when the save fails.
				SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
				SharkClientFunctions.setProcessContextMap(st, processId, processContextMap);
			}
			catch(Exception e)
			{
				log.error(e.getMessage(), e);
			}
			
			log.debug("Zapis mapy kontenkstowej powiódł się.");
		}
	}
	
	/**
	 * Metoda pobiera loginy osób odpowiedzialnych za księgowanie faktury i 
	 * zwraca je w postaci Stringa rozdzielonego ; - jeśli faktura inwestycyjna,
	 * pobieramy osoby z DBR (jeśli istnieje) aktualne dla spółki, w przeciwnym
	 * razie pobieramy wszystkich użytkowników o roli: pf__ksiegowy.
	 * 
	 * @return bookingPersons
	 */
	private static String getBookingPersons(String companySymbol, String invoiceKind)
	{
		// Collected logins are joined with ";" at the end; no matches give an empty string.
		List<String> logins = new ArrayList<String>();
		String bookingPersons = "";
		
		// Only the kind Inwestycyjna, in any letter case, reads the virtual table; every other
		// kind uses role pf__ksiegowy.
		if(invoiceKind.equalsIgnoreCase("Inwestycyjna"))
		{
			log.debug("Faktura inwestycyjna - pobieramy osoby księgujące z tabeli: " +
					PERSONS_BOOKING_INVESTMENTS_TABLE + ", dla spółki o symbolu: " + companySymbol);
			
			//jesli istnieje virtualna tabela i kolumny
			if(ClientUtils.checkIfVTableAndVColumnsExists(PERSONS_BOOKING_INVESTMENTS_TABLE, VCOLUMNS))
			{
				//dane wyszukiwania rekordu
				Map<String, String> conditions = new HashMap<String, String>();
				
				// The company symbol is the only filter, so all rows for that company are
				// returned; blank logins among them are skipped below.
				conditions.put(VCOLUMNS[0], companySymbol);
				
				//pobranie rekordów wedlug warunków
				List<Record> records = VRecord.getRecordsWhere(PERSONS_BOOKING_INVESTMENTS_TABLE, conditions);
				
				for(Record record : records)
				{
					String login = (String) record.getValue(VCOLUMNS[1]);
					if(!StringUtils.isBlank(login))
						logins.add(login);
				}
			}
			else
			{
				log.debug("Brak tabeli: "+PERSONS_BOOKING_INVESTMENTS_TABLE+" lub jednej z kolumn "+
						Arrays.asList(VCOLUMNS).toString()+".");
			}
		}
		else
		{
			log.debug("Faktura RÓŻNA OD Inwestycyjną - pobieramy wszystkich użytkowników o roli: pf__ksiegowy.");
			//pobranie wszystkich uzytkowników o roli pf__ksiegowy
			UserFinder uf = FinderFactory.getUserFinder();
			RoleService rs = ServiceFactory.getRoleService();
			
			// The role is looked up by three fixed ids. Every user holding it is added, with no
			// filtering by company.
			List<User> users = uf.findByRoleId(rs.getRole("kopex","proces_faktur", "pf__ksiegowy").getId());
			for(User user : users)
				logins.add(user.getUserName());
		}
		
		bookingPersons = StringUtils.join(logins, ";");
		log.debug("Osoby księgujące: " + bookingPersons);
		
		return bookingPersons;
	}
	
	/**
	 * Metoda pobiera loginy osób odpowiedzialnych za obsługę błędu księgowania faktury i
	 * zwraca je w postaci Stringa rozdzielonego ;.
	 * 
	 * @return loginy rozdzielone ;
	 */
	private static String getBookingErrorManagingPersons()
	{
		// Unlike the other two lists this takes no company: every user with role
		// pf__obslugujacy_blad_ksiegowy is included.
		List<String> logins = new ArrayList<String>();
		UserFinder uf = FinderFactory.getUserFinder();
		RoleService rs = ServiceFactory.getRoleService();
		
		List<User> users = uf.findByRoleId(rs.getRole("kopex","proces_faktur", 
				"pf__obslugujacy_blad_ksiegowy").getId());
		
		for(User user : users)
			logins.add(user.getUserName());
		
		return StringUtils.join(logins, ";");
	}
	
	/**
	 * Metoda pobiera loginy osób, które wystawiają note korygujące dla podanej spółki i
	 * zwraca je w postaci Stringa.
	 * 
	 * @param companySymbol
	 * 
	 * @return correctiveNoteIssuingPersons
	 * 
	 * @throws Exception
	 */
	private static String getCorrectiveNoteIssuingPersons(String companySymbol) throws Exception
	{
		List<String> logins = new ArrayList<String>();
		
		UserFinder uf = FinderFactory.getUserFinder();
		
		// The unit and role aliases both hang off the same position alias p. A user therefore
		// matches only through a position that is in the unit with the company's symbol and also
		// carries role pf__wystawiajacy_note_korygujaca. allEq adds one equality per map entry.
		DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
		criteria.createAlias("positions", "p");
		criteria.createAlias("p.organizationalUnit", "ou");
		criteria.createAlias("p.roles", "r");
		
		Map<String, String> conditions = new HashMap<String, String>();
		
		conditions.put("ou.symbol", companySymbol);
		conditions.put("r.roleId", "pf__wystawiajacy_note_korygujaca");
		
		criteria.add(Restrictions.allEq(conditions));
		
		List<User> users = uf.findByCriteria(criteria);
		
		for(User user : users)
			logins.add(user.getUserName());
		
		return StringUtils.join(logins, ";");
	}
}
