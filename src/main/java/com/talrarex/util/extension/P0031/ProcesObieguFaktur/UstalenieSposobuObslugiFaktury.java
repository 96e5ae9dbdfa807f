/*
 * Enriches and routes an invoice held in a workflow process. execute loads the process context
 * map, runs a fixed sequence of steps that each read keys written by earlier ones, and saves the
 * map once at the end. Each step has its own try/catch that logs the error and adds an admin
 * comment, so one failure does not stop the rest. Line matching flows from autoMergerPz through
 * the two aggregation queries and paruj to the position queries, and reports through the static
 * statusParowania under a class-wide lock. getProcessDirection then sets the direction code
 * kierunek and its assignees; correction handling can preset the direction and a duplicate invoice
 * can override it.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.gwt.PzModule.server.DbFunction;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.UsersManagement;
import com.talrarex.util.extension.DynamicTableFunctions;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.extension.P0031.kredyt.P0031GetWindykator;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;

/**
 * Proces: FZ
 * 
 * Opis: Automatyczne ustalenie sposobu obslugi faktury, w zaleznosci od danych wczytanych z 
 * Readsoft
 **/
public class UstalenieSposobuObslugiFaktury {
	public static Logger log = Logger.getLogger(UstalenieSposobuObslugiFaktury.class);
	/**
	 * Outcome text of the last matching attempt. It is static, so all executions in the JVM share
	 * it. execute resets it and reads it back inside a block synchronized on this class, and
	 * autoMergerPz and paruj, which write it, are reached only from that block. Texts compared
	 * against it elsewhere, such as the timeout message, must stay identical to the ones assigned.
	 */
	private static String statusParowania="";
	
	/**
	 * Tool-agent entry point. processId.the_value is the process id, and activityId.the_value is
	 * the activity id used for comments. transaction.the_value is the SharkTransaction through
	 * which the context map is read and finally saved. After the early return for an unreadable
	 * map, both the outer catch and the final routing check fall through to setProcessContextMap,
	 * so values set by steps before they threw are still persisted.
	 */
	public static void execute(AppParameter processId, AppParameter activityId, AppParameter transaction)
	{
		log.debug("Processid: " + processId.the_value);
		
		String sProcessId = (String)processId.the_value;
		SharkTransaction st = (SharkTransaction) transaction.the_value;
		
		// A null map means the process data could not be loaded. The method then returns without
		// touching the process, so no duplicate check, routing or write-back happens.
		Map conntextMap = P00031Util.getProcessContextMap(st, processId.the_value.toString());
		boolean invoiceExistYet = false;
		
		if(conntextMap==null)
		{
			log.error("Blad podczas pobierania conntextMap");
			return;
		}
		
		try 
		{
			try
			{
				log.debug("Dodanie processId do tabeli pm_cust_processfakid");
				// Records the process id in pm_cust_processfakid by plain placeholder replacement.
				// A failure here is only logged, so the invoice is still processed.
				String queryInserProcessId = "INSERT INTO pm_cust_processfakid (processid) VALUES ('@processId@')";
				queryInserProcessId = queryInserProcessId.replace("@processId@", processId.the_value.toString());
				P00031Util.executeUpdateQuery(queryInserProcessId);
			}
			catch(Exception e)
			{
				log.error(e.getMessage(),e);
			}
			
			
			log.trace("************************* UstalenieSposobuObslugiFaktur() ********************");
			
			// kwbrutto, nrfak and other keys are read with toString(). A missing key throws
			// NullPointerException, which lands in the outer catch and sends the process to
			// direction 2 with the fixed admin assignment.
			log.debug("Kwota brutto faktury: " + conntextMap.get("kwbrutto").toString());
			
			//toUpperCase nr. faktury
			String nrfak = conntextMap.get("nrfak").toString();
			// The upper-cased number is written back so that the duplicate check below and
			// everything stored afterwards use the same case.
			nrfak = nrfak.toUpperCase();
			conntextMap.put("nrfak", nrfak);
			
			log.debug("Analiza faktury o nr: "+nrfak);
			
			// automatyczne okreslenie spolki po NIPie odbiorcy
			log.debug("POBRANIE SPOLKI PO NIPIE ODBIORCY");
			
			try
			{
				String nipOdbiorcy = conntextMap.get("nipodb").toString();
				if(!nipOdbiorcy.equals(""))
				{
					// The SQL text comes from a stored query looked up by group and name, and the
					// tax number is inserted with single quotes doubled. Only the first result row
					// is used, and an empty or missing COMPANY leaves the existing spolka
					// untouched.
					String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, POBRANIE SPOLKI PO NIPIE ODBIORCY");
					query = query.replace("@nipOdbiorcy@", nipOdbiorcy.replace("'", "''"));
					List<Map<String, String>> result = IntegrationIFS.executeQuery(query);
					if(result.size()>0)
					{
						Map<String,String> rec = result.get(0);
						if(rec!=null)
						{
							String spolkaStr = rec.get("COMPANY");
							if(spolkaStr!=null && !spolkaStr.equals(""))
							{
								conntextMap.put("spolka", spolkaStr);
								log.debug("Spolka: "+spolkaStr);
							}
							else
								log.debug("Brak spolki dla NIPu:" + nipOdbiorcy);
						}
					}
				}
				else
				{
					log.debug("Brak NIPu ODBIORCY");
				}
			}
			catch(Exception ex)
			{
				// A failure is logged and recorded as a process comment authored by "admin",
				// timestamped with the current time in milliseconds. Processing continues with
				// whatever spolka the context already had; the later catch blocks follow the same
				// pattern.
				log.error(ex.getMessage(),ex);
				
				//	Dodanie komentarza
				DBManagement dbm = new DBManagement();
		    	Date dDate = new Date();
		        Long lTime = dDate.getTime();
		        CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas pobierania danych odbiorcy: " + ex.getMessage(), lTime);
		        dbm.addComments(ctComment);
			}
			

    		// String.valueOf turns a missing key into the text "null" instead of throwing, so the
    		// duplicate check still runs. A date that does not split into year, month and day
    		// makes that check return false.
    		String invoiceDate = String.valueOf(conntextMap.get("datfak"));
    		String supplierId = String.valueOf(conntextMap.get("dostawca"));
    		String sCompany = String.valueOf(conntextMap.get("spolka"));
    		
    		// True when another non-archived process already holds the same invoice number,
    		// company, supplier and invoice year. Its exceptions are not caught here and go to the
    		// outer catch.
    		invoiceExistYet = validateInvoiceNumber("pm_idx_zlom_fak", sProcessId, nrfak, supplierId, invoiceDate, sCompany);

			// Only a comment is added at this point. The route change to direction 3 for
			// duplicates is applied after all other steps, at the end of execute.
			if (invoiceExistYet) {
				DBManagement dbm = new DBManagement();
				String sActivityId = activityId.the_value.toString();
				String message = "Faktura o tym numerze już była w systemie. Proszę o weryfikację";
				addComment(sProcessId, sActivityId, message, dbm);
			}
			
			log.debug("USTALENIE RODZAJU FAKTURY");

			// 	POBRANIE PIERWOTNYCH PARAMETROW --------------------------------------------------------------------------
			
			String rodzajFaktury = "";

			try {

				// POBRANIE PARAMETROW W KTORYCH WIELOKROTNOSC WYSTEPOWANIA ODPOWIADA ILOSCI LINI TABELKI
				String t3jednomiary = conntextMap.get("t3jednomiary").toString();
				String t3ilosc = conntextMap.get("t3ilosc").toString();
				String t3cenajednnetto = conntextMap.get("t3cenajednnetto").toString();
				String t3wartoscnetto = conntextMap.get("t3wartoscnetto").toString();
				String t3typlinii = conntextMap.get("t3typlinii").toString();
				String t3kodvat = conntextMap.get("t3kodvat").toString();
				
				// POBRANIE PARAMETROW POJEDYNCZYCH
				String kodpracownika = conntextMap.get("kodpracownika").toString();
				

				// 	OKRESLENIE CZY BEDZIE PROCES FAKTURY ZWIAZANEJ Z ZAMOWIENIEM ZAKUPU
				rodzajFaktury = getProcessTyp(t3jednomiary, t3ilosc, t3cenajednnetto, t3wartoscnetto, t3typlinii, t3kodvat, kodpracownika, sProcessId);

				log.debug("Rodzaj faktury: " + rodzajFaktury);

				// zZZ is stored as the string "true" or "false", not as a Boolean.
				if(rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu")==0)
					conntextMap.put("zZZ","true");
				else
					conntextMap.put("zZZ","false");

			} catch (Exception ex) {
				log.error(ex.getMessage(),ex);
				
				//	Dodanie komentarza
				DBManagement dbm = new DBManagement();
		    	Date dDate = new Date();
		        Long lTime = dDate.getTime();
		        CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas ustalania rodzaju faktury: " + ex.getMessage(), lTime);
		        dbm.addComments(ctComment);
			}
			
			//	KONIEC | okreslanie rodzaju faktury
			
			//	#	POBRANIE DANYCH O DOSTAWCACH PO NIPIE DOSTAWCY
			log.debug("POBRANIE DANYCH O DOSTAWCACH PO NIPIE DOSTAWCY");			
			
			//	WYKONANIE SELECTA
			try 
			{
				String nipDostawcy = conntextMap.get("nipdost").toString();
				if(!nipDostawcy.equals(""))
				{
					// An empty company is replaced by "%" before it is substituted into the
					// supplier query. The other placeholders get quote-doubled values.
					String spolkaStr = conntextMap.get("spolka").toString();
					if(spolkaStr==null || spolkaStr.equals(""))
						spolkaStr = "%";
					String dostawca = conntextMap.get("dostawca").toString();
					String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, DOSTAWCA PO NIPIE");
					query = query.replace("@nipDostawcy@", nipDostawcy.replace("'", "''"))
							.replace("@spolka@", spolkaStr.replace("'", "''"))
							.replace("@dostawca@", dostawca.replace("'", "''"));
					List<Map<String, String>> result = IntegrationIFS.executeQuery(query);
					if(result.size()>0)
					{
						Map<String,String> rec = result.get(0);
						if(rec!=null)
						{
							// Only a non-empty NAME from the first row overwrites nazwadostawcy;
							// otherwise the value already in the context stays.
							String nazwaDostStr = rec.get("NAME");
							if(nazwaDostStr!=null && !nazwaDostStr.equals(""))
								conntextMap.put("nazwadostawcy", nazwaDostStr);
						}
					}
				}
				else
				{
					log.debug("brak nipu dostawcy");
				}
			}
		catch (Exception ex) 
			{
				log.error(ex.getMessage(),ex);
				
				//	DODANIE KOMENTARZA
				DBManagement dbm = new DBManagement();
		    	Date dDate = new Date();
		        Long lTime = dDate.getTime();
		        CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas pobierania danych o dostawcach: " + ex.getMessage(), lTime);
		        dbm.addComments(ctComment); 
			}
			
			//	#	KONIEC | Pobranie dostawcow po NIPie ------------------------------------------------------------------------------------------
					 
			//	#	AUTOMATYCZNA PROBA SPAROWANIA LINII FAKTURY Z OTWARTYMI DOKUMENTAMI PZ
			log.debug("PRÓBA AUTOMATYCZNEGO PAROWANIA LINII FAKTURY Z OTWARTYMI DOKUMENTAMI PZ PODANEGO DOSTAWCY.");
			// Set only when autoMergerPz returns at least one PZ row. getProcessDirection later
			// uses it to choose between directions 6/7 and the lookup of order creators.
			boolean probaAutomatycznegoParowaniaUdana = false;
			// Serialises matching across executions in this JVM because statusParowania is a
			// single static field. The reset, the matching call and the read at the
			// status_parowania put must all see the same value. The lock also covers the external
			// queries and the combination search, so one slow search delays every other invoice
			// waiting here.
			synchronized (UstalenieSposobuObslugiFaktury.class) {
			statusParowania = "";

			try 
			{
				//**** Porownanie wartosci netto z tabeli z wartosci za naglowka
				log.debug("Porownanie wartosci netto z tabeli z wartosci za naglowka.");
				probaAutomatycznegoParowaniaUdana = false;
				String t3wartoscnetto = conntextMap.get("t3wartoscnetto").toString();
				// split(";") drops trailing empty entries, and the loop skips empty ones, so blank
				// lines add nothing to the sum.
				String[] t3wartoscnettoTab = t3wartoscnetto.split(";");
				
				boolean brakLiniiWTabeli = false;
				// An empty string or a lone ";" means the line table has no rows. Matching is then
				// still attempted, against the header value.
				if(t3wartoscnetto.compareTo("")==0 || t3wartoscnetto.compareTo(";")==0)
				{
					log.debug("Brak linii w tabeli linie faktury.");
					brakLiniiWTabeli = true;
				}
				else
					log.debug("Wystepuja linie w tabeli linie faktury. t3wartoscnetto: " + t3wartoscnetto);
				
				double wartoscNettoZTabeli = 0.0;
				for(int i=0; i<t3wartoscnettoTab.length; i++)
				{
					if(t3wartoscnettoTab[i]!=null && t3wartoscnettoTab[i].compareTo("")!=0)
					{
						try
						{
							// Decimal commas are turned into dots before parsing; an entry that
							// still fails is logged and adds 0. Example: "60,50;39,50" sums to
							// 100.0.
							wartoscNettoZTabeli += Double.valueOf(t3wartoscnettoTab[i].replace(",", "."));
						}
						catch(NumberFormatException e)
						{
							log.error("Bledna wartosc : " + t3wartoscnettoTab[i],e);
						}
					}
				}
				
				double wartoscNettoZNaglowka = Double.valueOf(conntextMap.get("kwnetto").toString());
				
				// Both totals pass through P00031Util.Round with 2 places before the exact
				// comparison below.
				wartoscNettoZNaglowka = P00031Util.Round(wartoscNettoZNaglowka,2);					
				wartoscNettoZTabeli = P00031Util.Round(wartoscNettoZTabeli,2);
				
				log.debug("Wartosc z naglowka:" + wartoscNettoZNaglowka);
				log.debug("Wartosc z tabeli:" + wartoscNettoZTabeli);
				
				ArrayList<HashMap<String, String>> podpietePz = new ArrayList<HashMap<String, String>>();
				if((!brakLiniiWTabeli)&&(wartoscNettoZNaglowka!=wartoscNettoZTabeli))
				{
					//	wartosci nie sa zgodne - parowanie pomijamy
					if(wartoscNettoZNaglowka!=wartoscNettoZTabeli)
					{
						statusParowania = "Brak zgodności pogrupowanej ilości otwartych PZ a ilościami wynikającymi z faktury";
					}
					log.debug("Parowanie pominiete");
				}
				else
				{
					// The raw semicolon-joined columns are passed unchanged, and autoMergerPz
					// groups them by unit of measure itself. The header net is used only when no
					// usable lines exist.
					podpietePz = autoMergerPz(conntextMap.get("spolka").toString(), 
							conntextMap.get("dostawca").toString(), 
							conntextMap.get("t3ilosc").toString(), 
							conntextMap.get("t3wartoscnetto").toString(), 
							conntextMap.get("t3jednomiary").toString(),
							processId.the_value.toString(),
							activityId.the_value.toString(),
							wartoscNettoZNaglowka);
					
					// A non-empty list overrides the earlier classification. The invoice becomes
					// one linked to a purchase order and zZZ is set to "true", whatever
					// getProcessTyp decided.
					if (podpietePz != null && podpietePz.size() > 0) {
						probaAutomatycznegoParowaniaUdana = true;
						
						log.debug("Udalo sie automatycznie sparowac faktury.");
		
						rodzajFaktury = "Faktura powiązana z zamówieniem zakupu";
						
						log.debug("Rodzaj faktury: " + rodzajFaktury);
						
						if(rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu")==0)
							conntextMap.put("zZZ","true");
						else
							conntextMap.put("zZZ","false");
					}
				}
				
				log.debug("Status parowania:" + statusParowania);
				// status_parowania is updated only when the context already defines that key; no
				// new variable is added.
				if(conntextMap.containsKey("status_parowania"))
					conntextMap.put("status_parowania", statusParowania);
				
			
				// Replacement columns for the invoice line table. When matching did not succeed
				// they all stay empty, so the puts after the if/else clear every t3 column in the
				// context. Only an exception before those puts leaves the old columns in place.
				String idliniivat = "";
				String jednomiary = "";
				String ilosc = "";
				String cenajednnetto = "";
				String wartoscnetto = "";
				String typlinii = "";
				String pseudo = "";
				String akonto = "";
				String bmpk = "";
				String ccode = "";
				String dasort = "";
				String eobiekt = "";
				String fcode = "";
				String gcode = "";
				String hcode = "";
				String iproj = "";
				String jhandl = "";
				String zlecrobocze = "";
				String idklienta= "";
				String uwagi= "";
				
				
				if (probaAutomatycznegoParowaniaUdana) {
					log.debug("Udalo sie automatycznie sparowac fakture z PZtami");

					log.debug("Sparowane pz zostaly wpisane do tabeli Linie faktury");
					// Builds one table row per matched PZ row. Every column receives a separator
					// after each row except the last, including columns that get no value, so all
					// columns keep the same entry count. Example: three matched rows give
					// t3idliniivat "1;1;1", t3typlinii "PZ;PZ;PZ" and t3pseudo ";;".
					for (int i = 0; i < podpietePz.size(); i++) {
						idliniivat = idliniivat.concat("1");
						jednomiary = jednomiary.concat(podpietePz.get(i).get("J. miary"));
						String strIlosc = podpietePz.get(i).get("Ilość");
						String strCenaJd = podpietePz.get(i).get("Cena jedn.");
						ilosc = ilosc.concat(strIlosc);
						cenajednnetto = cenajednnetto.concat(strCenaJd);
						
						// The value entry is quantity × unit price rounded to 2 places, so "2" and
						// "12.5" give 25.0. When either is empty, only the separator is added,
						// leaving an empty entry.
						if(strCenaJd.compareTo("")!=0 && strIlosc.compareTo("")!=0)
						{
							double dIlosc = Double.valueOf(strIlosc);
							double dCenaJd = Double.valueOf(strCenaJd);
							double wartosc = dIlosc * dCenaJd;
							wartosc = P00031Util.Round(wartosc, 2);
							
							wartoscnetto = wartoscnetto.concat(String.valueOf(wartosc));
						}
						typlinii = typlinii.concat("PZ");
						
						// The note records the order number the row was matched to, in the form
						// Zgodne_z_ZZ[<Nr ZZ>].
						String uwaga = "Zgodne_z_ZZ[".concat(podpietePz.get(i).get("Nr ZZ")).concat("]");
						uwagi = uwagi.concat(uwaga);
						
						String mpkZifs="";
						try
						{
							// 	POBIERANIE B-MPK Z IFS
							log.debug("Pobranie B-MPK z IFS");
							String nrZamowienia = podpietePz.get(i).get("Nr ZZ").toString();
							// The order reference is split on "^" with limit -1, so trailing empty
							// parts are counted. Exactly four parts are required, and the first is
							// the order number. Example: "A1^2^3^" gives four parts with order
							// number "A1".
							String[] decodeList = nrZamowienia.split("\\^",-1);
							if(decodeList.length==4)
							{
								String orderNo = decodeList[0];
								String query = P00031Util.getQueryFromDB("zlom_fak", "Modul PZ, pobranie b-mpk");
								query = query.replace("@order_no@", orderNo.replace("'", "''"));
								List<Map<String,String>> result = IntegrationIFS.executeQuery(query);
								if(result.size()>0)
								{
									log.debug(result.size() + " wynikow dla orderNo = " + orderNo);
									Map<String,String> rec = result.get(0);
									if(rec!=null)
									{
										mpkZifs = rec.get("AUTHORIZE_CODE");
										// The first character of AUTHORIZE_CODE is dropped. A
										// failure here, including one caused by an empty code, is
										// only logged.
										mpkZifs = mpkZifs.substring(1);
									}
									log.debug("B-MPK: " + mpkZifs);
								}
								else
								{
									log.error("Brak wynikow dla orderNo = " + orderNo);
								}
							}
							else
							{
								log.error("Nr zamowienia nie jest kompletny. Ilosc zdekodowanych elementow: " + decodeList.length + " a powinno byc 4");
							}
						}
						catch(Exception e)
						{
							log.error(e.getMessage(),e);
						}
						
						// A failed or empty lookup puts this error text into the B-MPK column
						// instead of leaving the entry blank.
						if(mpkZifs.compareTo("")==0){
							mpkZifs="Błąd podczas pobierania z IFS";
						}
						
						bmpk = bmpk.concat(mpkZifs);
						
						
						if(i<podpietePz.size()-1)
						{
							idliniivat = idliniivat.concat(";");
							jednomiary = jednomiary.concat(";");
							ilosc = ilosc.concat(";");
							cenajednnetto = cenajednnetto.concat(";");
							wartoscnetto = wartoscnetto.concat(";");
							typlinii = typlinii.concat(";");
							pseudo = pseudo.concat(";");
							akonto = akonto.concat(";");
							bmpk = bmpk.concat(";");
							ccode = ccode.concat(";");
							dasort = dasort.concat(";");
							eobiekt = eobiekt.concat(";");
							fcode = fcode.concat(";");
							gcode = gcode.concat(";");
							hcode = hcode.concat(";");
							iproj = iproj.concat(";");
							jhandl = jhandl.concat(";");
							zlecrobocze = zlecrobocze.concat(";");
							idklienta = idklienta.concat(";");
							uwagi = uwagi.concat(";");
						}
					}
					
				} else {
					log.debug("NIE udalo sie automatycznie sparowac faktury z PZtami");
				}
				
				// All twenty t3 columns are written back together so their entry counts stay
				// aligned.
				conntextMap.put("t3idliniivat", idliniivat);
				conntextMap.put("t3jednomiary", jednomiary);
				conntextMap.put("t3ilosc", ilosc);
				conntextMap.put("t3cenajednnetto", cenajednnetto);
				conntextMap.put("t3wartoscnetto", wartoscnetto);
				conntextMap.put("t3typlinii", typlinii);
				conntextMap.put("t3pseudo", pseudo);
				conntextMap.put("t3akonto", akonto);
				conntextMap.put("t3bmpk", bmpk);
				conntextMap.put("t3ccode", ccode);
				conntextMap.put("t3dasort", dasort);
				conntextMap.put("t3eobiekt", eobiekt);
				conntextMap.put("t3fcode", fcode);
				conntextMap.put("t3gcode", gcode);
				conntextMap.put("t3hcode", hcode);
				conntextMap.put("t3iproj", iproj);
				conntextMap.put("t3jhandl", jhandl);
				conntextMap.put("t3zlecrobocze", zlecrobocze);
				conntextMap.put("t3idklienta", idklienta);
				conntextMap.put("t3uwagi", uwagi);
				
			} 
			catch (Exception ex) 
			{
				log.error(ex.getMessage(),ex);
				DBManagement dbm = new DBManagement();
		    	Date dDate = new Date();
		        Long lTime = dDate.getTime();
		        CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD podczas parowania: " + ex.getMessage(), lTime);
		        dbm.addComments(ctComment);
			}
			}
			
			//	#	KONIEC | Automatyczne parowanie linii faktury z otwartymi pozycjami PZ
			
			//	# KALKULACJA KURSU OKRESLONEJ WALUTY | ZMIENNA KURS PODLEGA ODCZYTOWI -------------------------------------------------------------------------------------------------------
			
			log.debug("POBRANIE KURSU OKREŚLONEJ WALUTY PO DACIE WYSTAWNIA FAKTURY");
			
			try 
			{				
				// getKursWalutyZIfs returns null when the rate lookup throws, after adding its own
				// comment.
				String sKurs = getKursWalutyZIfs(conntextMap.get("datfak").toString(), conntextMap.get("waluta").toString(), processId.the_value.toString(), activityId.the_value.toString(),conntextMap.get("spolka").toString());
				double kurs = 0.0;
				
				// Without a rate, the PLN fields get the string "0.0", whereas the branch below
				// stores Double products, so these keys can hold either type.
				if(sKurs==null || sKurs.equals(""))
				{
					conntextMap.put("kwbruttopln", "0.0");
					conntextMap.put("kwnettopln", "0.0");
					conntextMap.put("kwotavatpln", "0.0");
				}
				else
				{
					kurs = Double.valueOf(sKurs);
					
					// PRZELICZAMY KWOTY NA PLN
					double kwBrutto = (Double)conntextMap.get("kwbrutto");
					double kwNetto = (Double)conntextMap.get("kwnetto");
					double kwVat = (Double)conntextMap.get("kwvat");
					
					conntextMap.put("kwbruttopln", kwBrutto*kurs);
					conntextMap.put("kwnettopln", kwNetto*kurs);
					conntextMap.put("kwotavatpln", kwVat*kurs);
				}
				// kurs is stored as a Double in both branches, 0.0 when no rate was found.
				conntextMap.put("kurs", kurs);
				
				log.debug("Kurs: ".concat(String.valueOf(kurs)));
			}
			catch (Exception ex) 
			{
				log.error(ex.getMessage(),ex);
				
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD podczas pobierania kursu: " + ex.getMessage(), lTime);
				dbm.addComments(ctComment);
			}
			
			//	#-KONIEC | Kalkulacja Kursu okreslonej waluty
			
			//	# OBLICZENIE TERMINU PLATNOSCI -------------------------------------------------------------------------------------------------------------------
			
			log.debug("OBLICZENIE TERMINU PŁATNOŚCI");
			try
			{
				// POBRANIE PARAMETROW
				String dataFaktury = conntextMap.get("datfak").toString();
				if(dataFaktury!=null && dataFaktury.compareTo("")!=0)
				{
					String warPlat = conntextMap.get("warplat").toString();
					if(warPlat!=null && !warPlat.toString().equals(""))
					{
						// warplat must parse as an integer number of days, which addDaysToDate
						// adds to the invoice date. On a bad date it returns null: termplat is
						// then put as null, and the concat in the log line throws into the catch
						// below.
						String terminPlatnosc = addDaysToDate(Integer.valueOf(warPlat), dataFaktury);
						conntextMap.put("termplat",terminPlatnosc);
						
						log.debug("Termin platnosci: ".concat(terminPlatnosc));
					}
				}
			}
			catch (Exception ex)
			{
				log.error(ex.getMessage(),ex);
				
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas obliczania terminu platnosci: " + ex.getMessage(), lTime);
				dbm.addComments(ctComment);
			}
			
			
            
			//	# USTALENIE CZY FAKTURA JEST KOREKTA
            log.debug("USTALENIE CZY FAKTURA JEST KOREKTA");
			String korekta = "";
			try 
	        {
				// sciagnij InvoiceCredit
				String invoiceCreditStr = conntextMap.get("invoiceCredit").toString();
				// A correction is recognised only from invoiceCredit equal to "Debit" or
				// "Korekta", ignoring case; any other value gives "Nie". An exception leaves
				// korekta empty, which is treated like "Nie" below.
				if(invoiceCreditStr.equalsIgnoreCase("Debit") || invoiceCreditStr.equalsIgnoreCase("Korekta"))
				{
					korekta = "Tak";
					log.debug("Faktura  korekta, InvoiceCredit=Debit lub InvoiceCredit=Korekta");
				}
				else
				{
					korekta = "Nie";
					log.debug("Faktura nie korekta, InvoiceCredit!=Debit i lub InvoiceCredit!=Korekta ");
				}
	        }
			catch (Exception ex)
			{
				log.error(ex.getMessage(),ex);
				
				DBManagement dbm = new DBManagement();
	        	Date dDate = new Date();
	            Long lTime = dDate.getTime();
	            CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas sprawdzania czy faktura jest korekta: " + ex.getMessage(), lTime);
	            dbm.addComments(ctComment); 			
			}
		
			conntextMap.put("korekta", korekta);
			
			if(korekta.compareTo("Tak")==0)
			{
				try
				{
					log.debug("Sprawdzenie czy nr ref faktury istnieje w systemie ifs");
					// The upper-cased reference number is stored back only when it exists in the
					// supplier invoice list. Otherwise the value read from the context stays as it
					// was.
					String nrreffak = conntextMap.get("nrreffak").toString();
					nrreffak = nrreffak.toUpperCase();
					
					String query = "select * from ifsapp.mpm_supplier_invoices_list where INVOICE_NO='@INVOICE_NO@'";
					query = query.replace("@INVOICE_NO@", nrreffak.replace("'", "''"));
					List<Map<String, String>> results = IntegrationIFS.executeQuery(query);
					if(results.size()>0)
					{
						conntextMap.put("nrreffak", nrreffak);
						log.debug("Nr ref istneieje w IFS");
					}
					else
					{
						log.debug("Nr ref nie istneieje w IFS");
					}
				}
				catch(Exception ex)
				{
					log.error(ex.getMessage(),ex);
					
					DBManagement dbm = new DBManagement();
		        	Date dDate = new Date();
		            Long lTime = dDate.getTime();
		            CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas sprawdzania czy nr Ref fak występuje w IFS: " + ex.getMessage(), lTime);
		            dbm.addComments(ctComment); 					
				}
			}
			else
			{
				// Non-corrections always get an empty reference number.
				conntextMap.put("nrreffak", "");
			}
			
			// Obsluga faktury korekty
			try
			{
				// obslugaFakturyKorekta can set kierunek and assignment itself. The direction step
				// below runs only when kierunek is empty, so a correction routed here skips
				// getProcessDirection.
				if(korekta.compareTo("Tak")==0)
					obslugaFakturyKorekta(conntextMap, sProcessId);
			}
			catch(Exception ex)
			{
				log.error(ex.getMessage(),ex);
				
				DBManagement dbm = new DBManagement();
            	Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas analizy refaktury [zmiana MANTIS: 596] : " + ex.getMessage(), lTime);
                dbm.addComments(ctComment);				
			}
			
			//	# STWORZENIE 1 POZYCJI W TABELI PLATNOSCI
			try
			{
				log.debug("STWORZENIE 1 POZYCJI W TABELI PŁATNOŚCI");
				
				// Creates the single payment-table row from the gross amount and the payment date.
				// If termplat is missing, the toString throws after t2kwota has already been set.
				conntextMap.put("t2kwota", conntextMap.get("kwbrutto").toString());
				conntextMap.put("t2datplat", conntextMap.get("termplat").toString());
			}
			catch (Exception ex)
			{
				log.error(ex.getMessage(),ex);
				
				DBManagement dbm = new DBManagement();
            	Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas tworzenie pozycji w tabeli platnosci: " + ex.getMessage(), lTime);
                dbm.addComments(ctComment);
			}           
          
			//	# STWORZENIE 1 POZYCJI W TABELI VAT
			try
			{
				log.debug("STWORZENIE 1 POZYCJI W TABELI VAT");
				
				double kwnetto = Double.valueOf(conntextMap.get("kwnetto").toString());
				double kwvat = Double.valueOf(conntextMap.get("kwvat").toString());

				// VAT rate in whole percent: VAT 23 on net 100 gives 23. A zero net makes the
				// quotient infinite or NaN, which Math.round turns into an extreme int value or 0.
				int podatek = Math.round((float)((kwvat / kwnetto)*100));
				log.debug("Pobranie kodu vat na podstawie stawki podatku z tabeli zewnetrznej");
				conntextMap.put("t1procpodatku", String.valueOf(podatek));
				Map<String, String> conditions = new HashMap<String, String>();
				conditions.put("vatrate", String.valueOf(podatek));
				conditions.put("idfak", conntextMap.get("idfak").toString());
				// The VAT code comes from the first procFakDefVatCode record matching both the
				// computed rate and idfak. If none is found it stays empty, which
				// getProcessDirection treats as a missing VAT code.
				List<Record> records1 = VRecord.getRecordsWhere("procFakDefVatCode", conditions);	
				String vatCode = "";
				
				if(records1.size()>0)
				{
					Record rec = records1.get(0); 
					if(rec!=null)
					{
						vatCode = records1.get(0).getValue("vatcode").toString();
					}
				}
			
				
				log.debug("Kod vat: " + vatCode);
				
				// "WYBIERZ" stays as the delivery type when no company is set or no
				// typDostawy_idFaktury record matches.
				String typDostawy = "WYBIERZ";
				String spolka = conntextMap.get("spolka").toString();
				if(spolka.compareTo("")!=0)
				{
					log.debug("Pobranie typu dostawy na podstawie Id faktury z tabeli zewnetrznej, dla spolki: ".concat(spolka));
					String idFaktury = conntextMap.get("idfak").toString();
					Map<String, String> conditions2 = new HashMap<String, String>();
					conditions2.put("idFaktury", idFaktury);
					conditions2.put("spolka", spolka);
					List<Record> records2 = VRecord.getRecordsWhere("typDostawy_idFaktury", conditions2);
					if(records2.size()>0)
					{
						Record rec = records2.get(0);
						if(rec!=null)
						{
							typDostawy = rec.getValue("typDostawy").toString();
						}
					}
					
					log.debug("Typ dostawy: " + typDostawy);
				}
				else
				{
					log.debug("Pobranie typu dostawy na podstawie Id faktury z tabeli zewnetrznej- POMINIETE, nie okreslono spolki");
				}
				// JESLI KWOTA VAT JEST ROWNA 0 I KOD VAT = 223B, TO DATA VAT = DATA FAKTURY
				if((kwvat==0)&&(vatCode.compareToIgnoreCase("223B")==0))
				{
					log.debug("Kwota vat jest rowna zero i kodVat = '223B', data vat = dacie faktury");
					
					conntextMap.put("t1datvat", conntextMap.get("datfak").toString());
				}
				else
				{
					log.debug("Kwota vat jest rozna od zera, data vat = dacie wplywu");
					conntextMap.put("t1datvat", conntextMap.get("datwplywu").toString());
				}
								
				conntextMap.put("t1kodvat", vatCode);
				conntextMap.put("t1typdost", typDostawy);
				
				conntextMap.put("t1kwnetto", conntextMap.get("kwnetto").toString());
				conntextMap.put("t1kwbrutto", conntextMap.get("kwbrutto").toString());
				conntextMap.put("t1kwvat", conntextMap.get("kwvat").toString());
			}
			catch (Exception ex) 
			{
				log.error(ex.getMessage(),ex);
				
				DBManagement dbm = new DBManagement();
            	Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD Podczas tworzenie pozycji w tabeli VAT: " + ex.getMessage(), lTime);
                dbm.addComments(ctComment); 				
			}
			
			//	# USTALENIE KIERUNKU PRZESLANIA PROCESU
			log.debug("USTALENIE KIERUNKU PRZESLANIA PROCESU");
			
			try 
			{
				String kierunek = conntextMap.get("kierunek").toString();
				
				// A direction already set, for example by the correction handling, is kept; only
				// an empty one is computed.
				if(kierunek.compareTo("")==0)
				{
					HashMap<String, String> mapa = getProcessDirection(rodzajFaktury, probaAutomatycznegoParowaniaUdana, conntextMap, sProcessId);

					log.debug("Kierunek procesu :" + mapa.get("kierunek"));
					log.debug("Assignment :" + mapa.get("assignment"));
					conntextMap.putAll(mapa);
				}
				else
					log.debug("Kierunek zostal okreslony wczesniej, nie okreslamy kierunku ponownie");					
			} 
			catch (Exception ex) 
			{
				log.error(ex.getMessage(),ex);
					
				DBManagement dbm = new DBManagement();
            	Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", " BŁĄD podczas ustalania kierunku przesylu procesu: " + ex.getMessage(), lTime);
                dbm.addComments(ctComment);
                
    			// On failure the process goes to direction 2, assigned to every user holding
    			// adminProc in this process definition.
    			String assignment = getAllUsersForRole("adminProc", sProcessId);
				conntextMap.put("kierunek", "2");
				conntextMap.put("assignment", assignment);
			}
			
			String tabfakIlosc = conntextMap.get("t3ilosc").toString();
			String tabfakCenaJd = conntextMap.get("t3cenajednnetto").toString();
			String tabfakWartosc = conntextMap.get("t3wartoscnetto").toString();
			
			// Puste typy linii w tabeli linie faktury uzupelniamy wartoscia PZ
			if(!tabfakIlosc.equals("") || !tabfakCenaJd.equals("") || !tabfakWartosc.equals(""))
			{
				String tabfakTypLini = conntextMap.get("t3typlinii").toString();
				String[] tabTabFaktypLini = tabfakTypLini.split(";" , -1);
				for (int i=0;i<tabTabFaktypLini.length;i++)
				{	
					if(tabTabFaktypLini[i].equals(""))
						tabTabFaktypLini[i] = "PZ";
				}
				tabfakTypLini="";
				
				
				// Rejoins the entries with ";". Since no entry is empty any more, the first-entry
				// test fires only for index 0.
				for (int i=0;i<tabTabFaktypLini.length;i++)
				{
					if(tabfakTypLini.equals("")){
						tabfakTypLini = tabTabFaktypLini[i];
					}
					else
					{
						tabfakTypLini = tabfakTypLini + ";" + tabTabFaktypLini[i];
					}
				}
				conntextMap.put("t3typlinii", tabfakTypLini);
			}
			
			//	# POMOCNICZE - DATA ZALEZNA OD KURSU
			conntextMap.put("datpk", conntextMap.get("datfak").toString());
		}
		catch(Exception ex)
		{
			log.error(ex.getMessage(),ex);
			
			// ustawiamy zeby przeszlo do administratora
			conntextMap.put("kierunek", "2");
			conntextMap.put("assignment", "invoiceadmin;root");
			
			DBManagement dbm = new DBManagement();
        	Date dDate = new Date();
            Long lTime = dDate.getTime();
            CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", ex.getMessage(), lTime);
            dbm.addComments(ctComment);
		}
		
		try
		{
			String kierunek = (String)conntextMap.get("kierunek");
			if(kierunek!=null && kierunek.compareTo("")!=0)
			{
				// A duplicate invoice is redirected to direction 3 and the company registry role
				// holders unless it already goes to direction 2. This runs after the correction
				// handling and getProcessDirection, so it overrides their choice.
				if (kierunek.compareTo("2")!=0 && invoiceExistYet)
				{
					log.debug("ZMIANA KIERUNKU PROCESU. FAKTURA O TAKIM NUMERZE JUZ ISTENIEJ. PROCES TRAFIA DO ETAPU 3");
					
					conntextMap.put("kierunek", "3");
					String spolka = conntextMap.get("spolka").toString();
					conntextMap.put("assignment", P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolka, sProcessId));
				}
			}
			else
			{
				// An empty or missing direction falls back to 2 with the literal assignment
				// "<ROLEID>".
				log.warn("Nie określono kierunku. Ustawiam kierunek=2, assignment=<ROLEID>");
				
				conntextMap.put("kierunek", "2");
				conntextMap.put("assignment", "<ROLEID>");
			}
		}
		catch(Exception e)
		{
			log.error(e.getMessage(),e);
		}
		// The whole map is saved back in the same transaction, including values set by steps that
		// later failed.
		P00031Util.setProcessContextMap(st, processId.the_value.toString(), conntextMap);
		log.debug("end Processid: " + processId);
	}

	/**
	 * Classifies the invoice from the line table: a non-empty value in any of the six columns
	 * means lines exist and the invoice is linked to a purchase order. Without lines, a non-empty
	 * employee code means a delegation or advance settlement; otherwise it is an invoice not
	 * linked to an order. The three conditions are mutually exclusive, so exactly one label is
	 * returned for non-null arguments.
	 */
	private static String getProcessTyp(String jMiary, String ilosc,
			String cjNetto, String warNetto, String typLini,
			String kodVat, String idPrac, String sProcessId) 
	{
        log.trace("************************* getProcessTyp execute() ********************");
        
        String rodzajFaktury = null;
        
        try 
        {
        	// JEST CO NAJMNIEJ JEDNA LINIA | jesli tak to true
        	boolean posiadaLinie = false;
        	boolean jestPodanyIdPrac = false;
        	
        	// sprawdzamy czy jest chociaz jedna linia, jesli tak to posiadaLinie=true
        	if (jMiary.compareTo("") == 0 && ilosc.compareTo("") == 0 && cjNetto.compareTo("") == 0 && warNetto.compareTo("") == 0 && typLini.compareTo("") == 0 && kodVat.compareTo("") == 0) {
        		posiadaLinie = false;
        	} else {
        		posiadaLinie = true;
        	}
        	
        	// sprawdzamy czy podano id pracownika, jesli tak to jestPodanyIdPrac=true
        	if (idPrac.compareTo("") == 0) {
        		jestPodanyIdPrac = false;
        	} else {
        		jestPodanyIdPrac = true;
        	}
        	
        	// 	OKRESLENIE PROCESU
        	if(posiadaLinie) {
        		rodzajFaktury = "Faktura powiązana z zamówieniem zakupu";
        	}
        	if(!posiadaLinie && !jestPodanyIdPrac) {
        		rodzajFaktury = "Faktura nie powiązana z zamówieniem zakupu";
        	}
        	if(!posiadaLinie && jestPodanyIdPrac) {
        		rodzajFaktury = "Faktura do rozliczenia delegacji/ zaliczki";
        	}  	
        	
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
		
		return rodzajFaktury;
	}
    
    /**
     * Returns the user names of all holders of sRole in this process's definition, joined with ";"
     * as in "u1;u2". Returns null when nobody holds the role or a lookup fails.
     */
    public static String getAllUsersForRole(String sRole, String sProcessId) 
    {
        log.trace("************************* getAllUsersForRole execute() ********************");
        
        String allAssignment = null;

        try 
        { 
            log.debug("POBRANIE WSZYSTKICH UZYTKOWNIKOW POSIADAJACYCH ROLE: " + sRole);

            List<User> allUserIdList = new ArrayList<User>();
            List<String> sRoles = new ArrayList<String>();
            
            sRoles.add(sRole);
            
            allUserIdList = getUsersWithRole(sRoles, sProcessId);

            for (int i = 0; i < allUserIdList.size(); i++) {
                
                String sCurrentUserId = allUserIdList.get(i).getUserName();

                if (allAssignment == null) {
                    allAssignment = sCurrentUserId;
                } else if (allAssignment != null) {
                    allAssignment += ";" + sCurrentUserId;
                }
            }
        } 
        catch (BaseException e) 
        {
            log.error(e.getMessage(),e);
        } 
        catch (Exception e) 
        {
            log.error(e.getMessage(),e);
        }
            
        return allAssignment;
    }
    
    
    /**
     * Parses the date as yyyy-MM-dd after turning "/" into "-", adds iloscDni calendar days and
     * formats the result in the same pattern; Calendar.add rolls over month and year ends. A parse
     * error is logged and null is returned. SimpleDateFormat is lenient by default, so
     * out-of-range parts such as month 13 roll forward instead of being rejected.
     */
    private static String addDaysToDate(int iloscDni, String Data) 
    {
        log.trace("************************* addDaysToDate execute() ********************");
        
        String newData = null;
        
        try 
        {            
            //  Pobranie daty platnosci
            log.debug("DODANIE DNI DO DATY");
            
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

            Calendar c1 = Calendar.getInstance();
            Data = Data.replace("/","-");
            c1.setTime(df.parse(Data));
            c1.add(Calendar.DATE, iloscDni);

            df.format(c1.getTime());
            newData = df.format(c1.getTime());
        } catch (Exception e) {
            log.error(e.getMessage(),e);
        }
           
        return newData;
    }
    
    /**
     * Wraps P00031Util.getCurrencyRateFromIfs. An exception becomes a process comment and a null
     * result, which execute treats as a missing rate.
     */
    private static String getKursWalutyZIfs(String dataKursu, String waluta, String processId, String activityId, String spolka)
    {
        log.trace("************************* getKursWalutyZIfs execute() ********************");        
        
        String kurs = null;
        
        try 
        {
        	kurs = P00031Util.getCurrencyRateFromIfs(dataKursu, waluta,spolka);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(),e);
            
            DBManagement dbm = new DBManagement();
        	Date dDate = new Date();
            Long lTime = dDate.getTime();
            CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", "Problem z pobraniem kursu z IFS: " + e.getMessage(), lTime);
			dbm.addComments(ctComment);             
        }
        
        return kurs;
    }
    // Algorytm okreslajacy kierunek procesu
    private static HashMap<String, String> getProcessDirection(String rodzajFaktury, boolean probaAutomatycznegoParowaniaUdana, Map conntextMap, String sProcessId) throws Exception 
    {
    	// kodpracownika and spolka must exist in the context. t1kodvat, read further down, is
    	// written by the VAT step in execute, so that step must run before this method.
    	String idPracownika = conntextMap.get("kodpracownika").toString();
    	String spolka = conntextMap.get("spolka").toString();
    	
        log.trace("************************* getProcessDirection execute() ********************");
        
    	HashMap<String, String> mapa = new HashMap<String, String>();
        String kierunek = "";
        String assignment = "";
               
        try {
			//	# #1		FAKTURA POWIAZANA Z ZAMOWIENIEM ZAKUPU (przy okreslonej spolce) -----------------------------------------
			if (!spolka.equals("") && rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu") == 0) 
			{            		
        		// Automatically matched invoices skip the creator lookup. A procFakConfig entry 1
        		// set to "Ksieguj" sends them to 7; any other value, or no entry, sends them to 6.
        		if (probaAutomatycznegoParowaniaUdana) 
        		{
        			//	# (#1) [2]  Przesylka do zadania zalezna od ustawien parametru zewnetrznego nr 1
        			ArrayList<Record> records = VRecord.getRecordsWhere("procFakConfig", "configId", "1");
        			if(records.size()>0)
        			{
        				if(records.get(0).getValue("configVal").toString().compareTo("Ksieguj")==0)
        					kierunek="7";
        				else
        					kierunek="6";
        			}
        			else
        				kierunek = "6";
        		}
        		else
        		{	        			
        			//	# (#1) [1]  Ustalenie wykonawcy na podstawie tworcow zamowien zakupu
        			List<Map<String,String>> pzList = DbFunction.getPzFromIFS(conntextMap.get("dostawca").toString(), conntextMap.get("spolka").toString());
    				if(pzList!=null && pzList.size()>0)
    				{
    					//1.	Wykonaj QUERY 
    					String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, tworcy");
    					String queryInEle = "";
    					for(int i=0; i<pzList.size(); i++)
    					{
    						String nrZamowieniaZakupu = pzList.get(i).get("nrZamowieniaZakupu");
    						String orderNo = nrZamowieniaZakupu.split("\\^",-1)[0];		
    						if(orderNo!=null)
    						{
    							if(!queryInEle.equals(""))
    								queryInEle += ", ";
    							queryInEle += "'" + orderNo.replace("'", "''") + "'";
    						}
    					}
    					//2.	Jesli jest 1 rekord to przeslanie do tworcy, jesli wiecej to do wspolnego dzialu tworcow
    					if(!queryInEle.equals(""))
    					{
    						//2.1	Wykonaj QUERY
    						List<Map<String,String>> results = new ArrayList<Map<String, String>>();
    						query = query.replace("@queryInEle@", queryInEle);
    						log.debug("Query:" + query);
							results = IntegrationIFS.executeQuery(query);
    						
    						//2.2	Sprawdz wyniki
							log.debug("Result size: ".concat(String.valueOf(results.size())));
    						if(results!=null && results.size()>0)
    						{
    							// A single creator row sends the invoice to direction 4 for that
    							// USERID. This holds only if the user exists in the workflow
    							// engine's user administration and holds pracownikSpolki in this
    							// process definition. Otherwise it falls back to 3 with an empty
    							// assignment, which the company registry fills later.
    							if(results.size()==1)
    							{
    								kierunek = "4";
    								assignment = results.get(0).get("USERID");
    								log.debug("Kierunek: ".concat(kierunek).concat(", Assignment: ").concat(assignment));
    								
    								//2.3	Sprawdzenie czy podany user istnieje w systemie
    								log.debug("Sprawdzamy czy uzytkownik wystepuje w systemie");
    								if(!Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(assignment))
    								{
    									log.debug("Użytkownik '"+assignment+"' nie istenieje w systemie, przesylamy do kandelarii spolki");
    									kierunek = "3";
    									assignment = "";
    								}
    								else
    								{
    									//Sprawdzenie czy istnieje w roli pracownik spolki
    									new UsersManagement();
    									List<String> roleList = new ArrayList<String>();
    									roleList.add("pracownikSpolki");
    									ArrayList<String> allUsers = new ArrayList<String>();
    									List<User> userList = getUsersWithRole(roleList, sProcessId);
    									for(int i=0; i<userList.size(); i++)
    									{
    										String currentUser = userList.get(i).getUserName();
    										allUsers.add(currentUser);
    									}
    									
    									if(allUsers.indexOf(assignment)==-1)
    									{
    										log.debug("Użytkownik '"+assignment+"' istenieje w systemie, ale nie posiada roli 'FZ - Pracownik spółki'. Proces przesylamy do kandelarii spolki");
											kierunek = "3";
											assignment = "";
    									}
    								}
    								
    							}
    							else 
    							{
    								String wspolnyDzial = "";
    								ArrayList<String> usersId = new ArrayList<String>();
    								log.debug("Sprawdzamy czy tworcy naleza do jednego Działu, jesli tak wysylalmy tam proces");
    								for(int i=0; i<results.size(); i++)
    								{
    									usersId.add(results.get(i).get("USERID"));
    								}
    								// Maps each creator login to the symbols of its positions'
    								// units, and repeated logins collapse into one key. If all
    								// rows name the same user, only one key remains, the inner
    								// loop never runs and the invoice goes to direction 3.
    								HashMap<String, ArrayList<String>> unitMap = getAllOrganizationalUnitId(usersId);
    								Object[] usersLogin = unitMap.keySet().toArray();

    								ArrayList<String> firstUserUnitList = unitMap.get(usersLogin[0]);
    								
    								// A unit of the first creator counts as common when every
    								// other creator has it too; the check reaches the last creator
    								// only when all earlier ones matched. If several units are
    								// common, the last one in the first creator's list wins.
    								for(int i=0; i<firstUserUnitList.size(); i++)
    								{
    									String testUserUnit = firstUserUnitList.get(i);	
    									int pozycjaNaKtorejWystepujeSzukanaJd = -1;
    									for(int j=1; j<usersLogin.length; j++)
    									{			    										
    										ArrayList<String> nextUserUnitList = unitMap.get(usersLogin[j]);
    										pozycjaNaKtorejWystepujeSzukanaJd = nextUserUnitList.indexOf(testUserUnit);

    										if(pozycjaNaKtorejWystepujeSzukanaJd==-1)
    										{
    											//Brak wspolnego dzialu
    											break;
    										}
    										else if(j==usersLogin.length - 1)
    										{
    											// This lookup only logs the units found; the
    											// assignment below uses a second lookup by the same
    											// value.
    											wspolnyDzial = testUserUnit;
												OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
	    										List<OrganizationalUnit> organizationalUnitList = organizationalUnitFinder.findByName(wspolnyDzial);			    										
	    										for(OrganizationalUnit organizationalUnit : organizationalUnitList)
	    										{
	    											String orgName = organizationalUnit.getName();
	    											String orgSymbol = organizationalUnit.getSymbol();
	    											if(orgName==null)
	    											{
	    												log.debug("orgName==null");
	    											}
	    											else if(orgSymbol==null)
	    											{
	    												log.debug("orgSymbol==null");
	    											}
	    											else
	    												log.debug("Istnieje wspolny dzial, Nazwa: ".concat(orgName).concat(", Symbol: ").concat(orgSymbol));
	    										}			    											
    										}
    											
    									}
    								}
    								
    								// With a common unit, direction 4 is assigned to every
    								// pracownikSpolki holder in each unit found under that name
    								// and its sub-units. If findByName finds nothing, the
    								// assignment stays empty and later defaults to the company's
    								// pracownikSpolki holders.
    								if(!wspolnyDzial.equals("") && wspolnyDzial!=null)
    								{
    									log.debug("Poniewaz istnieje wspolny dzial (ID: '"+wspolnyDzial+"'). Wysylamy do zadania 4 do wszystkich z danego dzialu");
    									kierunek = "4";
    									
    									List<String> roles = new ArrayList<String>();
    									roles.add("pracownikSpolki");
    									
			    						OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
			    						List<OrganizationalUnit> organizationalUnitList = organizationalUnitFinder.findByName(wspolnyDzial);
			    						for(OrganizationalUnit organizationalUnit : organizationalUnitList)
			    						{
			    							List<User> allUsers = getUsersWithRoleAndOu(organizationalUnit, roles);
			    							
			    							for(int i=0; i<allUsers.size(); i++)
			    							{
			    								String oneUser = allUsers.get(i).getUserName();
			    								if(oneUser==null)
			    								{
			    									log.debug("Pracownik: " + oneUser + " nie posiada przypisanej roli.");
			    								}
			    								else if(oneUser!=null)
			    								{
			    									if(!assignment.equals(""))
			    										assignment = assignment.concat(";");
			    									assignment = assignment.concat(oneUser);
			    								}
			    							}
			    							log.debug("Kierunek: ".concat(kierunek).concat(", Assignment: ALL z dzialu: ").concat(wspolnyDzial));
			    						}			    							
    								}
    								else
    								{
    									log.debug("Nie istnieje wspolny dzial. Wyslamy do kancelari spolki");
    									
    									kierunek = "3";
    								}
    							}
    						}
    						else
    						{
    							// No creator rows, no usable order numbers or no open PZ all send
    							// the invoice to the company registry, direction 3.
    							kierunek = "3";
    						}
						}
						else
						{
							kierunek = "3";
						}
    				}
    				else
    				{
    					kierunek = "3";
    				}
        		}
        	}
			//	# #2		FAKTURA DO ROZLICZENIA DELEGACJI/ ZALICZKI --------------------------------------------
			if (!spolka.equals("") && rodzajFaktury.compareTo("Faktura do rozliczenia delegacji/ zaliczki") == 0) 
			{        		
        		//	# (#2) [1] PRZESLANIE DO WERYFIKACJI W SPOLCE LUB WERYFIKACJI W KANCELARII SPOLKI JESLI NIE UDAJE SIE POPRAWNIE USTALIC UZYTKOWNIKA SPOLKI
        		
        		kierunek = "5";
        		// Delegation invoices go to direction 5 when the employee number maps to a login
        		// holding pracownikSpolki. An unknown number also resets kodpracownika to
        		// "WYBIERZ", and both failure cases send the invoice to 3.
        		String login = getUserLoginByUserNumber(idPracownika);
        		if(login==null)
        		{
        			log.debug("Przeslano bledny numer pracownika. Id pracownika: ".concat(idPracownika));
        			log.debug("Ustawienie wartosci pola Kod pracownika na wartosc: WYBIERZ");
        			mapa.put("kodpracownika", "WYBIERZ");        			
        			kierunek = "3";
        		}
        		else
        		{
        			log.debug("sprawdzamy czy użytkownik".concat(login).concat(" posiada uprawnienie do zadania Weryfikacja w spółce (rola = pracownikSpolki)"));
	        		RoleFinder roleFinder = FinderFactory.getRoleFinder();
	        		List<Role> roleList = roleFinder.findByUserName(login);
	        		boolean roleExist = false;
	        		for(Role role : roleList)
	        		{
	        			if(role.getRoleId().equals("pracownikSpolki"))
	        			{
	        				assignment = login;
	        				roleExist = true;
	        			}
	        		}
	        		
	        		if(!roleExist)
	        		{
	        			log.debug("Nie posiada uprawnien, przesylamy do 3. Weryfikacja w kancelarii spółki");
	        			kierunek = "3";
	        		}
	        			
        		}
        	}
			
			String dostawca = conntextMap.get("dostawca").toString();
			String kodVat = conntextMap.get("t1kodvat").toString();
			
			log.debug("Rodzaj faktury: ".concat(rodzajFaktury).concat(", spolka: ").concat(spolka).concat(", dostawca: ").concat(dostawca).concat(", kod vat: ").concat(kodVat));
			//	# #3		FAKTURA NIE POWIAZANA Z ZAMOWIENIEM ZAKUPU --------------------------------------------------------------
        	
        	//	# (#3) 	[1]	PRZESLAC DO WERYFIKACJI W KANCELARII SPOLKI JESLI PODANO SPOLKE, DOSTAWCE I KOD VAT
        	if (rodzajFaktury.compareTo("Faktura nie powiązana z zamówieniem zakupu") == 0
					&& spolka.compareTo("") != 0 && dostawca.compareTo("") != 0 && kodVat.compareTo("") != 0) 
        	{
	        	kierunek = "3";
        	}
		
        	//	# #4		BRAK SPOLKI, DOSTAWCY LUB KODU VAT ---------------------------------------
        	
        	//	# (#4) [1]	PRZESLANIE DO KANCELARII CENTRALNEJ
			if (spolka.compareTo("") == 0 || dostawca.compareTo("") == 0 || kodVat.compareTo("") == 0) 
				{
				kierunek = "2";
					assignment = getAllUsersForRole("kancelariaCentralna", sProcessId);
				} 			
					
			// Fills the assignment from the company's role holders only when it is still empty, so
			// creator or employee assignments set above are kept. Directions 7 and 6 get
			// ksiegowoscCentralna holders, 5 and 4 get pracownikSpolki holders, 3 gets
			// kancelariaSpolki holders and 2 gets kancelariaCentralna holders. The weryfikujacy
			// keys carry the kancelariaSpolki and pracownikSpolki holders alongside.
			if(spolka.compareTo("")!=0)
			{
				String ksiegowy = P0031GetWindykator.PobierzOsobyPoRoli("ksiegowoscCentralna", spolka, sProcessId);
				String pracownikSpolki = P0031GetWindykator.PobierzOsobyPoRoli("pracownikSpolki", spolka, sProcessId);
				String kancelariaSpolki = P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolka, sProcessId);
				
				if(kierunek.compareTo("7")==0)
				{
					if(assignment.compareTo("")==0)
						assignment = ksiegowy;
					mapa.put("ksiegowy",ksiegowy);
					mapa.put("weryfikujacy3",pracownikSpolki);
					mapa.put("weryfikujacy2",kancelariaSpolki);
					
					log.debug("Pobranie ksiegowych: ".concat(ksiegowy));
					log.debug("Pobranie pracownikow spolki: ".concat(pracownikSpolki));
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));
				}
				if(kierunek.compareTo("6")==0)
				{
					if(assignment.compareTo("")==0)
						assignment = ksiegowy;
					mapa.put("weryfikujacy3",pracownikSpolki);
					mapa.put("weryfikujacy2",kancelariaSpolki);
											
					log.debug("Pobranie pracownikow spolki: ".concat(pracownikSpolki));
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));
				}
				if(kierunek.compareTo("5")==0||kierunek.compareTo("4")==0)
				{
					if(assignment.compareTo("")==0)
						assignment = pracownikSpolki;
					mapa.put("weryfikujacy2",kancelariaSpolki);
					
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));
				}
				if(kierunek.compareTo("3")==0)
				{
					if(assignment.compareTo("")==0)
						assignment = kancelariaSpolki;
				}
				if(kierunek.compareTo("2")==0)
				{
					if(assignment.compareTo("")==0)
						assignment = getAllUsersForRole("kancelariaCentralna", sProcessId);
					mapa.put("weryfikujacy2",kancelariaSpolki);
				}
			}
					
			//	# #5		NIE OKRESLONO WYKONAWCY ------------------------------------------------------------------------------------
            
			//	# #5 [1]	PRZESLANIE DO ADMINISTRATORA
			if(assignment.compareTo("")==0)
			{
				log.debug("Nie okreslono wykonawcy, przesylam do administratorow procesu");
				assignment = getAllUsersForRole("adminProc", sProcessId);
			}
					
			mapa.put("kierunek", kierunek);
			mapa.put("assignment", assignment);
			
			log.debug("Kierunek: ".concat(kierunek).concat(", Assignment: ").concat(assignment));
	    } catch (Exception e) {
	    	log.error(e.getMessage(),e);
	    	throw e;
		}
        
        return mapa;
	}
    
    /**
     * Looks up users whose "number" property equals userNumber and returns the first one's login.
     * Returns null when none match or the lookup fails.
     */
    private static String getUserLoginByUserNumber(String userNumber)
    {
        log.trace("************************* getUserLoginByUserNumber execute() ********************");
        String login = null;
        try
        {
        	UserFinder userFinder = FinderFactory.getUserFinder();
        	List<User> userList = userFinder.findByProperty("number", userNumber, null,null);
        	if(userList!=null && userList.size()!=0)
        	{
        		login = userList.get(0).getUserName();
        	}
        }
        catch(Exception e)
        {
        	log.error(e.getMessage(),e);
        }

    	return login;
    }    
    
    /**
     * Returns the PZ rows matched to the invoice, keyed by display column names, and records the
     * outcome in statusParowania. Returns null when nothing was matched, several combinations fit
     * or an error occurred. Value is always checked here; a procFakConfig entry 5 set to "Wartość"
     * turns off the quantity check.
     */
    private static ArrayList<HashMap<String, String>> autoMergerPz(String spolka, String nrDostawcy, String iloscParam, String wartoscParam, String jMiaryParam, String processId, String activityId, double wartoscZNaglowka)
    {
        log.trace("************************* automaticMergerPz execute() ********************");
        
    	boolean wystepujeKilkaKombinacji = false;
    	ArrayList<HashMap<String, String>> pzList=null;
    	boolean sprawdzWartosc = true, sprawdzIlosc = true;
    	boolean pominParowanie = false;
    	
    	List<Record> records1 = VRecord.getRecordsWhere("procFakConfig", "configId", "5");
    	String configVal = "";
    	
    	// Pobieramy tryb automatycznego parowania (po ilosci i wartosci lub tylko po wartosci)
		if(records1.size()>0)
		{
			Record rec = records1.get(0); 
			if(rec!=null)
			{
				configVal = records1.get(0).getValue("configVal").toString();
				log.debug("Automatyczne parowanie config: ".concat(configVal));
				if(configVal.compareToIgnoreCase("Wartość")==0)
				{
					log.debug("Ustawienie sprawdz ilosc = false");
					sprawdzIlosc = false;
				}
			}
		}
		else
			log.debug("Brak ustawien dla Automatycznego parowania. Ustawienie automatyczne: SprawdzWartosc =true, sprawdzIlosc=true");
    	
        try
        {        
        	//	1. Pobranie ilosci i wartosci dla kazdego ADVICE_ID i INV_DOC_NO
        	HashMap<String, double[]> adviceId_wartoscIlosc = null;
        	HashMap<String, double[]> invDocNo_wartoscIlosc = null;
        	Connection connection = null;
        	try	
        	{
        		// Both aggregates are read over one connection, which is released in finally. A
        		// failure is only logged and leaves the maps null.
        		connection = IntegrationIFS.getConnection();
        		adviceId_wartoscIlosc = getAdviceId_iloscWartosc(connection, spolka, nrDostawcy);
				log.debug("Ilosc pz adviceId_wartoscIlosc = " + adviceId_wartoscIlosc.size());                
				invDocNo_wartoscIlosc = getInvDocNo_iloscWartosc(connection, spolka, nrDostawcy);
        		log.debug("Ilosc pz getInvDocNo_iloscWartosc = " + invDocNo_wartoscIlosc.size());
        	}	
        	catch(Exception e)
            {
            	log.error(e.getMessage(),e);
            }
        	finally
    		{
        		IntegrationIFS.disconnect(connection);
    		}
            //	2. Przygotowanie argumentow dla parowania
        	HashMap<String, double[]> jednostkaIloscWartosc = new HashMap<String, double[]>();
            
            //JEDNOSTKI PODANE W TABELI	> PARAMETRY DLA PORWNANIA		
        	String[] iloscTab = iloscParam.split(";",-1);
        	String[] wartoscTab = wartoscParam.split(";",-1);
        	String[] jMiaryTab = jMiaryParam.split(";",-1);
          	for(int i=0; i<jMiaryTab.length; i++)
        	{
          		if(sprawdzIlosc && ((iloscTab.length <= i) || (iloscTab[i].compareTo("")==0))
          				|| (sprawdzWartosc && ((wartoscTab.length <= i) || (wartoscTab[i].compareTo("")==0))))
          			continue;
        		
        		String jednostka = jMiaryTab[i];
            	double fIlosc=0, fWartosc=0;
            	try
        		{
            		if(sprawdzIlosc)
            			fIlosc = Double.valueOf(iloscTab[i]);
            		if(sprawdzWartosc)
        			fWartosc = Double.valueOf(wartoscTab[i]);
        		}
            	catch(NumberFormatException e)
            	{
            		log.error(e.getMessage());
            		continue;
            	}
            	
            	double[] ilosc_wartosc = {fIlosc, fWartosc};
            	double[] oldVal = jednostkaIloscWartosc.get(jednostka);
            	if(oldVal!=null)
            	{
            		if(sprawdzIlosc)
            			ilosc_wartosc[0] += oldVal[0];
            		if(sprawdzWartosc)
            			ilosc_wartosc[1] += oldVal[1];
            	}
            	jednostkaIloscWartosc.put(jednostka, ilosc_wartosc);
        	}
        	
        	// Matching runs only when the supplier has open PZ groups under at least one of the
        	// two groupings.
        	if((adviceId_wartoscIlosc!=null && adviceId_wartoscIlosc.size()>0) 
        			|| (invDocNo_wartoscIlosc!=null && invDocNo_wartoscIlosc.size()>0))
        	{
	        	// With no usable lines, procFakConfig entry 6 decides. "NIE" skips matching with a
	        	// status; any other value matches the whole header net as one pseudo-unit with
	        	// quantity checks off. Without entry 6 nothing is added, so paruj gets no units
	        	// and returns an empty list, and both attempts report no match.
	        	if(jednostkaIloscWartosc.isEmpty())
	        	{
	        		log.debug("Brak linii w tabeli Linie faktury..sprawdzam czy parować po wartosci netto");
	        		List<Record> records = VRecord.getRecordsWhere("procFakConfig", "configId", "6");
	            	String parowaniePoWartosci = "";
	            	
	            	// Sprawdzamy czy parowac po wartosci netto faktury
	        		if(records.size()>0)
	        		{
	        			Record rec = records.get(0); 
	        			if(rec!=null)
	        			{
	        				parowaniePoWartosci = rec.getValue("configVal").toString();
	        				log.debug("Parowanie po wartosci: ".concat(parowaniePoWartosci));
	        			}
	        			if(parowaniePoWartosci.compareToIgnoreCase("NIE")==0)
	        			{
	        				//	Modul Parowanie, wpis statusParowania
	        				log.debug("Nie parujemy po wartości. Parowanie zostanie pominięte.");
	        				pominParowanie = true;
	        				
	
	        				if((adviceId_wartoscIlosc != null && adviceId_wartoscIlosc.size() == 0) && (invDocNo_wartoscIlosc != null && invDocNo_wartoscIlosc.size() == 0))
	        					statusParowania = "Brak podanych linii faktur w readsoft, brak otwartych dokumentów PZ";
	        				else
	        					statusParowania = "Brak podanych linii faktur w readsoft, pomimo dostępnych otwartych dokumentów PZ";
	        			}
	        			else
	        			{
	        				log.debug("Parujemy po wartości. Pobieramy wartość faktury");
		        			double[] ilosc_wartosc = {0.0, wartoscZNaglowka};
		        			jednostkaIloscWartosc.put("Pelna wartosc netto faktury", ilosc_wartosc);
		        			//nie sprawdzamy ilosci, sprawdzamy wartosc 
		        			sprawdzIlosc = false;
	        			}
	        		}
	        		else
	        		{
	        			log.debug("Brak ustawien dla Automatycznego parowania (brak confiId=6). Nie parujemy po wartosci");
	        		}
	        	}
	        	
	        	if(!pominParowanie)
	        	{
	        		log.debug("1. Proba parowania z liniami ktore zostaly pogrupowane po 'ADVICE_ID'");
		        	// ADVICE_ID groups are tried first, and INV_DOC_NO groups only when this
		        	// yields no match. A null result from paruj means more than one combination
		        	// fits.
		        	ArrayList<String> podpieteAdviceId = paruj(jednostkaIloscWartosc, adviceId_wartoscIlosc, sprawdzWartosc, sprawdzIlosc);
		        	
		        	if(podpieteAdviceId==null)
		        		wystepujeKilkaKombinacji = true;
		        	if(!wystepujeKilkaKombinacji && podpieteAdviceId.size()>0)
		        	{
		        		log.debug("Udalo sie sparowac z liniami pogrupowanymi po 'ADVICE_ID'");
		        		// Each fetched row is copied into a row with display names, and the "Nowa"
		        		// columns start equal to the current quantity and price. The list is
		        		// returned even when savePzDataToDb reports failure; only the status text
		        		// differs.
		        		ArrayList<HashMap<String, String>> pzListBuf = getAdviceIdPos(podpieteAdviceId , spolka, nrDostawcy);
	
		        		if(pzListBuf!=null)
		        		{
		        			pzList = new ArrayList<HashMap<String,String>>();
		        			for(int k=0; k<pzListBuf.size(); k++)
		        			{
		        				HashMap<String, String> oneRec = new HashMap<String, String>();
		        				oneRec.put("Nr ZZ", pzListBuf.get(k).get("nrZamowieniaZakupu"));
		        				oneRec.put("Nr poz", pzListBuf.get(k).get("nrPoz"));
		        				oneRec.put("Nr wagonu/dok. przyjecia", pzListBuf.get(k).get("nrWag"));
		        				oneRec.put("Nazwa pozycji", pzListBuf.get(k).get("nazwaPoz"));
		        				oneRec.put("J. miary", pzListBuf.get(k).get("jednostkaM"));
		        				oneRec.put("Id awiza", pzListBuf.get(k).get("idAwiza"));
		        				oneRec.put("Ilość", pzListBuf.get(k).get("ilosc"));
		        				oneRec.put("Nowa ilość", pzListBuf.get(k).get("ilosc"));
		        				oneRec.put("Cena jedn.", pzListBuf.get(k).get("cenaJ"));
		        				oneRec.put("Nowa cena jedn.", pzListBuf.get(k).get("cenaJ"));
		        				pzList.add(oneRec);
		        			}
		        			
		        			boolean stat = DbFunction.savePzDataToDb(processId, nrDostawcy, false, pzList);
		        			if(stat)
		        			{
		        				log.debug("Poprawny zapis do bazy danych");
		        				statusParowania = "Udało się sparować z liniami pogrupowanymi po 'ADVICE_ID'";
		        			}
		        			else
		        			{
		        				log.debug("Niepoprawny zapis do bazy danych");
		        				statusParowania = "Niepoprawny zapis do bazy danych";
		        			}
		        		}
		        		else
		        		{
		        			log.warn("Nie pobrano pz po ADVICE_ID");
		        			podpieteAdviceId.clear();
		        		}
		        	}
		        	else if(!wystepujeKilkaKombinacji)
		        	{
		        		log.debug("NIE Udalo sie sparowac z liniami pogrupowanymi po 'ADVICE_ID'");
		
		        		// A timeout status already set by paruj is kept instead of being replaced
		        		// by the generic failure text.
		        		if(statusParowania.compareTo("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania")!=0)
		        			statusParowania = "NIE Udało się sparować z liniami pogrupowanymi po 'ADVICE_ID'";
		        		podpieteAdviceId.clear();
		        		log.debug("2. Proba parowania z liniami ktore zostaly pogrupowane po 'INV_DOC_NO'");
		        		ArrayList<String> podpieteInvDocNo = paruj(jednostkaIloscWartosc, invDocNo_wartoscIlosc, sprawdzWartosc, sprawdzIlosc);
		        		
		        		
		        		if(podpieteInvDocNo==null)
			        		wystepujeKilkaKombinacji = true;
		        		if(!wystepujeKilkaKombinacji && podpieteInvDocNo.size()>0)
			        	{
			        		log.debug("Udalo sie sparowac z liniami pogrupowanymi po 'INV_DOC_NO'");
			        		ArrayList<HashMap<String, String>> pzListBuf = getInvDocNoPos(podpieteInvDocNo , spolka, nrDostawcy);
		
			        		if(pzListBuf!=null)
			        		{
			        			pzList = new ArrayList<HashMap<String,String>>();
			        			for(int k=0; k<pzListBuf.size(); k++)
			        			{
			        				HashMap<String, String> oneRec = new HashMap<String, String>();
			        				oneRec.put("Nr ZZ", pzListBuf.get(k).get("nrZamowieniaZakupu"));
			        				oneRec.put("Nr poz", pzListBuf.get(k).get("nrPoz"));
			        				oneRec.put("Nr wagonu/dok. przyjecia", pzListBuf.get(k).get("nrWag"));
			        				oneRec.put("Nazwa pozycji", pzListBuf.get(k).get("nazwaPoz"));
			        				oneRec.put("J. miary", pzListBuf.get(k).get("jednostkaM"));
			        				oneRec.put("Id awiza", pzListBuf.get(k).get("idAwiza"));
			        				oneRec.put("Ilość", pzListBuf.get(k).get("ilosc"));
			        				oneRec.put("Nowa ilość", pzListBuf.get(k).get("ilosc"));
			        				oneRec.put("Cena jedn.", pzListBuf.get(k).get("cenaJ"));
			        				oneRec.put("Nowa cena jedn.", pzListBuf.get(k).get("cenaJ"));
			        				pzList.add(oneRec);
			        			}
			        			
			        			boolean stat = DbFunction.savePzDataToDb(processId, nrDostawcy, false, pzList);
			        			if(stat)
			        			{
			        				log.debug("Poprawny zapis do bazy danych");
			        				statusParowania = "Udało się sparować z liniami pogrupowanymi po 'INV_DOC_NO'";
			        			}
			        			else
			        			{
			        				log.debug("Niepoprawny zapis do bazy danych");
			        				statusParowania = "Niepoprawny zapis do bazy danych";
			        			}
			        		}
			        		else
			        		{
			        			log.warn("Nie pobrano pz po INV_DOC_NO");
			        			podpieteAdviceId.clear();
			        		}
			        	}
			        	else
			        	{
			        		log.debug("NIE Udalo sie sparowac z liniami pogrupowanymi po 'INV_DOC_NO'");
			        		if(statusParowania.compareTo("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania")!=0)
			        			statusParowania = "NIE Udało się sparować z liniami pogrupowanymi po 'INV_DOC_NO'";
			        		if(podpieteInvDocNo!=null)
			        			podpieteInvDocNo.clear();
			        	}
		        	}
		        	// Ambiguity from either grouping is reported as a comment and a status, and
		        	// pzList stays null.
		        	if(wystepujeKilkaKombinacji)
		        	{
		        		DBManagement dbm = new DBManagement();
		        		Date dDate = new Date();
		        		Long lTime = dDate.getTime();
		        		String msg = "System pominął automatyczne parowanie. Odnalazł kilka kombinacji parowania";
		        		CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", msg, lTime);
		        		dbm.addComments(ctComment);
		        		statusParowania = "System pominął automatyczne parowanie. System odnalazł kilka kombinacji parowania";
		        	}
	        	}
        	}
        	else
	        {
        		log.debug("Pomijamy automatyczne parowanie");
		        // Przy braku otwartych PZ dla wybranego dostawcy i spolki nie parujemy, zapisujemy tylko status parowania
	        	statusParowania = "Brak otwartych dokumentów PZ";
	        	
	        	if(jednostkaIloscWartosc.isEmpty())
		         statusParowania = "Brak podanych linii faktur w readsoft, brak otwartych dokumentów PZ";
	        }        	
        }
        catch (Exception e)
        {
            log.error(e.getMessage(),e);
        }
        	
    	return pzList;        
	}
    
    public void getAllOrganizationalUnitIdTEST(String a)
    {
    	ArrayList<String> allUsers = new ArrayList<String>();
    	UserFinder userFinder = FinderFactory.getUserFinder();
    	
		List<User> userList = userFinder.findByOU("36");
		for( int x=0; x<userList.size();x++ ){
			allUsers.add(userList.get(x).getUserName());
		}
		
		List<Map<String,String>> s = new ArrayList<Map<String,String>>();
		String[] ab = {"4H544", "40110", "4H111"};
		for(int i=0; i<ab.length; i++)
		{
			Map<String,String> b = new HashMap<String, String>();
			b.put("nrZamowieniaZakupu" , ab[i]);
			s.add(b);
		}
    }
    
    /**
     * Returns, for each login, the symbols of the organisational units of its positions. Positions
     * without a unit are skipped, and a repeated login keeps one entry.
     */
    private static HashMap<String, ArrayList<String>> getAllOrganizationalUnitId(ArrayList<String> usersId)
    {
    	HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();
    	
    	for(int i=0; i<usersId.size(); i++)
    	{

    		String sPracownik = usersId.get(i);
    		PositionFinder positionFinder = FinderFactory.getPositionFinder();
    		List<Position> positions = positionFinder.findByUserName(sPracownik, new String[]{"organizationalUnit"});
    		ArrayList<String> orgUnit = new ArrayList<String>();    		
    		for(Position position: positions)
    		{
    			OrganizationalUnit ou=position.getOrganizationalUnit();
    			if(ou!=null)
    			{
    				String ouSymbol = ou.getSymbol();
    				orgUnit.add(ouSymbol);
    			}
    		}
    		
    		results.put(sPracownik, orgUnit);
    	}
    	return results;
    }
    
    /**
     * For a correction with a reference number, company and supplier, this finds the booked
     * original invoice process and rebuilds the line table from its NPZ correction lines. It
     * writes kierunek and assignment into conntextMap directly. It returns without changes when
     * any input is empty, no original is found or no kor lines exist.
     */
    private static void obslugaFakturyKorekta(Map conntextMap, String sProcessId) throws Exception
    {
    	try
    	{
	    	String nrRef = (String) conntextMap.get("nrreffak");
			String spolkaStr = conntextMap.get("spolka").toString();
			String dostawca = conntextMap.get("dostawca").toString();	
			
			if(nrRef.compareTo("")==0
					|| spolkaStr.compareTo("")==0
					|| dostawca.compareTo("")==0)
				return;
			
			log.debug("Obsluga faktury korekty. Zmiana MANTIS:596");
	    	
	    	// Selects all variables of every process that holds, in a varchar variable, the id of
	    	// an index row with this company and supplier, the reference as nrfak, and
	    	// fakturaZaksiegowana 'Tak'.
	    	String query = "select variabledefinitionid, variablevaluevchar from processdata where process in(select process from processdata where variablevaluevchar in(select processid from pm_idx_zlom_fak where spolka = '@spolka@' and fakturaZaksiegowana ='@fakturaZaksiegowana@' and dostawca = '@dostawca@' and nrfak = '@nrfak@'))";    	
	    	query = query.replace("@spolka@", escapeLiteral(spolkaStr));
	    	query = query.replaceAll("@fakturaZaksiegowana@","Tak");
	    	query = query.replace("@dostawca@", escapeLiteral(dostawca));
	    	query = query.replace("@nrfak@", escapeLiteral(nrRef));
	    	
	    	ArrayList<HashMap<String, Object>> result = P00031Util.executeQuery(query);
	    	if(result!=null && result.size()!=0)
	    	{
	    		
	    		// Flattens the rows into a map from variable id to value. When several original
	    		// processes match, a later row replaces an earlier one for the same variable.
	    		HashMap<String, Object> processData = new HashMap<String, Object>();
	    		Iterator<HashMap<String, Object>> iterator = result.iterator();
	    		while(iterator.hasNext())
	    		{
	    			HashMap<String, Object> hashMap = iterator.next();
	    			String key = (String)hashMap.get("variabledefinitionid");
	    			String value = (String)hashMap.get("variablevaluevchar");
	    			processData.put(key, value);	
	    		}
	    		
	    		log.debug("Weryfikacja tabeli linie faktury - pobranie rekordów NPZ'towych");
	        	//<Weryfikacja tabeli linie faktury>
	        	Map<String, String> conditions = new HashMap<String, String>();
	    		conditions.put("t3typlinii", "NPZ");
	    		// The twenty line-table columns read from the original and later copied into the
	    		// correction.
	    		String[] colIDs = new String[]{
	    				"t3idliniivat", 
	    				"t3jednomiary", 
	    				"t3ilosc", 
	    				"t3cenajednnetto", 
	    				"t3wartoscnetto", 
	    				"t3typlinii", 
	    				"t3pseudo", 
	    				"t3akonto", 
	    				"t3bmpk", 
	    				"t3ccode", 
	    				"t3dasort", 
	    				"t3eobiekt", 
	    				"t3fcode", 
	    				"t3gcode", 
	    				"t3hcode", 
	    				"t3iproj", 
	    				"t3jhandl", 
	    				"t3zlecrobocze", 
	    				"t3idklienta", 
	    				"t3uwagi"};
	    		
				// The original's columns are filtered to lines whose type is NPZ, and the result
				// is read back as the same semicolon-joined columns.
				Map<String, Object> filteredActivityMap = DynamicTableFunctions.findRecordsAllConditions(processData, colIDs, conditions);
				//Przefiltrowanie danych z tabeli faktury pierwotnej
				log.debug("Wylimnowanie z lin npz'towych pozycyji nie będących korekta ( pseudokod!=kor*)");
				String t3pseudo = filteredActivityMap.get("t3pseudo").toString();
				String[] pseudokodyTab = t3pseudo.split(";");
				String psueudokodCondition = "";
				List<String> zmiennaPomocnicza = new ArrayList<String>();
				// Collects the pseudo codes that start with "kor", in any case, and joins them
				// with ";" as the second filter condition. Lines without such a code are dropped
				// from the correction.
				for(int i=0; i<pseudokodyTab.length; i++)
				{
					String pseudokor = pseudokodyTab[i].toLowerCase();
					if(pseudokor.indexOf("kor")==0)
					{
						//Budowanie warunku t3pseudo z pseudokodow kor*
						if(psueudokodCondition.compareTo("") == 0 )
						{
							psueudokodCondition = pseudokodyTab[i];							
						}
						else if(zmiennaPomocnicza.indexOf(pseudokodyTab[i])==-1)
						{
							zmiennaPomocnicza.add(pseudokodyTab[i]);
							psueudokodCondition += ";" + pseudokodyTab[i];
						}
					}
				}
				
				// Without kor codes nothing is changed, so execute still routes the correction
				// through getProcessDirection.
				if(psueudokodCondition.compareTo("")==0)
				{
					log.debug("Brak pseudokodów kor* w tabeli \"linie faktury\" faktury pierwotnej");
					return;
				}
				log.debug("Ponowne przesukanie danych dla warunku psueudokodCondition= " + psueudokodCondition);
				conditions = new HashMap<String, String>();
	    		conditions.put("t3pseudo", psueudokodCondition);
	    		filteredActivityMap = DynamicTableFunctions.findRecordsAllConditions(filteredActivityMap, colIDs, conditions);
	    		log.debug("Sprawdzenie czy sumaryczna wartosc linii NPZ KOR*(z przeciwnym znakiem) jest rowna kwocie z naglowka");
	    		
	    		log.debug("Kwoty z tabeli po średnikach: " + (String)filteredActivityMap.get("t3wartoscnetto"));
	    		log.debug("Ceny jednostkowe z tabeli po średnikach: " + (String)filteredActivityMap.get("t3cenajednnetto"));
	    		
				String[] cenaJdTab = null;
				String[] kwotaNettoTab = null;
				
				// A missing column key stops the analysis. A null price column only leaves all
				// prices at 0.0, whereas a null value column stops it.
				if(!filteredActivityMap.containsKey("t3cenajednnetto"))
				{
					log.warn("W zmiennej mapie filteredActivityMap brakuje zmiennej t3cenajednnetto. Pomijamy dalsza analize faktury korekty");
					return;
				}
				Object cenaJdTabBuf = filteredActivityMap.get("t3cenajednnetto");
				if(cenaJdTabBuf==null)
	    		{
	    			log.debug("W rekordach nie podano ceny jednostkowej");
	    		}
				else
				{
					cenaJdTab = cenaJdTabBuf.toString().split(";");
				}
				
				if(!filteredActivityMap.containsKey("t3wartoscnetto"))
				{
					log.warn("W zmiennej mapie filteredActivityMap brakuje zmiennej t3wartoscnetto. Pomijamy dalsza analize faktury korekty");
					return;
				}
				
				Object kwotaNettoBuf = filteredActivityMap.get("t3wartoscnetto");
				if(kwotaNettoBuf==null)
	    		{
	    			log.debug("W rekordach nie podano wartości netto. Pomijamy dalszą analize faktury korekty");
	    			return;
	    		}
	    		else
	    		{
	    			kwotaNettoTab = kwotaNettoBuf.toString().split(";");
	    		}			

				double sumKwotaNettoKorekty = 0.0;
				
				String t3cenajednnetto = "";
				String t3wartoscnetto = "";
				for(int i=0; i<kwotaNettoTab.length; i++)
	    		{
					double kwotaNetto = 0.0;
					
	    			if(kwotaNettoTab[i].compareTo("")!=0)
	    			{
	    				// Original correction lines are negated and summed. For example, -50.00
	    				// and -30.00 give 50.0 + 30.0 = 80.0. A header net of 80.0 then copies
	    				// those lines and routes to 7; any other total routes to 5. The comparison
	    				// is made on both totals rounded to 2 places.
	    				kwotaNetto = -1.0*Double.valueOf(kwotaNettoTab[i]);	    				
	    			}
	    			sumKwotaNettoKorekty += kwotaNetto;
	    			
	    			double cenaJd = 0.0;
	    			
	    			if(cenaJdTab!=null && cenaJdTab.length>i)
	    			{
	    				if(cenaJdTab[i].compareTo("")!=0)
	    					cenaJd = -1.0 * Double.valueOf(cenaJdTab[i]);
	    			}
	    			
	    			// Entries are rebuilt from the negated doubles, so their text form changes:
	    			// "-12.50" becomes "12.5".
	    			if(i<kwotaNettoTab.length-1)
	    			{
	    				t3wartoscnetto += kwotaNetto + ";";
	    				t3cenajednnetto += cenaJd + ";";
	    			}
	    			else
	    			{
	    				t3wartoscnetto += kwotaNetto;
	    				t3cenajednnetto += cenaJd;
	    			}    			
	    		}				
				
				log.debug("NEW t3cenajednnetto: " + t3cenajednnetto);
				log.debug("NEW t3wartoscnetto: " + t3wartoscnetto);
				
				filteredActivityMap.put("t3cenajednnetto",t3cenajednnetto);
				filteredActivityMap.put("t3wartoscnetto",t3wartoscnetto);
				
				double kwnetto = Double.valueOf(conntextMap.get("kwnetto").toString());
				log.debug("Suma wartosci netto korekty z tabeli faktury pierwotnej z przeciwnym znakiem: " + sumKwotaNettoKorekty);
				log.debug("Kwota netto z naglowka faktury: " + kwnetto);
				
				int kierunekProcesu = 0;
				// On equality, the filtered columns replace the context's whole line table through
				// putAll.
				if(P00031Util.Round(kwnetto,2)==P00031Util.Round(sumKwotaNettoKorekty,2))
				{
					log.debug("Kwotna netto z naglowka jest rowna sumie kwot KOR z tabeli linie faktury. Kopiuje linie NPZ KOR do tabeli linie fak");
					
					conntextMap.putAll(filteredActivityMap);
					kierunekProcesu = 7;
				}
				else
				{
					log.debug("Wartosci nie sa rowne. Nie kopiujemy tabeli linie FAKTURY");
					kierunekProcesu = 5;
				}
				
				String ksiegowy = P0031GetWindykator.PobierzOsobyPoRoli("ksiegowoscCentralna", spolkaStr, sProcessId);
				// The company employee is taken from the original process's weryfikujacy3. A
				// missing variable throws, and an empty one falls back to all pracownikSpolki
				// holders of the company.
				String pracownikSpolki = processData.get("weryfikujacy3").toString();
				if(pracownikSpolki.compareTo("")==0)
				{
					log.debug("Nie pobrano weryfikujacego z faktury oryginalnej. Pobieramy wszystkich o roli pracownikSpolki");
					pracownikSpolki = P0031GetWindykator.PobierzOsobyPoRoli("pracownikSpolki", spolkaStr, sProcessId);
				}				
				String kancelariaSpolki = P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolkaStr, sProcessId);
				// This local stays empty, so each branch below always writes assignment to the
				// context.
				String assignment="";
				
				if(kierunekProcesu==7)
				{
					if(assignment.compareTo("")==0)
						conntextMap.put("assignment",ksiegowy);
					conntextMap.put("ksiegowy",ksiegowy);
					conntextMap.put("weryfikujacy3",pracownikSpolki);
					conntextMap.put("weryfikujacy2",kancelariaSpolki);
					
					conntextMap.put("kierunek", "7");
					
					log.debug("Pobranie ksiegowych: " + ksiegowy);
					log.debug("Pobranie pracownikow spolki: " + pracownikSpolki);
					log.debug("Pobranie pracownikow kancelarii spolki: " + kancelariaSpolki);		
					log.debug("Proces zostanie przeslany do zadania: 7. Weryfikacja i księgowanie faktury w IFS");
				}
				
				if(kierunekProcesu==5)
				{
					if(assignment.compareTo("")==0)
						conntextMap.put("assignment",pracownikSpolki);					
					
					conntextMap.put("weryfikujacy3",pracownikSpolki);
					conntextMap.put("weryfikujacy2",kancelariaSpolki);
					
					conntextMap.put("kierunek", "5");
					
					log.debug("Pobranie pracownikow kancelarii spolki: " + kancelariaSpolki);
					log.debug("Proces zostanie przeslany do zadania: 5. Weryfikacja w spółce (bez ZZ), do: " + assignment);
				}
	    	}
	    	else
	    	{
	    		log.debug("Nie znaleziono faktury pierwotnej. Pomijamy analizę refaktury");
	    	}
    	}
    	catch(Exception e)
    	{
    		log.error(e.getMessage(),e);
    		throw e;    		
    	}
	}
    
    /**
     * Aggregates the supplier's open PZ rows by ADVICE_ID. Quantities are summed, and each row's
     * value is quantity × unit price rounded to 2 places before summing. Running totals are
     * rounded to 4 places. Example: rows (2, 10.5) and (3, 10.5) under one id give [5.0, 52.5].
     * Rows whose numbers do not parse are skipped.
     */
    private static HashMap<String, double[]> getAdviceId_iloscWartosc(Connection connection, String spolka, String nrDostawcy) throws SQLException, Exception
    {
    	HashMap<String, double[]> result = new HashMap<String, double[]>();
    	
    	String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, dane do parowania - 1");
    	query = query.replace("@nr_dostawcy@", nrDostawcy.replace("'", "''"));
        query = query.replace("@spolka@", spolka.replace("'", "''")); 
        
        // Uses the caller's connection, so closing it is left to the caller.
        List<Map<String,String>> queryResult = IntegrationIFS.executeQuery(connection, query);
        
        for(int i=0; i<queryResult.size(); i++)
        {
        	String adviceId = queryResult.get(i).get("ADVICE_ID");
        	String ilosc = queryResult.get(i).get("ILOSC");
        	String cenaJ = queryResult.get(i).get("CENAJ");
        	double dIlosc=0, dWartosc=0;
        	
        	try
        	{
        		dIlosc = Double.valueOf(ilosc);
        		double cenaj = Double.valueOf(cenaJ);
        		dWartosc = Double.valueOf(dIlosc*cenaj);
        		dWartosc = P00031Util.Round(dWartosc, 2);
        	}
        	catch(NumberFormatException e)
        	{
        		log.error(e.getMessage(),e);
        		continue;
        	}
        	
        	double[] ilosc_wartosc = {dIlosc, dWartosc};
        	double[] oldVal = result.get(adviceId);
        	if(oldVal!=null)
        	{
        		ilosc_wartosc[0] += oldVal[0];
        		ilosc_wartosc[1] += oldVal[1];
        	}
        	ilosc_wartosc[0] = P00031Util.Round(ilosc_wartosc[0], 4);
        	ilosc_wartosc[1] = P00031Util.Round(ilosc_wartosc[1], 4);
        	result.put(adviceId, ilosc_wartosc);
        }
    	
    	return result;
    }
    /**
     * Builds a quoted IN list such as 'a', 'b', doubling quotes inside each id, then returns
     * copies of the rows of the stored query. Callers pass a non-empty list; with an empty one the
     * argument would be a lone quote.
     */
    private static ArrayList<HashMap<String, String>> getAdviceIdPos(ArrayList<String> adviceIdList, String spolka, String nrDostawcy) throws Exception
    {
    	String adviceIdInArg = "'", query = "";
    	ArrayList<HashMap<String, String>> returnResult = null;
    	
    	log.debug("Zbudowanie argumentu dla wyrazenia SQL in(args)");
    	
    	for(int i=0; i<adviceIdList.size(); i++)
    	{
    		adviceIdInArg += adviceIdList.get(i).replace("'", "''");
    		
    		if(i == adviceIdList.size() - 1)
    			adviceIdInArg = adviceIdInArg.concat("'");
    		else
    			adviceIdInArg = adviceIdInArg.concat("', '");
    	}
    	
    	log.debug("SQL in(args). args = "+adviceIdInArg);
    	query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, pobierz pz po adviceId");
    	query = query.replace("@nr_dostawcy@", nrDostawcy.replace("'", "''"));
        query = query.replace("@spolka@", spolka.replace("'", "''"));
        query = query.replace("@inargs@", adviceIdInArg);
    	
    	List<Map<String, String>> queryResult = IntegrationIFS.executeQuery(query);
		
		returnResult = new ArrayList<HashMap<String,String>>();
		
		for(Map<String, String> map : queryResult)
		{
			HashMap<String, String> oneHashMap = new HashMap<String, String>();
			oneHashMap.putAll(map);
			returnResult.add(oneHashMap);
		}

		
		return returnResult;
    }

    /**
     * Same aggregation as getAdviceId_iloscWartosc, keyed by INV_DOC_NO and using its own stored
     * query, with the same rounding and skipping of unparsable rows.
     */
    private static HashMap<String, double[]> getInvDocNo_iloscWartosc(Connection connection, String spolka, String nrDostawcy) throws SQLException, Exception
    {
    	HashMap<String, double[]> result = new HashMap<String, double[]>();
    	
    	String query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, dane do parowania - 2");
    	query = query.replace("@nr_dostawcy@", nrDostawcy.replace("'", "''"));
        query = query.replace("@spolka@", spolka.replace("'", "''")); 
        
        List<Map<String,String>> queryResult = IntegrationIFS.executeQuery(connection, query);
        
        for(int i=0; i<queryResult.size(); i++)
        {
        	String invDocNo = queryResult.get(i).get("INV_DOC_NO");
        	String ilosc = queryResult.get(i).get("ILOSC");
        	String cenaJ = queryResult.get(i).get("CENAJ");
        	double dIlosc=0, dWartosc=0;
        	
        	try
        	{
        		dIlosc = Double.valueOf(ilosc);
        		double cenaj = Double.valueOf(cenaJ);
        		dWartosc = Double.valueOf(dIlosc*cenaj);
        		dWartosc = P00031Util.Round(dWartosc, 2);
        	}
        	catch(NumberFormatException e)
        	{
        		log.error(e.getMessage(),e);
        		continue;
        	}
        	
        	double[] ilosc_wartosc = {dIlosc, dWartosc};
        	double[] oldVal = result.get(invDocNo);
        	if(oldVal!=null)
        	{
        		ilosc_wartosc[0] += oldVal[0];
        		ilosc_wartosc[1] += oldVal[1];
        	}
        	ilosc_wartosc[0] = P00031Util.Round(ilosc_wartosc[0], 4);
        	ilosc_wartosc[1] = P00031Util.Round(ilosc_wartosc[1], 4);
        	result.put(invDocNo, ilosc_wartosc);
        }
    	
    	return result;
    }
    
    /**
     * Same IN-list building and row copying as getAdviceIdPos, for INV_DOC_NO groups.
     */
    private static ArrayList<HashMap<String, String>> getInvDocNoPos(ArrayList<String> invDocNo, String spolka, String nrDostawcy) throws Exception
    {
    	String invDocNoArg = "'", query = "";
    	ArrayList<HashMap<String, String>> returnResult = null;
    	
    	log.debug("Zbudowanie argumentu dla wyrazenia SQL in(args)");
    	
    	for(int i=0; i<invDocNo.size(); i++)
    	{
    		invDocNoArg += invDocNo.get(i).replace("'", "''");
    		
    		if(i == invDocNo.size() - 1)
    			invDocNoArg = invDocNoArg.concat("'");
    		else
    			invDocNoArg = invDocNoArg.concat("', '");
    	}
    	
    	log.debug("SQL in(args). args = "+invDocNoArg);
    	query = P00031Util.getQueryFromDB("zlom_fak", "Zad aut 1, automatyczne parowanie, pobierz pz po invDocNo");
    	query = query.replace("@nr_dostawcy@", nrDostawcy.replace("'", "''"));
        query = query.replace("@spolka@", spolka.replace("'", "''"));
        query = query.replace("@inargs@", invDocNoArg);
    	
    	List<Map<String, String>> queryResult = IntegrationIFS.executeQuery(query);
		
		returnResult = new ArrayList<HashMap<String,String>>();
		
		for(Map<String, String> map : queryResult)
		{
			HashMap<String, String> oneHashMap = new HashMap<String, String>();
			oneHashMap.putAll(map);
			returnResult.add(oneHashMap);
		}

		
		return returnResult;
    }

	/**
	 * Matches each searched unit to PZ groups: either one group equal to the target, or a
	 * combination of two or more smaller groups whose sum equals it. Value, quantity or both are
	 * compared according to the flags. Returns the matched keys for all units, an empty list when
	 * a unit finds none, and null when a unit has more than one fit. Groups are not removed after
	 * use, so one group may serve two units.
	 */
	private static ArrayList<String> paruj(HashMap<String, double[]> jednostkaSzukana_IloscWartosc, HashMap<String, double[]> argumentyParowania_iloscWartosc, boolean sprawdzWartosc, boolean sprawdzIlosc) throws Exception
	{
		ArrayList<String> podpieteArg = new ArrayList<String>();
		boolean wystepujeKilkaKombinacji = false;
		
		try
		{
			Object[] keys = jednostkaSzukana_IloscWartosc.keySet().toArray();
			
			for(int i=0; i<keys.length; i++)
			{
				String jednostka = keys[i].toString();
	        	log.debug("Proba parowania dla : ".concat(jednostka));
	        	
	        	boolean parowaniePoprawne = false;			// zmienna mowaca czy pierwsza podkombinacja podpieta sie poprawnie
				boolean przekroczonoMaksymalnyCzasParowania = false;
				
				double[] iloscWartosc = jednostkaSzukana_IloscWartosc.get(keys[i]);
				double iloscSzukana = iloscWartosc[0];
				double wartoscSzukana = iloscWartosc[1];
				wartoscSzukana = P00031Util.Round(wartoscSzukana, 2);
				log.debug("Ilosc szukana: " + iloscSzukana + " Wartosc szukana: " + wartoscSzukana);
				
				//filtr pz
				HashMap<String, double[]> filtrPzIloscWartosc = new HashMap<String, double[]>();
				Object[] argKeys = argumentyParowania_iloscWartosc.keySet().toArray();
				/**
				 * 	Filtr pz jedno pz -> (1z1)
				 */
				log.debug("Sprawdzam kombinacje pz 1 z n");
				
				// Groups with value 0 are ignored, and groups below the target in every checked
				// dimension become candidates for combinations. A group equal to the target is a
				// direct match, and a second equal group means ambiguity. Other groups are
				// dropped.
				for(int j=0; j<argKeys.length; j++)
				{					
					String argKey = argKeys[j].toString();
					double[] iloscWartoscArg = argumentyParowania_iloscWartosc.get(argKey);
					double iloscArg = iloscWartoscArg[0];
					double wartoscArg = iloscWartoscArg[1];
					if(wartoscArg==0){
						log.debug("Wartosc pz: " + wartoscArg + " Ilosc pz: " + iloscArg + " - Pomijamy");
					}
					else if( ( sprawdzWartosc && !sprawdzIlosc && wartoscArg<wartoscSzukana)
							|| (!sprawdzWartosc && sprawdzIlosc && iloscArg<iloscSzukana) 
							|| (sprawdzWartosc && sprawdzIlosc && iloscArg<iloscSzukana && wartoscArg<wartoscSzukana))
					{
						filtrPzIloscWartosc.put(argKey.toString(), iloscWartoscArg);
						log.debug("Wartosc pz: " + wartoscArg + " Ilosc pz: " + iloscArg);
					}
					else if( (sprawdzWartosc && !sprawdzIlosc && wartoscArg==wartoscSzukana)
								|| (!sprawdzWartosc && sprawdzIlosc && iloscArg==iloscSzukana)
								|| (sprawdzWartosc && sprawdzIlosc && iloscArg==iloscSzukana && wartoscArg==wartoscSzukana) )
					{
						if(parowaniePoprawne)
						{
							log.debug("System znalazl kolejna pasujaca kombinacje. Pomijamy parowanie");
							wystepujeKilkaKombinacji = true;
							podpieteArg.clear();
							break;
						}
						else
						{
							parowaniePoprawne = true;
							log.debug("ZNALEZIONO PASUJACA LINIE PZ DLA = ".concat(jednostka) + ". Wartosc pz: " + wartoscArg + " Ilosc pz: " + iloscArg);
							podpieteArg.add(argKey);
						}						
					}
					else
						log.debug("Wartosc pz: " + wartoscArg + " Ilosc pz: " + iloscArg + " - Pomijamy");
				}
				
				if(wystepujeKilkaKombinacji)
					return null;
				
				log.debug("Ograniczono liczbe pz do : ".concat(String.valueOf(filtrPzIloscWartosc.size())));
				/**
	        	 * 	ROZPOCZECIE POSZUKIWANIA KOMBINACJI
	        	 */
				log.debug("Sprawdzam kombinacje pz 1 z n");

				Date startDate = new Date();
				log.debug("Pobranie ilosci minut po ktorych zostanie przerwane parowanie");
				
				// The time limit in minutes comes from procFakConfig entry 7, default 5, and a
				// non-numeric value keeps the default. It is reread for every unit, and the clock
				// restarts for each unit.
				int iloscMinut = 5;
				List<Record> records1 = VRecord.getRecordsWhere("procFakConfig", "configId", "7");
				String configVal = "";
				
				// Pobieramy ilosc minut po ktorych zostanie przerwane parowanie
				if(records1.size()>0)
				{
					Record rec = records1.get(0); 
					if(rec!=null)
					{
						configVal = records1.get(0).getValue("configVal").toString();
						try
		                {
		                	iloscMinut = Integer.valueOf(configVal);
		                }
		                catch(Exception e)
		                {
		                	log.error(e.getMessage());
		                }
					}
				}
				else
					log.debug("Brak ustawien dla Maksymalny czas parowania w minutach. Przyjęto 5min");
				log.debug("Maksymalna ilosc minut parowania: " + iloscMinut);
				
				Object[] pzKeys = filtrPzIloscWartosc.keySet().toArray();
				
				// Tries all candidate subsets of size 2 up to n, with CombinationGenerator(n, j)
				// yielding index arrays into pzKeys. The number of subsets grows exponentially, so
				// the time limit, checked every 1000 combinations, bounds the search. A
				// combination match after a direct match also counts as ambiguity. Example: target
				// 100 with groups A = 100, B = 60 and C = 40 finds A directly, then B + C, so null
				// is returned.
				for(int j=2; j<=pzKeys.length; j++)
				{			
					log.debug("Sprawdzam kombinacje pz ".concat(String.valueOf(j)).concat(" z ").concat(String.valueOf(pzKeys.length)));
					CombinationGenerator cg = new CombinationGenerator(pzKeys.length, j);
					
					//wykonywanie kombinacji
					int iloscKombinacji = 0;
					for(int[] combination : cg)
					{
						iloscKombinacji++;
						
						if((iloscKombinacji%1000==0) && ((new Date()).getTime()-startDate.getTime()>iloscMinut*60*1000))
						{
							log.debug("Przerwano probe parowania. Przekroczon czas ".concat(String.valueOf(iloscMinut)).concat(" minut"));
							przekroczonoMaksymalnyCzasParowania = true;
							break;
						}
						else
						{
							double sumIlosc = 0, sumWartosc = 0;
							
							for(int k : combination)
							{
								double[] iloscWartoscArg = filtrPzIloscWartosc.get(pzKeys[k]);
								sumIlosc += iloscWartoscArg[0];
								if(sprawdzWartosc)
									sumWartosc+=iloscWartoscArg[1];
							}
							// Sums are rounded to 2 places before the exact comparison. With the
							// value check off, sumWartosc stays 0.
							sumWartosc = P00031Util.Round(sumWartosc,2);
							sumIlosc = P00031Util.Round(sumIlosc,2);
							
							if( (sprawdzWartosc && !sprawdzIlosc && sumWartosc==wartoscSzukana)
									|| (sprawdzWartosc && sprawdzIlosc && sumIlosc==iloscSzukana && sumWartosc==wartoscSzukana)
									|| (!sprawdzWartosc && sprawdzIlosc && sumIlosc==iloscSzukana))
							{
								log.debug("ZNALEZIONO PASUJACA KOMBINACJE LINII PZ DLA JEDNOSTKI = ".concat(keys[i].toString()));
								log.debug("Pz których suma daje szykana wartosc:");
								
								for(int k : combination)
								{
									double[] iloscWartoscArg = filtrPzIloscWartosc.get(pzKeys[k]);
									log.debug("Ilosc: " + iloscWartoscArg[0] + ", Wartosc: " + iloscWartoscArg[1]);
									podpieteArg.add(pzKeys[k].toString());
								}
								
								if(!parowaniePoprawne)
								{
									parowaniePoprawne = true;
								}
								else
								{
									log.debug("System znalazl kolejna pasujaca kombinacje. Pomijamy parowanie");
									wystepujeKilkaKombinacji = true;
									podpieteArg.clear();
									break;
								}
							}							
						}
					}
					log.debug("Sprawdzono ".concat(String.valueOf(iloscKombinacji)).concat(" kombinacji"));
					if(wystepujeKilkaKombinacji)
					{
						log.debug("Wystepuje kilka kombinacji. Przerywamy sprawdzanie");
						return null;
					}					
					
					if(przekroczonoMaksymalnyCzasParowania)
						break;
				}
	        	
				// A single unit without any match ends the whole search with an empty list.
				if(!parowaniePoprawne)
				{
					log.debug("Nie udało się sparować dla jednostki: " + jednostka + " Przerywamy parowanie");
					podpieteArg.clear();
					return podpieteArg;
				}
				
				// A match found before the time limit ran out is kept only if procFakConfig entry
				// 8 is "TAK", in any case. A missing entry counts as "NIE", which sets the timeout
				// status and clears the matches collected so far.
				if(przekroczonoMaksymalnyCzasParowania && parowaniePoprawne)
				{
					log.debug("Pobranie parametru 'Paruj pomimo przekroczenia czasu TAK/NIE'");
					List<Record> records2 = VRecord.getRecordsWhere("procFakConfig", "configId", "8");
					String parujPomimoPrzekorczeniaCzasu = "";
					// Pobieramy parametr 'Paruj pomimo przekroczenia czasu'
					if(records2.size()>0)
					{
						Record rec = records2.get(0);
						if(rec!=null)
						{
							parujPomimoPrzekorczeniaCzasu = records2.get(0).getValue("configVal").toString();
						}
					}
					else
					{
						log.debug("Brak ustawien. Przyjmujemy: Nie paruj pomimo przekroczenia czasu");
						parujPomimoPrzekorczeniaCzasu = "NIE";
					}
					
					if(parujPomimoPrzekorczeniaCzasu.compareToIgnoreCase("TAK")==0)
					{
						log.debug("Parujemy pomimo przekroczenia maksymalnego czasu parowania");
					}
					else
					{
						log.debug("NIE parujemy. Przekroczono maksymalny czas parowania");
						statusParowania = "System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania";
						podpieteArg.clear();
					}
				}
			}
			
			return podpieteArg;
		} 
		catch (Exception e)
		{
			throw e;
		}
	}
	
	/**
	 * Returns true when a non-archived process other than processId already has this invoice
	 * number, company, supplier and an invoice date in the same year. The year is the first part
	 * of invoiceDate split on "-"; the date must have three parts and a four-character first part.
	 * Otherwise no query runs and false is returned.
	 */
	public static boolean validateInvoiceNumber (String invoiceProcessTableName, String processId, String invoiceNumber, String supplierId, String invoiceDate, String company) throws Exception
    {
    	boolean statement =  false;
    	
    	log.debug("Wykonuję funkcje validateInvoiceNumber");
    	log.debug("W parametrach funkcji przekazane zostały zmienne invoiceProcessTableName: "+invoiceProcessTableName+ "processId : "+processId+"invoiceNumber :"+invoiceNumber+"supplierId :"+supplierId+"invoiceDate"+invoiceDate);

    	String invoiceYear = null;
    	if (invoiceDate != null)
    	{
    		String [] invoiceDateArr = invoiceDate.split("-");
    		if (invoiceDateArr.length == 3)
    		{
    			if(invoiceDateArr[0] != null &&invoiceDateArr[0].length() == 4 )
    			{
    				invoiceYear = invoiceDateArr[0];
    			}
    		}
    	}
    	
    	if (invoiceYear != null)
    	{
    		
    		// The invoice number gets backslashes doubled and then quotes doubled, the same
    		// escaping escapeLiteral gives the other values.
    		if(invoiceNumber.contains("\\"))
        	{
        		log.debug("Wykryto backslash w numerze faktury. Zastępuje go podwójnym backslashem w celu uniknięcia błędu w trakcie wykonywania zapytania do bazy");
        		invoiceNumber = invoiceNumber.replace("\\", "\\\\");
        		log.debug(invoiceNumber);
        	}
    		invoiceNumber = invoiceNumber.replace("'", "''");
    		company = escapeLiteral(company);
    		supplierId = escapeLiteral(supplierId);
    		processId = escapeLiteral(processId);
    		invoiceYear = escapeLiteral(invoiceYear);
    	
    	
    	
    	// The select list names pm_idx_zlom_fak directly, while FROM and the join use
    	// invoiceProcessTableName; execute passes that same table. datfak is matched by year
    	// prefix, so year Y gives LIKE 'Y-%'.
    	String selectInvoiceProcesses_SQLQuery = new StringBuilder()
    			.append("SELECT DISTINCT pm_idx_zlom_fak.processId, processes.id  FROM ")
    			.append(invoiceProcessTableName)
    			.append(" INNER JOIN processes ON ").append(invoiceProcessTableName).append(".processId=processes.id")
    			.append(" WHERE")
    			.append(" processes.state!=1000010 ") //Sprawdzamy czy proces nie jest w archiwum
    			.append(" AND processId != '").append(processId).append("'")
    			.append(" AND nrfak = '").append(invoiceNumber).append("'")
    			.append(" AND spolka = '").append(company).append("'")
    			.append(" AND dostawca= '").append(supplierId).append("'")
    			.append(" AND datfak LIKE '").append(invoiceYear).append("-%'")
    			.append("LIMIT 1").toString();
    	
    	log.debug("Przechodzę do zapytania sprawdzającego czy proces dla faktury o danym numerze, dostawcy i roku zostal juz utworzony");
    	log.debug(selectInvoiceProcesses_SQLQuery);
    	log.debug("Ilosc wierszy zwrocomnych przez : selectInvoiceProcesses_SQLQuery "+ String.valueOf(P00031Util.executeQuery(selectInvoiceProcesses_SQLQuery).size()));
    	
    	// The query runs once for the log line above and again for this check.
    	if(P00031Util.executeQuery(selectInvoiceProcesses_SQLQuery).size()== 0)
    	{
    		log.debug("Funkcja validateInvoiceNumber zwraca : false w systemie nie istnieje faktura o takich danych");
    		statement= false;
    	} // Jezeli takich procesow nie ma to znaczy ze faktura jeszcze nie istnieje i mozemy ja dodac do systemu
    	else{
    		log.debug("Funkcja validateInvoiceNumber zwraca : true - w systemie istnieje faktura o takich danych");
    		statement = true;
    	}
    	
    	
    	}
    	return statement;
    }
    /**
     * Doubles backslashes first and then single quotes, so a\b'c becomes a\\b''c; null passes
     * through.
     */
    private static String escapeLiteral(String value)
    {
    	if (value == null)
    		return null;
    	return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    // Komentarz z wiadomoscia
    public static void addComment(String processId, String activityId, String message, DBManagement dbm) 
    {
    	log.debug("Wykonuje funkcje addComment");
    	// Adds a process comment authored by "admin", timestamped with the current time in
    	// milliseconds, through the caller's DBManagement.
    	Calendar c = Calendar.getInstance();
        CommentsTable ctComment = new CommentsTable(processId, activityId, "admin",message, c.getTimeInMillis());
        dbm.addComments(ctComment);
        log.debug("Funkcja addComment została wykonana poprawnie");
    }	
    
    /**
     * Resolves each role id within the package and definition of the given process and
     * concatenates the holders of each role, in role order. A user holding several of the listed
     * roles appears once per role.
     */
    private static List<User> getUsersWithRole(List<String> rolesId, String sProcessId) throws Exception
	{
        List<User> users = new ArrayList<User>(); 
        ProcessService processService = ServiceFactory.getProcessService();
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(sProcessId, new String[]{"processDefinition"});
        
        ProcessDefinition processDef = process.getProcessDefinition();
        String packageId = processDef.getPackageId();
        String processDefId = processDef.getProcessDefinitionId();
        
        com.valdador.pwfl.administration.structure.Role role;
        RoleService rs = ServiceFactory.getRoleService();
        
        UserFinder uf;
        Long lRoleId;
        for(int i=0; i<rolesId.size(); i++)
        {
        	String sCurrentRoleId = rolesId.get(i);
        	role =  rs.getRole(packageId, processDefId, sCurrentRoleId);
        	uf = FinderFactory.getUserFinder();
        	lRoleId = role.getId();
        	
        	List<User> uCurrentUserList = new ArrayList<User>(); 
            uCurrentUserList = uf.findByRoleId(lRoleId);
            
            for(int j=0; j<uCurrentUserList.size(); j++)
            {
            	users.add(uCurrentUserList.get(j));
            }        	
        }
        
        return users;
    }
    
    /**
     * Returns users who have a position whose role is one of rolesId and a position in the unit or
     * one of its sub-units. DISTINCT_ROOT_ENTITY removes the duplicate users the joins produce.
     */
    private static List<User> getUsersWithRoleAndOu(OrganizationalUnit ou, List<String> rolesId) throws Exception
	{
    	
    	List<String> ouSymbols = getSubOuSymbols(ou);
    	
        DetachedCriteria dc = DetachedCriteria.forClass(User.class);
        dc.setFetchMode("groups", FetchMode.JOIN);
        dc.setFetchMode("positions", FetchMode.JOIN);
        dc.createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN)
          .add(Restrictions.in("roles.roleId", rolesId));
        dc = dc.createAlias("positions.organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN)
        	.add(Restrictions.in("organizationalUnit.symbol", ouSymbols));
                
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        
        UserFinder uf = FinderFactory.getUserFinder();
        return uf.findByCriteria(dc, null, null, true);
    }
    
    /**
     * Returns the unit's own symbol followed by the symbols of the units getSubOrganizationalUnits
     * returns for it.
     */
    private static List<String> getSubOuSymbols(OrganizationalUnit ou) throws Exception
	{
    	List<String> ouSymbols = new ArrayList<String>();
    	
    	OrganizationalUnitFinder ouf = FinderFactory.getOrganizationalUnitFinder();
    	List<OrganizationalUnit> subOus = ouf.getSubOrganizationalUnits(ou.getId());
    	
    	ouSymbols.add(ou.getSymbol());
    	
		for(OrganizationalUnit subOu : subOus)
		{
			ouSymbols.add(subOu.getSymbol());
		}
    	
        return ouSymbols;
    }
	    
}
