/*
 * Prepares one supplier-invoice workflow process for routing. execute loads the process context
 * map through P00031Util, fills in and derives its fields in a fixed sequence of steps, and writes
 * the map back with P00031Util.setProcessContextMap at the end. Most steps sit in their own
 * try/catch, which logs the error and adds an "admin" comment to the process, so one failed lookup
 * does not stop the later ones. Automatic matching of invoice lines to open PZ groups runs through
 * autoMergerPz: it aggregates groups from the external database, searches for an exact fit with
 * paruj and saves the chosen records through DbFunction. The static statusParowania is written by
 * autoMergerPz and paruj and read by execute, all inside one block synchronized on the class.
 * getProcessDirection reads fields set by earlier steps, such as spolka and t1kodvat, so the order
 * of steps in execute matters.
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
 * Klasa wykorzystywana do pobierania odpowiednich wartosci zmiennych z zewnetrznych zrodel
 */
public class UstalenieSposobuObslugiFaktury_OLD
{
	static public Logger log = Logger.getLogger(UstalenieSposobuObslugiFaktury_OLD.class);

	/** 
	 *  Status ostatniej proby automatycznego parowania
	 */
	private static String statusParowania = "";
	
	/**
	 * Entry point called with Shark tool-agent parameters, each carrying its value in the_value.
	 * Changes to conntextMap reach the process only through setProcessContextMap at the very end.
	 * That call runs after the outer catch, so even a failed run stores every field set before the
	 * failure, together with the fallback kierunek and assignment.
	 */
	public static void execute(
			AppParameter processId, 
			AppParameter activityId,
			AppParameter transaction){
		log.debug("Processid: "+ processId.the_value);
		
		// The transaction is used only to read the process context map here and to write it back
		// at the end.
		SharkTransaction st  = (SharkTransaction)transaction.the_value;
		
		Map conntextMap = P00031Util.getProcessContextMap(st, processId.the_value.toString());
		String sProcessId = (String) processId.the_value;
		
		// Declared outside the outer try because the final rerouting block reads it, and that
		// block runs after the catch.
		boolean invoiceExistYet = false;
		
		// Without a context map the method returns at once: nothing is inserted, commented or
		// written back.
		if(conntextMap == null){
			log.error("Blad podczas pobierania conntextMap");
			return;
		}
		
		
		try{
			
			// Records the process id in pm_cust_processfakid. escapeSql doubles apostrophes before
			// the id goes into the literal. Any failure here, whatever its cause, is only logged,
			// so the remaining steps still run.
			try {
				log.debug("Dodanie processId do tabeli pm_cust_processfakid");
				
				String queryInserProcessId = "INSERT INTO pm_cust_processfakid (processid) VALUES ('@processId@')";
				queryInserProcessId = queryInserProcessId.replace("@processId@", escapeSql(processId.the_value.toString()));
				P00031Util.executeUpdateQuery(queryInserProcessId);
				
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}

			log.trace("************************* UstalenieSposobuObslugiFaktur() ********************");
			// A missing kwbrutto or nrfak makes toString throw here. The exception lands in the
			// outer catch, which sets kierunek 2 with the fixed assignment and skips every
			// enrichment step below.
			log.debug("Kwota brutto faktury: "+conntextMap.get("kwbrutto").toString() );
			//Zmiana nr faktury na duze litery
			String nrfak = conntextMap.get("nrfak").toString();
			// The invoice number is upper-cased before it is stored back, so the duplicate check
			// and the later fields see, for example, fv/7/a as FV/7/A.
			nrfak =  nrfak.toUpperCase();
			conntextMap.put("nrfak", nrfak);
			
			log.debug("Analiza faktury o nr: " + nrfak);
			
			log.debug("POBRANIE SPOLKI PO NIPIE ODBIORCY");
			// Looks up the company for the recipient tax number. The SQL text is read from the
			// database under a fixed key, and its @nipOdbiorcy@ placeholder is replaced. Only the
			// COMPANY column of the first row counts. An empty tax number, no row or an empty
			// COMPANY leaves spolka as it was.
			try {
				String nipOdbiorcy = conntextMap.get("nipodb").toString();
				if(!nipOdbiorcy.equals("")){
					String query = P00031Util.getQueryFromDB("zlom_fak","Zad aut 1, POBRANIE SPOLKI PO NIPIE ODBIORCY");
					
					//Stworzenie zapytania i ustawienie odpowiednich zmiennych
					query = query.replace("@nipOdbiorcy@", escapeSql(nipOdbiorcy));
					List<Map<String,String>> result = IntegrationIFS.executeQuery(query);
					if(result.size() >0 ){
						Map<String,String> rec = result.get(0);
						if (rec!=null){
							String spolkaStr = rec.get("COMPANY");
							
							if(spolkaStr!=null && !spolkaStr.equals("")){
								conntextMap.put("spolka", spolkaStr);
								log.debug("Spolka: "+spolkaStr);
							}else{
								log.debug("Brak spolki dla NIPu:"+nipOdbiorcy);
							}
						}
					}
					
				}else{
					log.debug("Brak NIPu ODBIORCY");
				}
				
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				// Error pattern repeated by every step below: log the exception, then add a
				// process comment by "admin" with the current time in milliseconds and a message
				// prefix naming the step. Fields the failed step had not yet written keep their
				// previous values.
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD Podczas pobierania danych odbiorcy: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}
			
			/*
			 * Walidacja faktury
			 */
			
			
			String invoiceDate = String.valueOf(conntextMap.get("datfak"));
			String supplierId = String.valueOf(conntextMap.get("dostawca"));
			String sCompany = String.valueOf(conntextMap.get("spolka"));
			
			
			// Here the result only adds a warning comment. Its effect on routing comes at the end
			// of execute, where a found duplicate moves any kierunek other than 2 to kierunek 3.
			invoiceExistYet = validateInvoiceNumber("pm_idx_zlom_fak",sProcessId, nrfak,supplierId,invoiceDate, sCompany );
			
			if(invoiceExistYet){
				DBManagement dbm = new DBManagement();
				String sActivityId = activityId.the_value.toString();
				String message ="Faktura o tym numerze już była w systemie. Proszę o weryfikację";
				addComment(sProcessId, sActivityId, message, dbm);
			}
			

			log.debug("USTALENIE RODZAJU FAKTURY");
			String rodzajFaktury="";
			try {
				// A missing line column makes toString throw. rodzajFaktury then stays empty and
				// zZZ is left untouched, and the comment records the failure.
				String t3jednomiary = conntextMap.get("t3jednomiary").toString(); 
				String t3ilosc = conntextMap.get("t3ilosc").toString();
				String t3cenajednnetto = conntextMap.get("t3cenajednnetto").toString();
				String t3wartoscnetto = conntextMap.get("t3wartoscnetto").toString();
				String t3typlinii = conntextMap.get("t3typlinii").toString();
				String t3kodvat = conntextMap.get("t3kodvat").toString();
				
				String kodpracownika = conntextMap.get("kodpracownika").toString();

				// getProcessTyp classifies the invoice by whether any of the six line columns is
				// non-empty and whether kodpracownika is set. zZZ becomes true only for the
				// order-linked kind. The matching step below can still switch it to true.
				rodzajFaktury = getProcessTyp(t3jednomiary,t3ilosc,t3cenajednnetto,t3wartoscnetto,t3typlinii,t3kodvat, kodpracownika, sProcessId);
				log.debug("Rodzaj faktury: "+rodzajFaktury);

				if(rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu")==0){
					conntextMap.put("zZZ", "true");
				}else{
					conntextMap.put("zZZ", "false");
				}

			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD Podczas ustalania rodzaju faktury: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}

			// Pobranie z ifs nazwy dostawcy
			log.debug("POBRANIE DANYCH O DOSTAWCACH PO NIPIE DOSTAWCY");
			try {
				String nipDostawcy = conntextMap.get("nipdost").toString();
				//Sprawdzenie czy mamy nip dostawcy
				if(!nipDostawcy.equals("")){
					// Looks up the supplier name. An empty spolka is replaced by % before it fills
					// @spolka@, so the stored query runs without a concrete company. @nipDostawcy@
					// and @dostawca@ are filled the same way after escaping. nazwadostawcy is set
					// only from a non-empty NAME in the first row.
					String spolkaStr = conntextMap.get("spolka").toString();
					//Jesli nie mamy spolki to pobieramy wszystkie Dane
					if(spolkaStr==null || spolkaStr.equals("")){
						spolkaStr="%";
					}
					String dostawca = conntextMap.get("dostawca").toString();
					
					String query = P00031Util.getQueryFromDB("zlom_fak","Zad aut 1, DOSTAWCA PO NIPIE");
					
						//Stworzenie zapytania i ustawienie odpowiednich zmiennych
						query = query.replace("@nipDostawcy@", escapeSql(nipDostawcy));
						query = query.replace("@spolka@", escapeSql(spolkaStr));
						query = query.replace("@dostawca@", escapeSql(dostawca));
						
						List<Map<String,String>> result = IntegrationIFS.executeQuery(query);
						if(result.size()>0){
							Map<String,String> rec = result.get(0);
							if (rec!=null){
								String nazwaDostStr = rec.get("NAME");
								if(nazwaDostStr != null && !nazwaDostStr.equals("")){
									conntextMap.put("nazwadostawcy", nazwaDostStr);
								}

							}
						}
					
				}else{
					log.debug("brak nipu dostawcy");
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD Podczas pobierania danych o dostawcach: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}
			
			log.debug("PRÓBA AUTOMATYCZNEGO PAROWANIA LINII FAKTURY Z OTWARTYMI DOKUMENTAMI PZ PODANEGO DOSTAWCY.");
			boolean probaAutomatycznegoParowaniaUdana = false;
			// Holds the class lock for the whole matching and line-building section.
			// statusParowania is a static field that is reset here and written inside autoMergerPz
			// and paruj, so two processes matching at once would otherwise overwrite each other's
			// status. The lock stays held during the external queries and the combination search,
			// so concurrent runs wait for one another.
			synchronized (UstalenieSposobuObslugiFaktury_OLD.class) {
			statusParowania = "";
			try {
				log.debug("Porownanie wartosci netto z tabeli z wartosci za naglowka.");
				probaAutomatycznegoParowaniaUdana = false;
				String t3wartoscnetto = conntextMap.get("t3wartoscnetto").toString();
				// split without a limit drops trailing empty entries. Commas become dots before
				// parsing, so 100,50;20 sums to 120.5. An unparsable entry is logged and left out
				// of the sum.
				String[] t3wartoscnettoTab = t3wartoscnetto.split(";");
				
				boolean brakLiniiWTabeli = false;
				// An empty column and a lone separator both count as no invoice lines. In that
				// case matching is still allowed and uses the header value alone.
				if(t3wartoscnetto.compareTo("")==0 || t3wartoscnetto.compareTo(";")==0){
					log.debug("Brak linii w tabeli linie faktury.");
					brakLiniiWTabeli=true;
				}else{
					log.debug("Wystepuja linie w tabeli linie faktury. t3wartoscnetto: "+t3wartoscnetto);
				}
				
				double wartoscNettoZTabeli = 0;
				for(int i=0;i<t3wartoscnettoTab.length;i++){
					if(t3wartoscnettoTab[i]!=null && t3wartoscnettoTab[i].compareTo("")!=0){
						try {
							wartoscNettoZTabeli += Double.valueOf(t3wartoscnettoTab[i].replace(",", "."));
						} catch (NumberFormatException e) {
							log.error("Bledna wartosc : "+t3wartoscnettoTab[i], e);
						}
					}
				}
				
				double wartoscNettoZNaglowka = Double.valueOf(conntextMap.get("kwnetto").toString());
				wartoscNettoZNaglowka = P00031Util.Round(wartoscNettoZNaglowka, 2);
				wartoscNettoZTabeli = P00031Util.Round(wartoscNettoZTabeli, 2);
				log.debug("Wartosc z naglowka:"+wartoscNettoZNaglowka);
				log.debug("Wartosc z tabeli:"+wartoscNettoZTabeli);
				ArrayList<HashMap<String,String>> podpietePz = new ArrayList<HashMap<String,String>>();
				// autoMergerPz receives the raw line columns and the rounded header net value. It
				// uses the header value as the target when there are no usable lines.
				if(brakLiniiWTabeli || wartoscNettoZNaglowka == wartoscNettoZTabeli){
				podpietePz = autoMergerPz(conntextMap.get("spolka").toString(),
						conntextMap.get("dostawca").toString(),
						conntextMap.get("t3ilosc").toString(),
						conntextMap.get("t3wartoscnetto").toString(),
						conntextMap.get("t3jednomiary").toString(),
						processId.the_value.toString(),
						activityId.the_value.toString(),
						wartoscNettoZNaglowka);
				
					// autoMergerPz returns the list whether or not DbFunction.savePzDataToDb
					// reported success, so any non-empty result counts as success here. Success
					// forces the order-linked kind and sets zZZ to true, overriding the earlier
					// classification.
					if(podpietePz!= null && podpietePz.size() >0){
						probaAutomatycznegoParowaniaUdana = true;
						log.debug("Udalo sie automatycznie sparowac faktury.");
						rodzajFaktury = "Faktura powiązana z zamówieniem zakupu";
						log.debug("Rodzaj faktury: "+rodzajFaktury);

						if(rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu")==0){
							conntextMap.put("zZZ", "true");
						}else{
							conntextMap.put("zZZ", "false");
						}
					}
				}else{
					if(wartoscNettoZNaglowka != wartoscNettoZTabeli){
						statusParowania = "Brak zgodności pogrupowanej ilości otwartych PZ a ilościami wynikającymi z faktury";
					}
					log.debug("Parowanie pominiete");
				}
				log.debug("Status parowania:"+statusParowania);
				// The status is copied only when the map already defines status_parowania. It is
				// never added as a new key.
				if(conntextMap.containsKey("status_parowania")){
					conntextMap.put("status_parowania",statusParowania);
				}
				/*
				 * Uzupelnienie pol tabeli linie faktury
				 */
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
				String dasort= "";
				String eobiekt = "";
				String fcode = "";
				String gcode = "";
				String hcode = "";
				String iproj = "";
				String jhandl = "";
				String zlecrobocze = "";
				String idklienta = "";
				String uwagi = "";
				
				if(probaAutomatycznegoParowaniaUdana ){
					log.debug("Udalo sie automatycznie sparowac fakture z PZtami");
					log.debug("Sparowane pz zostaly wpisane do tabeli Linie faktury");
					// Runs only after a successful match. Otherwise every column stays empty.
					for(int i=0; i<podpietePz.size(); i++){

						idliniivat = idliniivat.concat("1");
						jednomiary = jednomiary.concat(podpietePz.get(i).get("J. miary"));
						
							// The net value is quantity times unit price after P00031Util.Round to
							// 2 places; for example, 4 and 2.5 give 10.0. If either text is empty,
							// no value is appended, but the separator below still is, so that
							// entry stays empty.
							String strIlosc = podpietePz.get(i).get("Ilość");				
							String strCenaJd = podpietePz.get(i).get("Cena jedn.");
							ilosc = ilosc.concat( strIlosc );
							cenajednnetto = cenajednnetto.concat(strCenaJd);
							
							if(strCenaJd.compareTo("")!=0 && strIlosc.compareTo("")!=0){
								double dIlosc = Double.valueOf(strIlosc);
								double dCenaJd = Double.valueOf(strCenaJd);
								double wartosc = dIlosc*dCenaJd;
								wartosc = P00031Util.Round(wartosc, 2);
								wartoscnetto = wartoscnetto.concat(String.valueOf(wartosc));
							}		

						
						typlinii = typlinii.concat("PZ");
						// Each line's uwagi entry records the matched order number as
						// Zgodne_z_ZZ[<Nr ZZ>].
						String uwaga = "Zgodne_z_ZZ[".concat(podpietePz.get(i).get("Nr ZZ")).concat("]");
						uwagi = uwagi.concat(uwaga);
						
						//Pobranie B-MPK i ustawienie do zmiennej bmpk
						String mpkZifs = "";
						try {
							log.debug("Pobranie B-MPK z IFS");
							//Podzielenie wartosci pola 'Nr zamowienia'
							String nrZamowienia = podpietePz.get(i).get("Nr ZZ").toString();
							// Nr ZZ must split into exactly four parts on ^. The limit -1 keeps
							// empty parts, so A1^^x^y still counts as four. The first part fills
							// @order_no@. The first character of AUTHORIZE_CODE in the first row
							// is then dropped, so XAB becomes AB.
							String[] decodeList = nrZamowienia.split("\\^", -1);

							if(decodeList.length == 4){
								String orderNo = decodeList[0];
								
								String query = P00031Util.getQueryFromDB("zlom_fak","Modul PZ, pobranie b-mpk");
								
								query = query.replace("@order_no@", escapeSql(orderNo));
								List<Map<String,String>> result = IntegrationIFS.executeQuery(query);
								if(result.size()>0){
									log.debug(result.size() + " wynikow dla orderNo = "+ orderNo
											);
									Map<String,String> rec = result.get(0);
									
									if( rec != null){
										mpkZifs=rec.get("AUTHORIZE_CODE");
										mpkZifs = mpkZifs.substring(1);
									}
									
									log.debug("B-MPK: "+mpkZifs);
								}else{
									log.error("Brak wynikow dla orderNo = "+ orderNo
											);
								}
							}else{
								log.error("Nr zamowienia nie jest kompletny. Ilosc zdekodowanych elementow: "+ decodeList.length+" a powinno byc 4");
							}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
						// A failed lookup or an empty code puts a fixed error text into the
						// column. This keeps the entry count aligned with the other columns.
						if(mpkZifs.compareTo("")==0){
							mpkZifs = "Błąd podczas pobierania z IFS";
						}
						bmpk = bmpk.concat(mpkZifs);

						// Separators go after every record but the last, so n records give n-1
						// separators in each column.
						if(i<podpietePz.size()-1){
							idliniivat = idliniivat.concat(";");
							jednomiary = jednomiary.concat(";");
							ilosc = ilosc.concat(";");
							cenajednnetto = cenajednnetto.concat(";");
							wartoscnetto = wartoscnetto.concat(";");
							typlinii = typlinii.concat(";");
							pseudo = pseudo.concat(";");
							akonto= akonto.concat(";");
							bmpk= bmpk.concat(";");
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
				}else{
					log.debug("NIE udalo sie automatycznie sparowac faktury z PZtami");
				}

				//Zapisanie danych o liniach faktury do contextMap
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

			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD podczas parowania: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}

			}
			log.debug("POBRANIE KURSU OKREŚLONEJ WALUTY PO DACIE WYSTAWNIA FAKTURY");
			try {
				// Converts the header amounts with the rate for datfak, waluta and spolka. A null
				// or empty rate stores the text 0.0 in the three PLN fields and sets kurs to 0.0.
				// Otherwise kwbrutto, kwnetto and kwvat are cast to Double, so the map must hold
				// Double objects there. For example, rate 4.0 and kwbrutto 123.0 give kwbruttopln
				// 492.0.
				String sKurs = getKursWalutyZIfs(conntextMap.get("datfak").toString(), conntextMap.get("waluta").toString(), processId.the_value.toString(), activityId.the_value.toString(), conntextMap.get("spolka").toString());
				double kurs = 0.0;
				if (sKurs == null || sKurs.equals("")) {
					conntextMap.put("kwbruttopln", "0.0");
					conntextMap.put("kwnettopln", "0.0");
					conntextMap.put("kwotavatpln", "0.0");

				} else {
					kurs = Double.valueOf(sKurs);
					double kwBrutto = (Double) conntextMap.get("kwbrutto");
					double kwNetto = (Double) conntextMap.get("kwnetto");
					double kwVat = (Double) conntextMap.get("kwvat");

					conntextMap.put("kwbruttopln", kwBrutto * kurs);
					conntextMap.put("kwnettopln", kwNetto * kurs);
					conntextMap.put("kwotavatpln", kwVat * kurs);
				}

				conntextMap.put("kurs", kurs);
				log.debug("Kurs: " + String.valueOf(kurs));

			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD podczas pobierania kursu: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}
			
			
			log.debug("OBLICZENIE TERMINU PŁATNOŚCI");
			
			try {
				String dataFaktury = conntextMap.get("datfak").toString();
				if (dataFaktury != null && dataFaktury.compareTo("") != 0) {

					String warPlat = conntextMap.get("warplat").toString();
					if (warPlat != null && !warPlat.toString().equals("")) {
						// termplat is datfak plus warplat days. A non-numeric warplat throws in
						// Integer.valueOf, and then only a comment is added, leaving termplat as
						// it was.
						String terminPlatnosc = addDaysToDate(Integer.valueOf(warPlat), dataFaktury);
						conntextMap.put("termplat", terminPlatnosc);
						log.debug("Termin platnosci: ".concat(terminPlatnosc));
					}
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD Podczas obliczania terminu platnosci: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}
			
			log.debug("USTALENIE CZY FAKTURA JEST KOREKTA");
			String korekta="";
			try {
				// korekta is Tak for Debit or Korekta in any letter case and Nie for anything
				// else. If invoiceCredit is missing, toString throws, korekta stays empty and is
				// stored empty.
				String invoiceCreditStr = conntextMap.get("invoiceCredit").toString(); 
				if (invoiceCreditStr.equalsIgnoreCase("Debit") || invoiceCreditStr.equalsIgnoreCase("Korekta") ) {
					korekta = "Tak";
					log.debug("Faktura  korekta, InvoiceCredit=Debit lub InvoiceCredit=Korekta");
				} else {
					korekta = "Nie";
					log.debug("Faktura nie korekta, InvoiceCredit!=Debit i lub InvoiceCredit!=Korekta ");
				}
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD Podczas sprawdzania czy faktura jest korekta: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}
			conntextMap.put("korekta", korekta);
			
			/*
			 * Sprawdzenie czy numer referencyjny faktury istnieje w systemie ERP. Ustawiona
			 * jego wartosc do conntextMAP.
			 */
			if(korekta.compareTo("Tak")==0){
				// For a correction, the reference number is upper-cased but written back only when
				// mpm_supplier_invoices_list has a row for it; otherwise the map keeps the
				// original text. For any other invoice, the else branch clears nrreffak.
				try {
					log.debug("Sprawdzenie czy nr ref faktury istnieje w systemie ifs");
					
					String nrreffak = conntextMap.get("nrreffak").toString();
					
					nrreffak = nrreffak.toUpperCase();
					
					String query = "select * from ifsapp.mpm_supplier_invoices_list where INVOICE_NO='@INVOICE_NO@'";
					
					query = query.replace("@INVOICE_NO@", escapeSql(nrreffak));
					
					List<Map<String,String>> results = IntegrationIFS.executeQuery(query);
					
					if(results.size()>0){
						conntextMap.put("nrreffak", nrreffak);
						log.debug("Nr ref istneieje w IFS");
					}else{
						log.debug("Nr ref nie istneieje w IFS");
					}
				} catch (Exception ex) {

					log.error(ex.getMessage(), ex);
					DBManagement dbm = new DBManagement();
					Date dDate = new Date();
					Long lTime = dDate.getTime();
					CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
							activityId.the_value.toString(),"admin", 
							" BŁĄD Podczas sprawdzania czy nr Ref fak występuje w IFS: "+ex.getMessage(),
							lTime);
					dbm.addComments(ctComment);
				}

			}else{
				conntextMap.put("nrreffak", "");
			}
			
			try {
				/*
				 * Analiza faktury korygujacej na podstawie faktury pierwotnej
				 */
				if(korekta.compareTo("Tak")==0){
					// obslugaFakturyKorekta may set kierunek and assignment itself. The routing
					// step below then finds a non-empty kierunek and does not call
					// getProcessDirection.
					obslugaFakturyKorekta(conntextMap, sProcessId);
				}
				
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD Podczas analizy refaktury [zmiana MANTIS: 596] : "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}


			try {
				log.debug("STWORZENIE 1 POZYCJI W TABELI PŁATNOŚCI");

				// The single payment row takes the gross amount and the due date. A missing
				// termplat throws after t2kwota has already been set.
				conntextMap.put("t2kwota", conntextMap.get("kwbrutto").toString());
				conntextMap.put("t2datplat", conntextMap.get("termplat").toString());

			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD Podczas tworzenie pozycji w tabeli platnosci: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}

			//umieszczenie wartosci netto, brutto i vat RS w polach faktury w tab vat
			try {
				log.debug("STWORZENIE 1 POZYCJI W TABELI VAT");
				
				double kwnetto = Double.valueOf(conntextMap.get("kwnetto").toString());
				double kwvat = Double.valueOf(conntextMap.get("kwvat").toString());
				
				//Obliczenie procentowej wartosci podatku
				int podatek = Math.round((float) ((kwvat/kwnetto)*100));
				
				log.debug("Pobranie kodu vat na podstawie stawki podatku z tabeli zewnetrznej");
				
				conntextMap.put("t1procpodatku", String.valueOf(podatek));
				
				Map<String,String> conditions = new HashMap<String,String>();
				conditions.put("vatrate", String.valueOf(podatek));
				conditions.put("idfak", conntextMap.get("idfak").toString());
				// The VAT code comes from the first procFakDefVatCode record that matches both the
				// computed rate and idfak. With no match it stays empty, and getProcessDirection
				// later treats that as missing data and routes to kierunek 2.
				List<Record> records = VRecord.getRecordsWhere("procFakDefVatCode", conditions);
				
				String vatCode = "";
				if( records.size() >0){
					Record rec = records.get(0);
					if(rec != null){
						vatCode = records.get(0).getValue("vatcode").toString();
					}
				}
				
				log.debug("Kod vat: "+vatCode);
				
				
				//Pobranie typu dostawy na podstawie firmy(spolki) oraz Id faktury
				String spolka = conntextMap.get("spolka").toString();
				// WYBIERZ is kept when spolka is empty or when no typDostawy_idFaktury record
				// matches idfak and spolka.
				String typDostawy = "WYBIERZ";
				
				
				if(spolka.compareTo("") != 0){
					log.debug("Pobranie typu dostawy na podstawie Id faktury z tabeli zewnetrznej, dla spolki: "+spolka);
					String idFaktury = conntextMap.get("idfak").toString();
					
					Map<String,String> conditions2 = new HashMap<String,String>();
					conditions2.put("idFaktury", idFaktury);
					conditions2.put("spolka", spolka);
					List<Record> records2 = VRecord.getRecordsWhere("typDostawy_idFaktury", conditions2);
					
					if( records2.size() >0){
						Record rec = records2.get(0);
						if(rec != null){
							typDostawy = rec.getValue("typDostawy").toString();
						}
					}
					log.debug("Typ dostawy: "+typDostawy);
				}else{
					log.debug("Pobranie typu dostawy na podstawie Id faktury z tabeli zewnetrznej- POMINIETE, nie okreslono spolki");
				}
				
				//Data Vat
				//Jesli kwota vat ==0 i kod vat == '223B' wtedy dacie faktury
				
				if(kwvat == 0.0 && vatCode.compareToIgnoreCase("223B")==0){
					log.debug("Kwota vat jest rowna zero i kodVat = '223B', data vat = dacie faktury");
					conntextMap.put("t1datvat",conntextMap.get("datfak").toString());
				}else{
					log.debug("Kwota vat jest rozna od zera, data vat = dacie wplywu");
					conntextMap.put("t1datvat",conntextMap.get("datwplywu").toString());
				}
				conntextMap.put("t1kodvat",vatCode);
				conntextMap.put("t1typdost", typDostawy);

				conntextMap.put("t1kwnetto", conntextMap.get("kwnetto").toString() );
				conntextMap.put("t1kwbrutto", conntextMap.get("kwbrutto").toString());
				conntextMap.put("t1kwvat", conntextMap.get("kwvat").toString());

			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
						activityId.the_value.toString(),"admin", 
						" BŁĄD Podczas tworzenie pozycji w tabeli VAT: "+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
			}
			log.debug("USTALENIE KIERUNKU PRZESLANIA PROCESU");
			try{
				// Routing runs only while kierunek is still empty, which keeps a value set
				// earlier, for example by the correction step. On any failure the process goes to
				// kierunek 2 with the adminProc users. getAllUsersForRole returns null when that
				// role has no users.
				String kierunek = conntextMap.get("kierunek").toString();
				
				if (kierunek.compareTo("")==0){
					HashMap<String, String> mapa  = getProcessDirection(rodzajFaktury, probaAutomatycznegoParowaniaUdana,conntextMap, sProcessId);
					log.debug("Kierunek procesu :"+ mapa.get("kierunek"));
					log.debug("Assignment :"+ mapa.get("assignment"));
					
					conntextMap.putAll(mapa);
					
				}else{
					log.debug("Kierunek zostal okreslony wczesniej, nie okreslamy kierunku ponownie");
				}
			}catch(Exception ex){
				log.error(ex.getMessage(),ex);
				DBManagement dbm = new DBManagement();
				Date dDate = new Date();
				Long lTime = dDate.getTime();
				CommentsTable ctComment = new CommentsTable(
						processId.the_value.toString(), 
						activityId.the_value.toString(),
						"admin", 
						" BŁĄD podczas ustalania kierunku przesylu procesu: "
						+ex.getMessage(),
						lTime);
				dbm.addComments(ctComment);
				
				String assignment = getAllUsersForRole("adminProc", sProcessId);
				conntextMap.put("kierunek", "2");
				conntextMap.put("assignment", assignment);
			}
			//Jesli zapisano pozycje faktury
			String tabfakIlosc = conntextMap.get("t3ilosc").toString(); 
			String tabfakCenaJd = conntextMap.get("t3cenajednnetto").toString(); 
			String tabfakWartosc = conntextMap.get("t3wartoscnetto").toString(); 
			
			if (!tabfakIlosc.equals("") || !tabfakCenaJd.equals("") || !tabfakWartosc.equals("")) {
				String tabfakTypLini = conntextMap.get("t3typlinii").toString(); 
				String[] tabTabFaktypLini = tabfakTypLini.split(";",-1);

				for(int i=0; i<tabTabFaktypLini.length; i++){
					if(tabTabFaktypLini[i].equals("")){
						tabTabFaktypLini[i] = "PZ";
					}
				}

				tabfakTypLini = "";

				for(int i=0; i<tabTabFaktypLini.length; i++){
					if(tabfakTypLini.equals("")){
						tabfakTypLini = tabTabFaktypLini[i];
					}else{
						tabfakTypLini = tabfakTypLini+";"+tabTabFaktypLini[i];
					}
				}
				conntextMap.put("t3typlinii", tabfakTypLini);
			}
			// datpk is set to datfak as the last action of the outer try.
			conntextMap.put("datpk", conntextMap.get("datfak").toString()); 
			
		}catch(Exception ex){
			// An exception that escapes the inner steps sends the process to kierunek 2 for the
			// fixed fakadmin and root logins. The comment then holds only the exception message.
			log.error(ex.getMessage(), ex);
			//Ustawienie ze faktura trzeba obsluzyc recznie
			conntextMap.put("kierunek", "2");
			conntextMap.put("assignment", "fakadmin;root");
			
			DBManagement dbm = new DBManagement();
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), 
					activityId.the_value.toString(),"admin", 
					ex.getMessage(),
					lTime);
			dbm.addComments(ctComment);
		}
		
		// Final correction of routing, which runs even after the outer catch. A duplicate invoice
		// moves any kierunek other than 2 to 3, assigned to the company's kancelariaSpolki people.
		// A missing or empty kierunek becomes 2 with the literal <ROLEID> as assignment. Errors
		// here are only logged.
		try {
			String kierunek = (String) conntextMap.get("kierunek");
			if(kierunek!= null &&  kierunek.compareTo("")!=0){
				if(kierunek.compareTo("2")!=0){
					if(invoiceExistYet){
						log.debug("ZMIANA KIERUNKU PROCESU. FAKTURA O TAKIM NUMERZE JUZ ISTENIEJ. PROCES TRAFIA DO ETAPU 3");
						conntextMap.put("kierunek", "3");
						String spolka = conntextMap.get("spolka").toString();
						conntextMap.put("assignment", P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolka, sProcessId));
					}
				}
			}else{
				log.warn("Nie określono kierunku. Ustawiam kierunek=2, assignment=<ROLEID>");
				conntextMap.put("kierunek", "2");
				conntextMap.put("assignment", "<ROLEID>");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Writes the whole map back in the same transaction. Nothing changed above persists
		// without this call.
		P00031Util.setProcessContextMap(st, processId.the_value.toString(), conntextMap);
		log.debug("end Processid: "+ processId);
	}
	
	/**
	* Funkcja pobierajaca rodzaj faktury na podstawie linii faktury i kodu pracownika
	* 
	* @param idPrac
	* @return
	*/
	private static String getProcessTyp(String jMiary, String ilosc, String cjNetto, String warNetto, String typLini, String kodVat, String idPrac, String sProcessId){
		// Any non-empty line column means the order-linked kind; for example, a set t3kodvat alone
		// counts as having lines. Without lines, a non-empty employee code gives the delegation
		// kind and an empty one the not-linked kind. The three tests cover every case, so null is
		// returned only when a null argument throws and the exception is caught.
		log.trace("************************* getProcessTyp execute() ********************");

		String rodzajFaktury = null;

		try{
			boolean posiadaLinie = false;
			boolean jestPodanyIdPrac = false;

			if(jMiary.compareTo("")==0 && ilosc.compareTo("")==0 && cjNetto.compareTo("")==0 &&
					warNetto.compareTo("")==0 && typLini.compareTo("")==0 && kodVat.compareTo("")==0 ){
				posiadaLinie = false;
			}else{
				posiadaLinie = true;
			}

			if(idPrac.compareTo("")==0){
				jestPodanyIdPrac=false;
			}else{
				jestPodanyIdPrac=true;
			}

			//ustalenie rodzaju faktury
			if(posiadaLinie ){
				rodzajFaktury="Faktura powiązana z zamówieniem zakupu";
			}
			if(!posiadaLinie && !jestPodanyIdPrac){
				rodzajFaktury="Faktura nie powiązana z zamówieniem zakupu";
			}
			if(!posiadaLinie && jestPodanyIdPrac){
				rodzajFaktury="Faktura do rozliczenia delegacji/ zaliczki";
			}


		}catch(Exception ex){
			log.error(ex.getMessage(),ex);
		}


		return rodzajFaktury;
	}


	
	/**
	 * Funkcja pobierajaca wszystkich uzytkownikow z podanej roli 
	 * @param sRole - rola dla ktorej pobrac uzykownikow 

	 * @return loginy wszystkich uzytkownikow rozdzielone srednikami
	 */
	public static String getAllUsersForRole(String sRole, String sProcessId){
		// Joins the user names of every holder of sRole in the process definition of sProcessId
		// with ;, for example u1;u2. It returns null, not an empty string, when no user holds the
		// role or any lookup fails, so callers that store the result may store null.
		log.trace("************************* getAllUsersForRole execute() ********************");


		String allAssignment = null;
		try {

			log.debug("POBRANIE WSZYSTKICH UZYTKOWNIKOW POSIADAJACYCH ROLE: "+sRole);

			List<User> allUserIdList = new ArrayList<User>();

			List<String> sRoles = new ArrayList<String>();
			sRoles.add(sRole);

			allUserIdList = getUsersWithRole(sRoles, sProcessId);

			for(int i=0; i<allUserIdList.size(); i++){
				String sCurrentUserId = allUserIdList.get(i).getUserName();

				if(allAssignment == null) {
					allAssignment = sCurrentUserId;
				}else{
					allAssignment = allAssignment+";" + sCurrentUserId;
				}
			}

		} catch (BaseException e) {
			log.error(e.getMessage(), e);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return allAssignment;

	}
	
	/**
	 * Funkcja dodajaca liczbe dni dla podanej daty
	 * 
	 * @param iloscDni
	 * @param Data
	 * @return
	 */
	private static String addDaysToDate(int iloscDni, String Data) {
		// Slashes become dashes, so yyyy/MM/dd input is accepted as well. Calendar carries day
		// overflow into the month and year, and a negative count subtracts days. SimpleDateFormat
		// is lenient by default, so out-of-range parts roll over instead of failing. An unparsable
		// date is logged, and null is returned.
		log.trace("************************* addDaysToDate execute() ********************");
		String newData = null;
		try {
			log.debug("DODANIE DNI DO DATY");
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c1 = Calendar.getInstance();
			Data = Data.replace("/", "-");

			c1.setTime(df.parse(Data));
			c1.add(Calendar.DAY_OF_MONTH, iloscDni);

			df.format(c1.getTime());

			newData = df.format(c1.getTime());

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		return newData;

	}
	
	/**
	 * Funkcja pobierajaca kury waluty dla podango dnia
	 * 
	 * @param dataKursu
	 * @param waluta
	 * @return
	 */
	private static String getKursWalutyZIfs(String dataKursu, String waluta, String processId, String activityId, String spolka) {
		// Delegates to P00031Util.getCurrencyRateFromIfs. On an exception it logs, adds an "admin"
		// comment and returns null, which execute treats as no rate and answers by zeroing the PLN
		// amounts.
		log.trace("************************* getKursWalutyZIfs execute() ********************");
		String kurs = null;
		try {
			kurs = com.talrarex.util.extension.P0031.P00031Util.getCurrencyRateFromIfs(dataKursu, waluta,spolka);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			DBManagement dbm = new DBManagement();
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(processId,
					activityId,
					"admin", 
					"Problem z pobraniem kursu z IFS: "+ e.getMessage(), 
					lTime);
			dbm.addComments(ctComment);
		}
		return kurs;
	}
	
	/**
	 * Funkcja pobierajaca kierunek przesylu procesu
	 * 
	 * @param rodzajFaktury
	 * @param probaAutomatycznegoParowaniaUdana
	 * @param conntextMap 
	 * @return
	 * @throws Exception 
	 */
	private static HashMap<String, String> getProcessDirection(String rodzajFaktury, boolean probaAutomatycznegoParowaniaUdana, Map conntextMap, String sProcessId) throws Exception {
		
		// Computes kierunek and assignment in a new map, which execute merges into the context. It
		// may also add kodpracownika, ksiegowy, weryfikujacy2 and weryfikujacy3. Later rules
		// overwrite earlier ones in this order: company rules for order-linked and delegation
		// invoices, then kierunek 3 for a complete not-linked invoice, then kierunek 2 whenever
		// spolka, dostawca or t1kodvat is empty. An assignment set by a rule wins over the
		// per-kierunek defaults, and adminProc users are the last fallback. Exceptions are logged
		// and rethrown.
		String idPracownika = conntextMap.get("kodpracownika").toString();
		String spolka = conntextMap.get("spolka").toString();
		
		log.trace("************************* getProcessDirection execute() ********************");	
		HashMap<String, String> mapa = new HashMap<String, String>();

		String kierunek = "";
		String assignment = "";
		try{
			if(!spolka.equals("")){//Faktura z firmy
				if(rodzajFaktury.compareTo("Faktura powiązana z zamówieniem zakupu")==0){

					if(probaAutomatycznegoParowaniaUdana ){
						/*
						 * Prawidlowo sparowana faktura 
						 * => przeslanie do zad 6
						 * => w przypadku ustawienia configu - przeslanie do zad 7
						 */
						List<Record> records =  VRecord.getRecordsWhere("procFakConfig","configId", "1");
						// procFakConfig record 1 with configVal Ksieguj routes a matched invoice
						// to 7. Any other value, or no record, routes it to 6.
						if(records.size()>0){
							if(records.get(0).getValue("configVal").toString().compareTo("Ksieguj")==0){
								kierunek="7";
							}else{
								kierunek="6";
							}
						}else{
							kierunek="6";
						}
						

					}else{
						/*
						 * Jesli jeden tworca PZ => zadanie 4 dla tego uzytkownika
						 * Jesli kilku tworcow z jednego dzialu => zadanie 4 dla pracownikow tego dzialu
						 * W pozostalych przypadkach => zadanie 3
						 */
						
						//Pobranie listyPZ z ifsu
						List<Map<String, String>> pzList = DbFunction.getPzFromIFS(conntextMap.get("dostawca").toString(), conntextMap.get("spolka").toString());
						//Jesli lista zaleziona nie jest pusta
						if(pzList != null && pzList.size()>0){
							String query = P00031Util.getQueryFromDB("zlom_fak","Zad aut 1, automatyczne parowanie, tworcy");
							String queryInEle = "";
							
							for(int i=0; i< pzList.size(); i++){
								String nrZamowieniaZakupu = pzList.get(i).get("nrZamowieniaZakupu");
								
								String orderNo = nrZamowieniaZakupu.split("\\^", -1)[0];
								
								if(orderNo!=null){
									if(!queryInEle.equals("")){
										queryInEle = queryInEle.concat(", ");
									}
									queryInEle = queryInEle.concat("'".concat(escapeSql(orderNo)).concat("'"));
								}
							}
							if(!queryInEle.equals("")){
								List<Map<String, String>> results = new ArrayList<Map<String,String>>();
								query = query.replace("@queryInEle@", queryInEle);
								//Wykonanie zapytania
								log.debug("Query:"+query);
								results = IntegrationIFS.executeQuery(query);
								log.debug("Result size: " + String.valueOf(results.size()));
								
								if(results!=null && results.size()>0){
									// With one row, that USERID gets kierunek 4 only if Shark
									// knows the user and getUsersWithRole lists it under
									// pracownikSpolki for this process definition. Otherwise the
									// result is kierunek 3 with an empty assignment, which the
									// defaults below fill with the company's kancelariaSpolki
									// people.
									if(results.size()==1){
										kierunek = "4";
										
										assignment = results.get(0).get("USERID");
										
										log.debug("Kierunek: ".concat(kierunek).concat(", Assignment: ").concat(assignment));
										
										/*
										 * sprawdzic czy uzytkownik nalezy do roli pracownikSpolki
										 */
										
										log.debug("Sprawdzamy czy uzytkownik wystepuje w systemie");
										if(!Shark.getInstance().getAdminInterface().getUserGroupAdministration().doesUserExist(assignment)){
											log.debug("Użytkownik '"+assignment+"' nie istenieje w systemie, przesylamy do kandelarii spolki");
											
											//Weryfikacja w kancelari spolki => 3
											kierunek = "3";
											assignment = "";
										}else{
											UsersManagement um = new UsersManagement();
											List<String> roleList = new ArrayList<String>();
											roleList.add("pracownikSpolki");
											ArrayList<String> allUsers = new ArrayList<String>();
											List<User> userList = getUsersWithRole(roleList, sProcessId);
											for(int i=0; i<userList.size(); i++){
												String currentUser = userList.get(i).getUserName();
												allUsers.add(currentUser);
											}
											
											
											if(allUsers.indexOf(assignment)==-1){
												log.debug("Użytkownik '"+assignment+"' istenieje w systemie, ale nie posiada roli 'FZ - Pracownik spółki'. Proces przesylamy do kandelarii spolki");
												
												//Weryfikacja w kancelari spolki => 3
												kierunek = "3";
												assignment = "";
											}
										}
									}else{
										// With several rows, each login is mapped to the unit
										// symbols of its positions, and the code looks for a unit
										// held by every login. Duplicate USERIDs collapse into one
										// map key. Rows from a single user therefore leave one
										// login, the inner loop never runs, and the result is
										// kierunek 3.
										ArrayList<String> usersId = new ArrayList<String>();
										
										log.debug("Sprawdzamy czy tworcy naleza do jednego Działu, jesli tak wysylalmy tam proces");
										for(int i=0; i<results.size(); i++){
											usersId.add(results.get(i).get("USERID"));
										}
										
										HashMap<String, ArrayList<String>> unitMap = getAllOrganizationalUnitId(usersId);
										
										String wspolnyDzial = "";
										// HashMap key order decides which login counts as first.
										// The loop does not stop at the first common unit, so the
										// last common unit in the first login's list is the one
										// kept.
										Object[] usersLogin = unitMap.keySet().toArray();
										//Pobranie symboli poszczegolnych dzialow dla 1. uzytkownika
										ArrayList<String> firstUserUnitList = unitMap.get(usersLogin[0]);
										//Petla dzialow 1 uzytkownika
										l1:for(int i=0; i< firstUserUnitList.size(); i++){
											//rozpatrwana jednostka
											String testUserUnit = firstUserUnitList.get(i);

											//Petla dla innych uzytkownikow
											for(int j=1; j< usersLogin.length ; j++){
												//Petla po jednostkach uzytkownikow
												ArrayList<String> nextUserUnitList = unitMap.get(usersLogin[j]);
												//Sprawdzenie czy J znajduje sie w testUserUnit
												
												int pozycjaNaKtorejWystepujeSzukanaJd = nextUserUnitList.indexOf(testUserUnit);
												
												
												if(pozycjaNaKtorejWystepujeSzukanaJd == -1){
													continue l1;
												}else{
													//Jesli jest to sprawdzmy czy jest to ostatni uzytkownik
													if(j==usersLogin.length-1){
														//W tym przypadku oznacza to ze mamy wspolny dzial
														wspolnyDzial = testUserUnit;
														
														// The units found under that name are only logged
														// here; they are used for routing further below.
														OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
														List<OrganizationalUnit> organizationalUnitList = organizationalUnitFinder.findByName(wspolnyDzial, new String[]{});
														
														for(OrganizationalUnit organizationalUnit:organizationalUnitList){
															String orgName = organizationalUnit.getName();
															String orgSymbol = organizationalUnit.getSymbol();
															if(orgName==null){
																log.debug("orgName==null");
																continue;
															}
															if(orgSymbol==null){
																log.debug("orgSymbol==null");
																continue;
																
															}
															log.debug("Istnieje wspolny dzial, Nazwa: "+orgName + ", Symbol: "+orgSymbol);
														}
													}
												}
											}
										}
										
										// An empty value means no unit was common to all logins,
										// or only one distinct login was found.
										if(wspolnyDzial.equals("") || wspolnyDzial==null){
											log.debug("Nie istnieje wspolny dzial. Wyslamy do kancelari spolki");
											kierunek = "3";
										}else{
											log.debug("Poniewaz istnieje wspolny dzial (ID: '"+wspolnyDzial+"'). " +
											"Wysylamy do zadania 4 do wszystkich z danego dzialu");
											kierunek = "4";
											
											List<String> roles = new ArrayList<String>();
											roles.add("pracownikSpolki");
											
											// With a common unit, kierunek 4 goes to every
											// pracownikSpolki holder in each unit found under the
											// stored value, sub-units included through
											// getUsersWithRoleAndOu. Names are joined with ; and
											// null names are skipped. If no unit is found, the
											// assignment stays empty and the kierunek 4 default
											// below fills it with the company's pracownikSpolki
											// people.
											OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
											List<OrganizationalUnit> organizationalUnitList = organizationalUnitFinder.findByName(wspolnyDzial, new String[]{});
											
											for(OrganizationalUnit organizationalUnit:organizationalUnitList){
												//proba pobrania wszystkich pracownikow
												List<User> allUsers = getUsersWithRoleAndOu(organizationalUnit, roles);
												
												for(int i=0; i<allUsers.size(); i++){
													String oneUser = allUsers.get(i).getUserName();
													if(oneUser==null){
														log.debug("Pracownik: "+oneUser+" nie posiada przypisanej roli.");
													}else{
														if(oneUser!=null){
															if(!assignment.equals("")){
																assignment = assignment.concat(";");
															}
															assignment = assignment.concat(oneUser);
														}
													}
												}
												log.debug("Kierunek: "+kierunek + ", Assignment: ALL z dzialu: "+wspolnyDzial);	
											}
										}
									}
								}else{
									//Weryfikacja w kancelari spolki => 3
									kierunek = "3";
								}
							}else{
								//Weryfikacja w kancelari spolki => 3
								kierunek = "3";
							}
						}else{
							//Weryfikacja w kancelari spolki => 3
							kierunek = "3";
						}
					}
				}
			}
			
			if(!spolka.equals("")){
				if(rodzajFaktury.compareTo("Faktura do rozliczenia delegacji/ zaliczki")==0){
					//Weryfikacja w dziale spolki => 5
					kierunek = "5";
					// For a delegation invoice with a company, kierunek 5 goes to the login whose
					// number property equals kodpracownika, if that user holds a role with id
					// pracownikSpolki. An unknown number resets kodpracownika to WYBIERZ and gives
					// kierunek 3. A known user without that role also gives 3.
					String login = getUserLoginByUserNumber(idPracownika);
					
					if(login == null){
						log.debug("Przeslano bledny numer pracownika. Id pracownika: "+idPracownika);
						log.debug("Ustawienie wartosci pola Kod pracownika na wartosc: WYBIERZ");
						mapa.put("kodpracownika", "WYBIERZ");
						kierunek = "3";
					}else{
						log.debug("sprawdzamy czy użytkownik"+login+" posiada uprawnienie do zadania Weryfikacja w spółce (rola = pracownikSpolki)");
						
						RoleFinder roleFinder = FinderFactory.getRoleFinder();
						// Unlike getUsersWithRole, this check compares the role id only and does
						// not restrict roles to the process definition.
						List<Role> roleList = roleFinder.findByUserName(login);
						
						boolean roleExist = false;
						for(Role role:roleList){
							if(role.getRoleId().equals("pracownikSpolki")){
								assignment = login;
								roleExist = true;
							}
						}
						if(!roleExist){
							log.debug("Nie posiada uprawnien, przesylamy do 3. Weryfikacja w kancelarii spółki");
							//Weryfikacja w kancelari spolki => 3
							kierunek = "3";
						}
					}	
				}
			}

			//jesli faktura niepowiazana z ZZ, a spolka, dostawca i kod vat zostaly okreslone => 3
			String dostawca = conntextMap.get("dostawca").toString();
			// t1kodvat is set by the VAT step in execute. If it is missing, toString throws and
			// execute falls back to kierunek 2 for adminProc.
			String kodVat = conntextMap.get("t1kodvat").toString();
			
			log.debug("Rodzaj faktury: ".concat(rodzajFaktury).concat(", spolka: ").concat(spolka).concat(", dostawca: ").concat(dostawca).concat(", kod vat: ").concat(kodVat));
			// A not-linked invoice with company, supplier and VAT code all known goes to kierunek
			// 3.
			if(rodzajFaktury.compareTo("Faktura nie powiązana z zamówieniem zakupu")==0 && 
					spolka.compareTo("")!=0 && dostawca.compareTo("")!=0 && kodVat.compareTo("")!=0){
				//Weryfikacja w kancelari spolki => 3
				kierunek = "3";
			}

			//wyslac do kancelarii centralnej =>2
			if(spolka.compareTo("")==0 || dostawca.compareTo("")==0 || kodVat.compareTo("")==0){
				kierunek = "2";
				assignment = getAllUsersForRole("kancelariaCentralna", sProcessId);
			}


			// With a company known, per-kierunek defaults apply, each only when no assignment was
			// set earlier. Kierunek 7 and 6 take the ksiegowoscCentralna people, 5 and 4 the
			// pracownikSpolki people, 3 the kancelariaSpolki people, and 2 the kancelariaCentralna
			// users. The weryfikujacy fields are also filled for 7, 6, 5, 4 and 2.
			if(spolka.compareTo("")!=0){
				//Pobranie osob o rolach dla spolki
				String ksiegowy = P0031GetWindykator.PobierzOsobyPoRoli("ksiegowoscCentralna", spolka, sProcessId);			
				String pracownikSpolki = P0031GetWindykator.PobierzOsobyPoRoli("pracownikSpolki", spolka, sProcessId);	
				String kancelariaSpolki = P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolka, sProcessId);	
				
				//Ustawienie odpowiednich pol
				if(kierunek.compareTo("7")==0){
					if(assignment.compareTo("")==0){
						assignment = ksiegowy;
					}		
					mapa.put("ksiegowy", ksiegowy);
					mapa.put("weryfikujacy3", pracownikSpolki);
					mapa.put("weryfikujacy2", kancelariaSpolki);
					
					log.debug("Pobranie ksiegowych: ".concat(ksiegowy));
					log.debug("Pobranie pracownikow spolki: ".concat(pracownikSpolki));
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));
				}
				if(kierunek.compareTo("6")==0){
					if(assignment.compareTo("")==0){
						assignment = ksiegowy;
					}		
					
					mapa.put("weryfikujacy3", pracownikSpolki);
					mapa.put("weryfikujacy2", kancelariaSpolki);
					
					log.debug("Pobranie pracownikow spolki: ".concat(pracownikSpolki));
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));
				}
				if(kierunek.compareTo("5")==0 || kierunek.compareTo("4")==0){
					if(assignment.compareTo("")==0){
						assignment = pracownikSpolki;
					}		
				
					mapa.put("weryfikujacy2", kancelariaSpolki);
					log.debug("Pobranie pracownikow kancelarii spolki: ".concat(kancelariaSpolki));
				}
				if(kierunek.compareTo("3")==0){
					if(assignment.compareTo("")==0){
						assignment = kancelariaSpolki;
					}	
				}
				if(kierunek.compareTo("2")==0){
					if(assignment.compareTo("")==0){
						assignment = getAllUsersForRole("kancelariaCentralna",sProcessId);
					}
					
					mapa.put("weryfikujacy2", kancelariaSpolki);
				}
			}

			// A still-empty assignment falls back to every adminProc holder.
			if(assignment.compareTo("")==0){
				log.debug("Nie okreslono wykonawcy, przesylam do administratorow procesu");
				assignment = getAllUsersForRole("adminProc", sProcessId);
			}
			mapa.put("kierunek", kierunek);
			mapa.put("assignment", assignment);
			log.debug("Kierunek: ".concat(kierunek).concat(", Assignment: ").concat(assignment));
		}catch(Exception e){
			log.error(e.getMessage(),e);
			throw e;
		}
		return mapa;

	}
	
	/**
	 * Funkcja pobierajaca login dla podanego numeru pracownika
	 * 
	 * @param userNumber
	 * @return
	 */
	private static String getUserLoginByUserNumber(String userNumber) {
		// Looks users up by the number property and returns the user name of the first one found.
		// null means no match or a failed lookup, and getProcessDirection treats it as an invalid
		// employee code.
		log.trace("************************* getUserLoginByUserNumber execute() ********************");	
		String login = null;
		try{
			UserFinder userFinder = FinderFactory.getUserFinder();
			List<User> userList = userFinder.findByProperty("number", userNumber, null, null, new String[]{});
			
			if(userList!=null && userList.size()!=0){
				login = userList.get(0).getUserName();
			}
		}catch(Exception e){
			log.error(e.getMessage(),e);
		}
		
		return login;
	}
	
	/**
	 * Funkcja sluzaca do parowania linii faktury z otwartymi dokumentami przyjecia (PZ)
	 * 
	 * @param processId
	 * @param activityId
	 * @return lista sparowanych pozycji PZ lub null
	 */
	private static ArrayList<HashMap<String,String>> autoMergerPz(
			String spolka, 
			String nrDostawcy, 
			String iloscParam, 
			String wartoscParam, 
			String jMiaryParam, 
			String processId,
			String activityId,
			double wartoscZNaglowka){

		// Returns the matched PZ records under display keys, or null when nothing matched, several
		// combinations fit, or an error occurred. Along the way it sets statusParowania to
		// describe the outcome. Invoice lines are grouped per unit of measure and matched first
		// against ADVICE_ID groups, then against INV_DOC_NO groups, and the chosen records are
		// saved for the process.
		log.trace("************************* automaticMergerPz execute() ********************");
		
		boolean wystepujeKilkaKombinacji = false;
		
		// sprawdzWartosc stays true throughout; only quantity checking can be switched off.
		// procFakConfig record 5 with configVal Wartość, in any letter case, turns it off.
		boolean sprawdzWartosc = true;
		boolean sprawdzIlosc = true;
		
		boolean pominParowanie = false;
		
		List<Record> records1 =  VRecord.getRecordsWhere("procFakConfig","configId", "5");
		String configVal = "";
		if(records1.size() > 0){
			Record rec = records1.get(0);
			
			if(rec!=null){
				
				configVal = records1.get(0).getValue("configVal").toString();
				log.debug("Automatyczne parowanie config: "+configVal);
				
				if(configVal.compareToIgnoreCase("Wartość")==0){
					log.debug("Ustawienie sprawdz ilosc = false");
					sprawdzIlosc = false;
				}
			}
		}else{
			log.debug("Brak ustawien dla Automatycznego parowania. Ustawienie automatyczne: SprawdzWartosc =true, sprawdzIlosc=true");
		}
		
		
		ArrayList<HashMap<String,String>> pzList = null;
		try{
			HashMap<String,double[]> adviceId_wartoscIlosc = null;
			HashMap<String,double[]> invDocNo_wartoscIlosc = null;

			//Pobranie danych o pz z ifs
			Connection connection = null;
			try {

				// Both groupings share one connection, which is released in finally. If the first
				// query fails, the second one does not run and both maps may stay null, which the
				// check below allows for.
				connection = IntegrationIFS.getConnection();
					
				adviceId_wartoscIlosc = 
					getAdviceId_iloscWartosc(connection, spolka, nrDostawcy);
				log.debug("Ilosc pz adviceId_wartoscIlosc = "+adviceId_wartoscIlosc.size());
				
				invDocNo_wartoscIlosc = 
					getInvDocNo_iloscWartosc(connection, spolka,  nrDostawcy );
				log.debug("Ilosc pz getInvDocNo_iloscWartosc = "+invDocNo_wartoscIlosc.size());
			} catch(Exception e) {
				log.error(e.getMessage(), e);
			}finally{
				IntegrationIFS.disconnect(connection);
			}
			//pobieranie ilosci i wartosci pogrupowanych po j.miary
			HashMap<String,double[]> jednostkaIloscWartosc = new HashMap<String,double[]>();
			// Lines are matched up by index, so split keeps empty entries. A line counts only when
			// its checked columns are non-empty and parse. Values are parsed as given, so a comma
			// decimal such as 10,5 fails and the line is skipped. Example: units kg;kg;szt,
			// quantities 2;3;1 and values 10;15;4 give kg {5, 25} and szt {1, 4}.
			String[] iloscTab = iloscParam.split(";",-1);
			String[] wartoscTab = wartoscParam.split(";",-1);
			String[] jMiaryTab = jMiaryParam.split(";",-1);
			
			for(int i=0;i<jMiaryTab.length;i++){

				if((!sprawdzIlosc || (iloscTab.length>i && iloscTab[i].compareTo("")!=0)) && 
						(!sprawdzWartosc || (wartoscTab.length>i && wartoscTab[i].compareTo("")!=0))){	
		
						String jednostka = jMiaryTab[i];
						
						double fIlosc= 0;
						double fWartosc = 0;
						
						try {
							if(sprawdzIlosc){
								fIlosc = Double.valueOf(iloscTab[i]);
							}
							
							if(sprawdzWartosc){
								fWartosc = Double.valueOf(wartoscTab[i]);
							}
						} catch (NumberFormatException e) {
							log.error(e.getMessage());
							continue;
						}
						double[] ilosc_wartosc = {fIlosc, fWartosc};

						double[] oldVal = jednostkaIloscWartosc.get(jednostka);
						if(oldVal != null){
							if(sprawdzIlosc){
								ilosc_wartosc[0] = ilosc_wartosc[0] + oldVal[0];
							}
							
							if(sprawdzWartosc){
								ilosc_wartosc[1] = ilosc_wartosc[1] + oldVal[1];
							}
						}
						jednostkaIloscWartosc.put(jednostka, ilosc_wartosc);
				}
			}
			
			//Proba parowania dla adviceid
			//Proba parowania dla invDocNo
			if((adviceId_wartoscIlosc != null && adviceId_wartoscIlosc.size()>0) ||
					(invDocNo_wartoscIlosc != null && invDocNo_wartoscIlosc.size()>0)){
				
				// With no usable lines, procFakConfig record 6 equal to NIE skips matching and
				// sets a status. Any other value matches the header net value as a single
				// pseudo-unit. With no record 6 the map stays empty, paruj finds nothing, and the
				// run ends as not matched.
				if(jednostkaIloscWartosc.isEmpty()){
					
					log.debug("Brak linii w tabeli Linie faktury..sprawdzam czy parować po wartosci netto");
				
					List<Record> records =  VRecord.getRecordsWhere("procFakConfig","configId", "6");
					String parowaniePoWartosci = "";
					if(records.size() > 0){
						Record rec = records.get(0);
						
						if(rec!=null){
							
							parowaniePoWartosci = rec.getValue("configVal").toString();
							log.debug("Parowanie po wartosci: "+parowaniePoWartosci);
						}
						
						if(parowaniePoWartosci.compareToIgnoreCase("NIE")==0){
							//Parowanie pominac
							log.debug("Nie parujemy po wartości. Parowanie zostanie pominięte.");
							pominParowanie = true;
							
							if((adviceId_wartoscIlosc != null && adviceId_wartoscIlosc.size()==0) &&
							(invDocNo_wartoscIlosc != null && invDocNo_wartoscIlosc.size()==0)){
								statusParowania = "Brak podanych linii faktur w readsoft, brak otwartych dokumentów PZ";
							}else{
								statusParowania = "Brak podanych linii faktur w readsoft, pomimo dostępnych otwartych dokumentów PZ";
							}
							
						}else{
							//Parowanie po wartosci
							log.debug("Parujemy po wartości. Pobieramy wartość faktury");
							
							double ilosc = 0;
							double[] ilosc_wartosc = {ilosc, wartoscZNaglowka};
							// The header net value becomes the target under a fixed pseudo-unit
							// key with quantity 0. Quantity checking is switched off so that paruj
							// compares values only.
							jednostkaIloscWartosc.put("Pelna wartosc netto faktury", ilosc_wartosc);			
							sprawdzIlosc = false;
						}	
					}else{
						log.debug("Brak ustawien dla Automatycznego parowania (brak confiId=6). Nie parujemy po wartosci");
					}
					
				}	
				
				if(!pominParowanie){
					/*
					 * Parowanie najpierw z liniami pogrupowanymi po ADVICE_ID,
					 * a jesli sie nie uda - z liniami pogrupowanymi po INV_DOC_NO
					 */
					
					log.debug("1. Proba parowania z liniami ktore zostaly pogrupowane po 'ADVICE_ID'");
					// ADVICE_ID groups are tried first. INV_DOC_NO groups are tried only when that
					// attempt finds no match and no ambiguity. paruj returns null for ambiguity
					// and an empty list for no match.
					ArrayList<String> podpieteAdviceId = paruj(jednostkaIloscWartosc, adviceId_wartoscIlosc, sprawdzWartosc, sprawdzIlosc);
					//Jesli wystepuje kilka kombinacji nie parujemy zadnej
					if(podpieteAdviceId==null){
						wystepujeKilkaKombinacji = true;
					}
					if(!wystepujeKilkaKombinacji && podpieteAdviceId.size() >0){
						log.debug("Udalo sie sparowac z liniami pogrupowanymi po 'ADVICE_ID'");
						
						ArrayList<HashMap<String, String>> pzListBuf = getAdviceIdPos(podpieteAdviceId,spolka,nrDostawcy);
						
						if(pzListBuf!=null){
							
							pzList = new ArrayList<HashMap<String, String>>();
							
							// Copies the columns returned by the position query into the display
							// keys that execute reads later, such as J. miary, Ilość and Nr ZZ.
							// The Nowa values start equal to the fetched quantity and unit price.
							for(int k=0; k< pzListBuf.size(); k++){
								HashMap<String, String> oneRec = new HashMap<String, String>();							
								oneRec.put("Nr ZZ",pzListBuf.get(k).get("nrZamowieniaZakupu"));
								oneRec.put("Nr poz",pzListBuf.get(k).get("nrPoz"));
								oneRec.put("Nr wagonu/dok. przyjecia",pzListBuf.get(k).get("nrWag"));
								oneRec.put("Nazwa pozycji",pzListBuf.get(k).get("nazwaPoz"));
								oneRec.put("J. miary",pzListBuf.get(k).get("jednostkaM"));
								oneRec.put("Id awiza",pzListBuf.get(k).get("idAwiza"));
								oneRec.put("Ilość",pzListBuf.get(k).get("ilosc"));
								oneRec.put("Nowa ilość",pzListBuf.get(k).get("ilosc"));
								oneRec.put("Cena jedn.",pzListBuf.get(k).get("cenaJ"));
								oneRec.put("Nowa cena jedn.",pzListBuf.get(k).get("cenaJ"));

								pzList.add(oneRec);
							}
							
							//Zapis pz do bazy danych
							boolean stat = DbFunction.savePzDataToDb(processId, nrDostawcy,false, pzList);
							if(stat){
								log.debug("Poprawny zapis do bazy danych");
								statusParowania = "Udało się sparować z liniami pogrupowanymi po 'ADVICE_ID'";
							}else{
								log.debug("Niepoprawny zapis do bazy danych");
								statusParowania = "Niepoprawny zapis do bazy danych";
							}
						}else{
							log.warn("Nie pobrano pz po ADVICE_ID");
							podpieteAdviceId.clear();
						}	
					}else if(!wystepujeKilkaKombinacji){
						log.debug("NIE Udalo sie sparowac z liniami pogrupowanymi po 'ADVICE_ID'");
						// A time-out status set inside paruj is kept rather than replaced by the
						// generic failure text.
						if(statusParowania.compareTo("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania") !=0){
							statusParowania = "NIE Udało się sparować z liniami pogrupowanymi po 'ADVICE_ID'";
						}
						//Czyszczenie tablicy gdy nie ma pasujacych rekordow
						podpieteAdviceId.clear();
						
						log.debug("2. Proba parowania z liniami ktore zostaly pogrupowane po 'INV_DOC_NO'");
						ArrayList<String> podpieteInvDocNo = paruj(jednostkaIloscWartosc, invDocNo_wartoscIlosc, sprawdzWartosc, sprawdzIlosc);
						//Jesli wystepuje kilka kombinacji nie parujemy zadnej
						if(podpieteInvDocNo==null){
							wystepujeKilkaKombinacji = true;
						}
						
						if(!wystepujeKilkaKombinacji && podpieteInvDocNo.size() > 0){
							log.debug("Udalo sie sparowac z liniami pogrupowanymi po 'INV_DOC_NO'");

							// An INV_DOC_NO match is fetched, converted and saved the same way as
							// an ADVICE_ID match, with its own status text.
							ArrayList<HashMap<String, String>> pzListBuf = getInvDocNoPos(podpieteInvDocNo, spolka,nrDostawcy);

							if(pzListBuf!=null){
								
								pzList = new ArrayList<HashMap<String, String>>();
								for(int k=0; k< pzListBuf.size(); k++){
									HashMap<String, String> oneRec = new HashMap<String, String>();
																		
									oneRec.put("Nr ZZ",pzListBuf.get(k).get("nrZamowieniaZakupu"));
									oneRec.put("Nr poz",pzListBuf.get(k).get("nrPoz"));
									oneRec.put("Nr wagonu/dok. przyjecia",pzListBuf.get(k).get("nrWag"));
									oneRec.put("Nazwa pozycji",pzListBuf.get(k).get("nazwaPoz"));
									oneRec.put("J. miary",pzListBuf.get(k).get("jednostkaM"));
									oneRec.put("Id awiza",pzListBuf.get(k).get("idAwiza"));
									oneRec.put("Ilość",pzListBuf.get(k).get("ilosc"));
									oneRec.put("Nowa ilość",pzListBuf.get(k).get("ilosc"));
									oneRec.put("Cena jedn.",pzListBuf.get(k).get("cenaJ"));
									oneRec.put("Nowa cena jedn.",pzListBuf.get(k).get("cenaJ"));
									
									pzList.add(oneRec);
								}
								//Zapis pz do bazy danych
								boolean stat = DbFunction.savePzDataToDb(processId, nrDostawcy,false, pzList);
								if(stat){
									log.debug("Poprawny zapis do bazy danych");
									statusParowania = "Udało się sparować z liniami pogrupowanymi po 'INV_DOC_NO'";
								}else{
									log.debug("Niepoprawny zapis do bazy danych");
									statusParowania = "Niepoprawny zapis do bazy danych";
								}
							}else{
								log.warn("Nie pobrano pz po INV_DOC_NO");
								podpieteAdviceId.clear();
							}	
						}else{
							log.debug("NIE Udalo sie sparowac z liniami pogrupowanymi po 'INV_DOC_NO'");
							if(statusParowania.compareTo("System pominął automatyczne parowanie. Został przekroczony maksymalny czas parowania") !=0){
								statusParowania = "NIE Udało się sparować z liniami pogrupowanymi po 'INV_DOC_NO'";
							}
							if(podpieteInvDocNo!=null){
								//Czyszczenie tablicy gdy nie ma pasujacych rekordow
								podpieteInvDocNo.clear();	
							}
						}
					}

					// When several combinations fit, no records are returned, and the reason is
					// written both as a process comment and as the status.
					if(wystepujeKilkaKombinacji){
						DBManagement dbm = new DBManagement();
						Date dDate = new Date();
						Long lTime = dDate.getTime();
						
						String msg= "System pominął automatyczne parowanie."
							+" Odnalazł kilka kombinacji parowania";
						CommentsTable ctComment = new CommentsTable(
								processId, 
								activityId,
								"admin", 
								msg,
								lTime);
						dbm.addComments(ctComment);
						
						statusParowania = "System pominął automatyczne parowanie.";
						statusParowania = statusParowania + " System odnalazł kilka kombinacji parowania";
					}
				}

			}else{
				// No open PZ groups exist for this company and supplier, so nothing is matched.
				// The status also notes when the invoice had no usable lines.
				log.debug("Pomijamy automatyczne parowanie");
				statusParowania = "Brak otwartych dokumentów PZ";
								
				if(jednostkaIloscWartosc.isEmpty()){
					statusParowania = "Brak podanych linii faktur w " +
							"readsoft, brak otwartych dokumentów PZ";
				}
			}
			
		}
		catch(Exception e){
			log.error(e.getMessage(),e);
		}
		return pzList;
	}
	
	public void getAllOrganizationalUnitIdTEST(String a){
		ArrayList<String> allUsers = new ArrayList<String>();
		
		com.valdador.pwfl.administration.user.UserFinder userFinder = FinderFactory.getUserFinder();
		List<User> userList = userFinder.findByOU("36");
		
		for(int x=0;x< userList.size(); x++){
			allUsers.add(userList.get(x).getUserName());
		}

		
		List<Map<String,String>> s = new ArrayList<Map<String,String>>();
		String[] ab = {"4H544", "40110", "4H111"};
		for(int i=0; i< ab.length; i++){
			Map<String,String> b = new HashMap<String,String>();
			b.put("nrZamowieniaZakupu", ab[i]);
			s.add(b);
		}
		
		
	}

	
	
	
	/**
	 * Maps each login to the unit symbols of its positions, which are loaded together with
	 * organizationalUnit. Positions without a unit are skipped, and a repeated login overwrites
	 * its own entry.
	 */
	private static HashMap<String, ArrayList<String>> getAllOrganizationalUnitId(ArrayList<String> usersId){
		
		//Utworzenie hashmapy dla ktorej kluczem bedzie login uzytkownika
		//Wartoscia bedzie lista wszystkich jednostek organizacyjnych do ktorego przynalezy uzytkownik
		HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();
		
		for(int i=0; i<usersId.size(); i++){
			
			String sPracownik = usersId.get(i);
			
			PositionFinder positionFinder = FinderFactory.getPositionFinder();
			List<Position> positions = positionFinder.findByUserName(sPracownik, new String[]{"organizationalUnit"});
			
			ArrayList<String> orgUnit = new ArrayList<String>();
			for(Position position : positions ){
				OrganizationalUnit ou = position.getOrganizationalUnit();
				//Dodanie informacji o jednostce organizacyjnej do list
				if(ou != null){
					String ouSymbol = ou.getSymbol();
					orgUnit.add(ouSymbol);
				}
			}
			
			results.put(sPracownik, orgUnit);
		}

		return results;

	}
	
	/**
	 * Funkcja odpowiedzialna za obsluge faktury korekty
	 * 
	 * @param conntextMap
	 * @param sProcessId 
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static void obslugaFakturyKorekta(Map conntextMap, String sProcessId) throws Exception {
		// Reuses the line table of the original invoice for a correction. The original is found
		// through pm_idx_zlom_fak by company, supplier, the booked flag Tak and an nrfak equal to
		// the correction's reference, and every variable of the matching processes is loaded into
		// processData. NPZ lines whose pseudo code starts with kor are taken with negated values.
		// If their sum equals the header net value, they replace the context's line table and
		// kierunek becomes 7; otherwise only kierunek 5 is set. A missing reference, company,
		// supplier or original ends the method without changes.
		try {

			String nrRef = (String) conntextMap.get("nrreffak");
			String spolkaStr = conntextMap.get("spolka").toString();
			String dostawca = conntextMap.get("dostawca").toString();
			
			if (nrRef.compareTo("") == 0 || spolkaStr.compareTo("") == 0 || dostawca.compareTo("") == 0 ) {
				return;
			}
			
			log.debug("Obsluga faktury korekty. Zmiana MANTIS:596");
			
			//Pobranie informacji o fakturze pierwotnej, z ktora jest powiazana faktura korygujaca.
			/*
			 * Warunki:
			 * 	-spolka = nazwa firmy
			 * 	-dostawca = id dostawcy
			 *  -fakturaZaksiegowana = Tak
			 *  -nrfak = nr ref faktury korygujacej
			 */
			

			String query = 
					"select variabledefinitionid, variablevaluevchar from processdata where process in("
					+"select process from processdata where variablevaluevchar in("
					+"select processid from pm_idx_zlom_fak where spolka = '@spolka@' " +
							"and fakturaZaksiegowana ='@fakturaZaksiegowana@' and dostawca = '@dostawca@' and nrfak = '@nrfak@'"
		   			+")"
		   			+")";

					query = query.replace("@spolka@", escapeSql(spolkaStr));
					// The booked flag is the fixed value Tak, so only originals marked as booked
					// in the index are considered.
					query = query.replace("@fakturaZaksiegowana@", "Tak");
					query = query.replace("@dostawca@", escapeSql(dostawca));
					query = query.replace("@nrfak@", escapeSql(nrRef));
					
					ArrayList<HashMap<String,Object>>  result = P00031Util.executeQuery(query);

					//Jesli pusta lista
					if(result ==null || result.size()==0){
						log.debug("Nie znaleziono faktury pierwotnej. Pomijamy analizę refaktury");
						return;
					}
					//Pobranie danych faktury pierwotnej
					HashMap<String, Object> processData = new HashMap<String,Object>();
					// If several processes match, rows for the same variable id overwrite each
					// other, and the last row read wins.
					for (HashMap<String, Object> hashMap : result) {
						String key = (String) hashMap.get("variabledefinitionid");
						String value = (String) hashMap.get("variablevaluevchar");
						processData.put(key,value);
					}

					//Przeszukanie tablicy linie faktury => zeby uzyskac rekordy NPZ
					
					Map<String,String> conditions = new HashMap<String,String>();
					log.debug("Weryfikacja tabeli linie faktury - pobranie rekordów NPZ'towych");
					conditions.put("t3typlinii", "NPZ");
					
					// The same twenty line-table columns that execute fills; both filters below
					// work on them.
					String[] colIDs = {"t3idliniivat","t3jednomiary","t3ilosc","t3cenajednnetto","t3wartoscnetto",
				    "t3typlinii","t3pseudo","t3akonto","t3bmpk","t3ccode","t3dasort","t3eobiekt","t3fcode","t3gcode",
					"t3hcode","t3iproj","t3jhandl","t3zlecrobocze","t3idklienta","t3uwagi"};

					Map<String, Object> filteredActivityMap = DynamicTableFunctions.findRecordsAllConditions(processData,
							colIDs,
							conditions);
					
					//Pozostawienie jedynie linii NPZ z pseudokodem zaczynajacym sie od KOR
					log.debug("Wylimnowanie z lin npz'towych pozycyji nie będących korekta ( pseudokod!=kor*)");
					String t3pseudo = filteredActivityMap.get("t3pseudo").toString();
					String[] pseudokodyTab = t3pseudo.split(";");
					
					String psueudokodCondition = "";
					List<String> zmiennaPomocnicza = new ArrayList<String>();
					// Keeps pseudo codes that start with kor in any letter case, joined with ;.
					// Repeats after the first kept code are dropped, so KOR1;X;kor2;kor2 gives
					// KOR1;kor2. The result is passed as the t3pseudo condition of the second
					// filter. If no such code exists, the method ends.
					for(int i=0; i< pseudokodyTab.length; i++){
						String pseudokor = pseudokodyTab[i].toLowerCase();
						//Zapewnienie jedynie NPZ KOR*
						if(pseudokor.indexOf("kor") == 0 ){

							if(psueudokodCondition.compareTo("")==0){	
								psueudokodCondition = pseudokodyTab[i];
							}else{
								//zapewnienie unikalnych wartosci
								if(zmiennaPomocnicza.indexOf(pseudokodyTab[i]) == -1){
									zmiennaPomocnicza.add(pseudokodyTab[i]);
									psueudokodCondition = psueudokodCondition +";"+ pseudokodyTab[i];
								}
							}
						}
					}
					if(psueudokodCondition.compareTo("")==0){
						log.debug("Brak pseudokodów kor* w tabeli \"linie faktury\" faktury pierwotnej");
						return;
					}
					
					log.debug("Ponowne przesukanie danych dla warunku psueudokodCondition= "+psueudokodCondition);
						
					conditions = new HashMap<String,String>();
					conditions.put("t3pseudo", psueudokodCondition); 
					filteredActivityMap = DynamicTableFunctions.findRecordsAllConditions(
							filteredActivityMap,
							colIDs,
							conditions);
					
					
					log.debug("Sprawdzenie czy sumaryczna wartosc linii NPZ KOR*(z przeciwnym znakiem) jest rowna kwocie z naglowka");
					
					log.debug("Kwoty z tabeli po średnikach: "
					+(String)filteredActivityMap.get("t3wartoscnetto"));
					
					log.debug("Ceny jednostkowe z tabeli po średnikach: "
							+(String)filteredActivityMap.get("t3cenajednnetto"));
					
					String[] cenaJdTab = null;
					String[] kwotaNettoTab = null;

					// A missing price column ends the analysis. A null price column only makes
					// every negated price 0.0. A missing or null value column also ends the
					// analysis.
					if(!filteredActivityMap.containsKey("t3cenajednnetto")){
						log.warn("W zmiennej mapie filteredActivityMap brakuje zmiennej t3cenajednnetto. Pomijamy dalsza analize faktury korekty");
						return;
					}

					Object cenaJdTabBuf = filteredActivityMap.get("t3cenajednnetto");
					if(cenaJdTabBuf == null){
						log.debug("W rekordach nie podano ceny jednostkowej");
					}else{
						cenaJdTab = cenaJdTabBuf.toString().split(";");
					}
					if(!filteredActivityMap.containsKey("t3wartoscnetto")){
					
						log.warn("W zmiennej mapie filteredActivityMap brakuje zmiennej t3wartoscnetto. Pomijamy dalsza analize faktury korekty");
						return;
					}
					Object kwotaNettoBuf = filteredActivityMap.get("t3wartoscnetto");

					if(kwotaNettoBuf == null){
						log.debug("W rekordach nie podano wartości netto. Pomijamy dalszą analize faktury korekty");
						return;
					}
					kwotaNettoTab = kwotaNettoBuf.toString().split(";");

					double sumKwotaNettoKorekty = 0;
					String t3cenajednnetto = "" ;
					String t3wartoscnetto = ""; 
					// Each net value and unit price is negated, and empty entries become 0.0. For
					// example, KOR lines 100 and -20 give -100.0;20.0 with a sum of -80.0, which
					// must equal kwnetto once both are rounded to 2 places.
					for(int i=0; i<kwotaNettoTab.length; i++ ){
						//pojedyncza kwota

						double kwotaNetto = 0;
						if(kwotaNettoTab[i].compareTo("")!=0){
							//przeciwy znak kwoty dla pozycji KOR
							kwotaNetto = -1*Double.valueOf(kwotaNettoTab[i]);
						}
						//wyliczenie sumy
						sumKwotaNettoKorekty  = sumKwotaNettoKorekty +kwotaNetto;

						//przemnozenie ceny jednostkowej przez -1 dla KOR
						double cenaJd = 0;
						if(cenaJdTab!=null && cenaJdTab.length>i && cenaJdTab[i].compareTo("")!=0){
							//przeciwy znak kwoty dla pozycji KOR
							cenaJd = -1*Double.valueOf(cenaJdTab[i]);
						}

						if(i<kwotaNettoTab.length-1){
							t3wartoscnetto += kwotaNetto +";";
							t3cenajednnetto += cenaJd +";";
						}else{
							t3wartoscnetto += kwotaNetto;
							t3cenajednnetto += cenaJd;
						}
					}
					
					log.debug("NEW t3cenajednnetto: "+t3cenajednnetto);
					log.debug("NEW t3wartoscnetto: "+t3wartoscnetto);
					filteredActivityMap.put("t3cenajednnetto", t3cenajednnetto);
					filteredActivityMap.put("t3wartoscnetto", t3wartoscnetto);
					
					double kwnetto = P00031Util.Round(Double.valueOf(conntextMap.get("kwnetto").toString()), 2);
					sumKwotaNettoKorekty = P00031Util.Round(sumKwotaNettoKorekty, 2);

					log.debug("Suma wartosci netto korekty z tabeli faktury pierwotnej z przeciwnym znakiem: "+sumKwotaNettoKorekty);
					log.debug("Kwota netto z naglowka faktury: "+kwnetto);

					int kierunekProcesu = 0;
					//jesli kwotna netto z naglowka jest rowna sumie kwot korygowanych z linii NPZ faktury pierwotnej
					if(kwnetto == sumKwotaNettoKorekty){
						log.debug("Kwotna netto z naglowka jest rowna sumie kwot KOR z tabeli linie faktury."
								+" Kopiuje linie NPZ KOR do tabeli linie fak");

						conntextMap.putAll(filteredActivityMap);
						kierunekProcesu=7;
					}else{
						log.debug("Wartosci nie sa rowne. Nie kopiujemy tabeli linie FAKTURY");
						kierunekProcesu=5;
					}
					
					String ksiegowy = P0031GetWindykator.PobierzOsobyPoRoli("ksiegowoscCentralna", spolkaStr, sProcessId);			
					// The original process's weryfikujacy3 is reused. A missing entry throws and
					// is rethrown to execute. An empty one is replaced by all pracownikSpolki
					// people of the company.
					String pracownikSpolki = processData.get("weryfikujacy3").toString();
					
					//jesli nie pobrano pracownika spolki zostana pobrani wszyscy uzytkownicy o roli pracownikSpolki
					if(pracownikSpolki.compareTo("")==0){
						log.debug("Nie pobrano weryfikujacego z faktury oryginalnej. Pobieramy wszystkich o roli pracownikSpolki");
						pracownikSpolki=P0031GetWindykator.PobierzOsobyPoRoli("pracownikSpolki", spolkaStr, sProcessId);
					}
					
					String kancelariaSpolki = P0031GetWindykator.PobierzOsobyPoRoli("kancelariaSpolki", spolkaStr, sProcessId);
					
					//Ustawienie odpowiednich pol
					String assignment = "";				

					// Kierunek 7 assigns the ksiegowoscCentralna people and kierunek 5 assigns the
					// verifier found above. Both also set weryfikujacy2 and weryfikujacy3.
					if(kierunekProcesu==7){
						if(assignment.compareTo("")==0){
							conntextMap.put("assignment", ksiegowy);
						}
						conntextMap.put("ksiegowy", ksiegowy);
						conntextMap.put("weryfikujacy3", pracownikSpolki);
						conntextMap.put("weryfikujacy2", kancelariaSpolki);
						
						conntextMap.put("kierunek", "7");
						log.debug("Pobranie ksiegowych: "+ksiegowy);
						log.debug("Pobranie pracownikow spolki: "+pracownikSpolki);
						log.debug("Pobranie pracownikow kancelarii spolki: "+kancelariaSpolki);
						log.debug("Proces zostanie przeslany do zadania: 7. Weryfikacja i księgowanie faktury w IFS");
					}
					if(kierunekProcesu==5){
						if(assignment.compareTo("")==0){
							conntextMap.put("assignment", pracownikSpolki);
						}

						conntextMap.put("weryfikujacy3", pracownikSpolki);
						conntextMap.put("weryfikujacy2", kancelariaSpolki);
						
						conntextMap.put("kierunek", "5");
						log.debug("Pobranie pracownikow kancelarii spolki: "+kancelariaSpolki);
						log.debug("Proces zostanie przeslany do zadania: 5. Weryfikacja w spółce (bez ZZ), do: "+assignment);
					}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Aggregates open PZ rows per ADVICE_ID into {quantity, value}, using the caller's connection,
	 * which it does not close. Each row's value is ILOSC times CENAJ after P00031Util.Round to 2
	 * places, and the running sums pass through Round to 4 places; rows (A, 2, 1.5) and (A, 3, 2)
	 * give A {5, 9.0}. An unparsable number skips its row, but a null one throws out of the
	 * method.
	 */
	private static HashMap<String,double[]> getAdviceId_iloscWartosc(
			Connection connection, String spolka, String nrDostawcy) 
	throws SQLException, Exception{
		HashMap<String, double[]> result = new HashMap<String, double[]>();

		String query= P00031Util.getQueryFromDB("zlom_fak","Zad aut 1, automatyczne parowanie, dane do parowania - 1");
		
		query = query.replace("@nr_dostawcy@", escapeSql(nrDostawcy));
		query = query.replace("@spolka@", escapeSql(spolka));

		List<Map<String, String>> queryResult = IntegrationIFS.executeQuery(connection,query);
		
		for (int i = 0; i < queryResult.size(); i++) {
			String adviceId = queryResult.get(i).get("ADVICE_ID");
			String ilosc = queryResult.get(i).get("ILOSC");
			String  cenaJ = queryResult.get(i).get("CENAJ");

			double dIlosc = 0;
			double dWartosc = 0;

			try {
				dIlosc = Double.valueOf(ilosc);
				double cenaj = Double.valueOf(cenaJ);
				dWartosc = Double.valueOf(dIlosc*cenaj);
				dWartosc = P00031Util.Round(dWartosc, 2);
			} catch (NumberFormatException e) {
				log.error(e.getMessage(),e);
				continue;
			}
			double[] ilosc_wartosc = {dIlosc, dWartosc};		

			double[] oldVal = result.get(adviceId);
			if(oldVal != null){
				ilosc_wartosc[0] = ilosc_wartosc[0] + oldVal[0];
				ilosc_wartosc[1] = ilosc_wartosc[1] + oldVal[1];
			}

			ilosc_wartosc[0] = P00031Util.Round(ilosc_wartosc[0], 4);
			ilosc_wartosc[1] = P00031Util.Round(ilosc_wartosc[1], 4);
			
			result.put(adviceId, ilosc_wartosc);
		}
		return result;
	}
	
	private static ArrayList<HashMap<String,String>> getAdviceIdPos(ArrayList<String> adviceIdList,
									String spolka,
									String nrDostawcy) throws Exception{

		String adviceIdInArg = "'";
		ArrayList<HashMap<String,String>> returnResult = null;
		log.debug("Zbudowanie argumentu dla wyrazenia SQL in(args)");
		for(int i=0; i<adviceIdList.size(); i++){
			adviceIdInArg = adviceIdInArg + escapeSql(adviceIdList.get(i));
			if (i == adviceIdList.size() - 1) {
				adviceIdInArg = adviceIdInArg.concat("'");
			}else{
				adviceIdInArg = adviceIdInArg.concat("', '");
			}
		}
		log.debug("SQL in(args). args = " + adviceIdInArg);

		String query= P00031Util.getQueryFromDB("zlom_fak","Zad aut 1, automatyczne parowanie, pobierz pz po adviceId");
				
		query = query.replace("@nr_dostawcy@", escapeSql(nrDostawcy));
		query = query.replace("@spolka@", escapeSql(spolka));
		query = query.replace("@inargs@", adviceIdInArg);
		
		List<Map<String, String>> queryResult = IntegrationIFS.executeQuery(query);
		
		returnResult = new ArrayList<HashMap<String,String>>();
		for(Map<String, String> map:queryResult){
			HashMap<String, String> oneHashMap = new HashMap<String, String>();
			
			oneHashMap.putAll(map);
			returnResult.add(oneHashMap);

		}
		return returnResult;
	}
	
	/**
	 * Same aggregation as getAdviceId_iloscWartosc, but keyed by INV_DOC_NO and using the second
	 * stored query. paruj searches these groups only when the ADVICE_ID groups gave no match.
	 */
	private static HashMap<String,double[]> getInvDocNo_iloscWartosc(
			Connection connection, String spolka, String nrDostawcy) 
	throws SQLException, Exception{
		HashMap<String, double[]> result = new HashMap<String,double[]>();
		String query= P00031Util.getQueryFromDB("zlom_fak","Zad aut 1, automatyczne parowanie, dane do parowania - 2");
		
		query = query.replace("@nr_dostawcy@", escapeSql(nrDostawcy));
		query = query.replace("@spolka@", escapeSql(spolka));
		
		List<Map<String, String>> queryResult = IntegrationIFS.executeQuery(connection,query);
		
		
		for(int i=0; i<queryResult.size(); i++){
			String invDocNo = queryResult.get(i).get("INV_DOC_NO");
			String ilosc = queryResult.get(i).get("ILOSC");
			String cenaJ = queryResult.get(i).get("CENAJ");

			double dIlosc = 0;
			double dWartosc = 0;

			try {
				dIlosc = Double.valueOf(ilosc);
				double cenaj = Double.valueOf(cenaJ);
				dWartosc = Double.valueOf(dIlosc*cenaj);

				dWartosc = P00031Util.Round(dWartosc, 2);
			} catch (NumberFormatException e) {
				log.error(e.getMessage(),e);
				continue;
			}
			double[] ilosc_wartosc = {dIlosc, dWartosc};

			double[] oldVal = result.get(invDocNo);
			if(oldVal != null){
				ilosc_wartosc[0] = ilosc_wartosc[0] + oldVal[0];
				ilosc_wartosc[1] = ilosc_wartosc[1] + oldVal[1];
			}
			//zaokraglenie wartosci
			ilosc_wartosc[0] = P00031Util.Round(ilosc_wartosc[0], 4);
			ilosc_wartosc[1] = P00031Util.Round(ilosc_wartosc[1], 4);
			result.put(invDocNo, ilosc_wartosc);
		}
		return result;
	}
	
	/**
	 * Counterpart of getAdviceIdPos for INV_DOC_NO values, using its own stored query with the
	 * same placeholders.
	 */
	private static ArrayList<HashMap<String,String>> getInvDocNoPos(ArrayList<String> invDocNo,
			String spolka,
			String nrDostawcy) throws Exception{

		String invDocNoArg = "'";
		ArrayList<HashMap<String,String>> returnResult = null;
		
		log.debug("Zbudowanie argumentu dla wyrazenia SQL in(args)");
		for(int i=0; i<invDocNo.size(); i++){
			invDocNoArg = invDocNoArg + escapeSql(invDocNo.get(i));
			if (i == invDocNo.size() - 1) {
				invDocNoArg = invDocNoArg.concat("'");
			}else{
				invDocNoArg = invDocNoArg.concat("', '");
			}
		}
		log.debug("SQL in(args). args = " + invDocNoArg);

		String query= P00031Util.getQueryFromDB("zlom_fak","Zad aut 1, automatyczne parowanie, pobierz pz po invDocNo");
		
		query = query.replace("@nr_dostawcy@", escapeSql(nrDostawcy));
		query = query.replace("@spolka@", escapeSql(spolka));
		query = query.replace("@inargs@", invDocNoArg);
		
		
		List<Map<String, String>> queryResult = IntegrationIFS.executeQuery(query);
		
		
		returnResult = new ArrayList<HashMap<String,String>>();
		
		for(Map<String, String> map:queryResult){
			HashMap<String, String> oneHashMap = new HashMap<String, String>();
			oneHashMap.putAll(map);

			returnResult.add(oneHashMap);
		}
		return returnResult;
	}
	
	/**
	 * For each searched unit, finds the groups whose checked measures equal the unit's totals,
	 * either as a single group or as a sum of several. Returns the keys of all groups used, an
	 * empty list when any unit finds nothing, or null when a unit has more than one fitting
	 * choice. A single exact group plus a fitting combination also counts as more than one. Only
	 * the measures enabled by the two flags take part.
	 */
	private static ArrayList<String> paruj(
			HashMap<String,double[]> jednostkaSzukana_IloscWartosc,
			HashMap<String,double[]> argumentyParowania_iloscWartosc,
			boolean sprawdzWartosc,
			boolean sprawdzIlosc) throws Exception{
		
		ArrayList<String> podpieteArg = new ArrayList<String>();

		boolean wystepujeKilkaKombinacji = false;
		
		try {
			//Petla po jednostkach
			Object[] keys = jednostkaSzukana_IloscWartosc.keySet().toArray();
			for(int i=0; i<keys.length; i++){

				//Nazwa jednostki
				String jednostka = keys[i].toString();
				
				log.debug("Proba parowania dla : "+ jednostka);

				boolean parowaniePoprawne = false;
				boolean przekroczonoMaksymalnyCzasParowania = false;
				
				double[] iloscWartosc = jednostkaSzukana_IloscWartosc.get(keys[i]);
				
				double iloscSzukana = iloscWartosc[0];
				// The target value is rounded to 2 places, while the target quantity is compared
				// unrounded.
				double wartoscSzukana = P00031Util.Round(iloscWartosc[1], 2);
				log.debug("Ilosc szukana: " + iloscSzukana +" Wartosc szukana: "+ wartoscSzukana);
				//pz mniejsze od szukanej ilosci/wartosci - kandydaci do kombinacji
				HashMap<String,double[]> filtrPzIloscWartosc = new HashMap<String,double[]>();

				//szukanie pojedynczego dopasowania
				Object[] argKeys = argumentyParowania_iloscWartosc.keySet().toArray();
	
				log.debug("Sprawdzam kombinacje pz 1 z n");
				//Dla kazdego pz
				jPetla: for(int j=0; j< argKeys.length; j++){
					String argKey = argKeys[j].toString();
					double[] iloscWartoscArg = 
						argumentyParowania_iloscWartosc.get(argKey);
					
					double iloscArg = iloscWartoscArg[0];
					double wartoscArg = iloscWartoscArg[1];

					// Single pass over the groups. Zero-value groups are skipped. A group below
					// the target in every checked measure becomes a candidate for combinations,
					// and one equal in every checked measure is a direct match. For target 5 and
					// 25, {2, 10} is a candidate, {5, 25} is a match, and {6, 20} is skipped
					// because its quantity is not below 5.
					if(wartoscArg == 0){
						log.debug("Wartosc pz: " + wartoscArg +" Ilosc pz: "+ iloscArg+" - Pomijamy");
						continue jPetla;
					}else{
						
						//Ilosc pz < ilosc szukana && wartosc pz < wartosc szukana
						if(	(	sprawdzWartosc &&
									!sprawdzIlosc && 
									wartoscArg < wartoscSzukana
								) || (
									!sprawdzWartosc &&
									sprawdzIlosc && 
									iloscArg < iloscSzukana
								) || (
									sprawdzWartosc && 
									sprawdzIlosc && 
									iloscArg < iloscSzukana &&
									wartoscArg < wartoscSzukana
								)
						){
							filtrPzIloscWartosc.put(argKey.toString(), iloscWartoscArg);
							log.debug("Wartosc pz: " + wartoscArg +" Ilosc pz: "+ iloscArg);
							continue jPetla;
						}else{//Wartosc/ilosc pz == wartosc/ilosc szukana
							if(	(	sprawdzWartosc &&
										!sprawdzIlosc && 
										wartoscArg == wartoscSzukana
									) || (
										!sprawdzWartosc &&
										sprawdzIlosc && 
										iloscArg == iloscSzukana
									) || (
										sprawdzWartosc && 
										sprawdzIlosc && 
										iloscArg == iloscSzukana &&
										wartoscArg == wartoscSzukana
									)
							){
									//pierwsza poprawna kombinacja
									if(parowaniePoprawne){
										// A second direct match for the same unit makes the
										// pairing ambiguous: the collected keys are cleared and
										// null is returned after the pass.
										log.debug("System znalazl kolejna pasujaca kombinacje. Pomijamy parowanie");
										wystepujeKilkaKombinacji = true;
										podpieteArg.clear();
										break jPetla;
									}

									parowaniePoprawne = true;

									log.debug("ZNALEZIONO PASUJACA LINIE PZ DLA = "+ jednostka + 
											". Wartosc pz: " + wartoscArg +" Ilosc pz: "+ iloscArg);
									podpieteArg.add(argKey);
								
							}else{//Wartosc pz > wartosc szukana POMIN REKORD
								log.debug("Wartosc pz: " + wartoscArg +" Ilosc pz: "+ iloscArg+" - Pomijamy");
								continue jPetla;
							}
						}
					}

				}
				if(wystepujeKilkaKombinacji){
					return null;
				}
				
				log.debug("Ograniczono liczbe pz do : " + String.valueOf(filtrPzIloscWartosc.size()));
				
				log.debug("Sprawdzam kombinacje pz 1 z n");
				
				Date startDate = new Date();
				
				log.debug("Pobranie ilosci minut po ktorych zostanie przerwane parowanie");
				// The time limit is procFakConfig record 7, in minutes. It is 5 when the record is
				// missing or not a number. Since startDate is taken inside the unit loop, the
				// limit applies to each unit separately.
				int iloscMinut = 5;
				
				List<Record> records1 =  VRecord.getRecordsWhere("procFakConfig","configId", "7");
				String configVal = "";
				if(records1.size() > 0){
					Record rec = records1.get(0);
					
					if(rec!=null){
						
						configVal = records1.get(0).getValue("configVal").toString();
						
						try {
							iloscMinut = Integer.valueOf(configVal);
						} catch (Exception e) {
							log.error(e.getMessage());
						}
					}
				}else{
					log.debug("Brak ustawien dla Maksymalny czas parowania w minutach. Przyjęto 5min");
				}
				log.debug("Maksymalna ilosc minut parowania: "+iloscMinut);
				Object[] pzKeys = filtrPzIloscWartosc.keySet().toArray();
				
				//Petla obliczajaca kombinacje
				//Dla kazdej liczby pz w kombinacji (kombinacje bez powtorzen)
				for(int j=2; j<=pzKeys.length; j++){
					
					log.debug("Sprawdzam kombinacje pz " + String.valueOf(j) + 
						" z " + String.valueOf(pzKeys.length));
					
					CombinationGenerator  x = new CombinationGenerator (pzKeys.length, j);
					int iloscKombinacji = 0;
					Iterator itr = x.iterator();
					
					
					//Dla kazdej mozliwej kombinancji pz
					kPetla:	while(itr.hasNext()){
						
						int[] combination = (int[])itr.next();
						
						iloscKombinacji++;

						//sprawdzenie czasu tylko co 1000 iteracji
						if(iloscKombinacji%1000==0){
							
							Date currDate = new Date();
							
							if((currDate.getTime() - startDate.getTime())>iloscMinut*60*1000){
								log.debug("Przerwano probe parowania. Przekroczon czas "+iloscMinut+" minut");
								przekroczonoMaksymalnyCzasParowania = true;
								break kPetla;
							}
						}

						//sumaryczna wartosc i ilosc kombinacji
						double sumIlosc = 0.0;
						double sumWartosc = 0.0;
						
						//etapowe sumowanie ilosc i wartosci dla pz z kombinacji
						for(int k: combination ){

							double[] iloscWartoscArg = 
								filtrPzIloscWartosc.get(pzKeys[k]);

							sumIlosc += iloscWartoscArg[0];
							if(sprawdzWartosc){
								sumWartosc += iloscWartoscArg[1];
							}
						}
						
						// Sums pass through P00031Util.Round to 2 places before the exact
						// comparison. With quantity checking off, sumIlosc is still summed but
						// never compared.
						sumWartosc = P00031Util.Round(sumWartosc, 2);
						sumIlosc = P00031Util.Round(sumIlosc, 2);

						if(	(sprawdzWartosc && 
								!sprawdzIlosc &&
								sumWartosc == wartoscSzukana)  || 
						    (sprawdzWartosc && 
						    	sprawdzIlosc &&
						    	sumIlosc == iloscSzukana &&
						    	sumWartosc == wartoscSzukana) || 
							(!sprawdzWartosc &&
								sprawdzIlosc &&
								sumIlosc == iloscSzukana)){
							
							log.debug("ZNALEZIONO PASUJACA KOMBINACJE LINII PZ DLA JEDNOSTKI = "+ keys[i].toString());

							//Dodanie elementow kombinacji do listy wybranych pz
							log.debug("Pz których suma daje szykana wartosc:");
							for(int k: combination ){
								double[] iloscWartoscArg = 
									filtrPzIloscWartosc.get(pzKeys[k]);
								log.debug("Ilosc: " + iloscWartoscArg[0] +", Wartosc: "+ iloscWartoscArg[1]);
								podpieteArg.add((String)pzKeys[k]);
							}
							
							//pierwsza poprawna kombinacja
							if(!parowaniePoprawne){
								parowaniePoprawne = true;
							}else{//Jesli systemu znalazl kilka kombinacji
								log.debug("System znalazl kolejna pasujaca kombinacje. Pomijamy parowanie");
								wystepujeKilkaKombinacji = true;
								podpieteArg.clear();
								break kPetla;
							}
						}

					}

					log.debug("Sprawdzono "+String.valueOf(iloscKombinacji)+ " kombinacji" );

					//Jesli systemu znalazl kilka kombinacji
					if(wystepujeKilkaKombinacji){
						log.debug("Wystepuje kilka kombinacji. Przerywamy sprawdzanie");
						return null;
					}
					if(przekroczonoMaksymalnyCzasParowania){
						break;
					}
				}

				//Jesli nie udalo sie dopasowac przerwij parowanie
				if(!parowaniePoprawne){
					log.debug("Nie udało się sparować dla jednostki: "+ jednostka+" Przerywamy parowanie");
					//Czyszczenie wyszukiwanych pz do parowania
					podpieteArg.clear();
					//Nie udalo sie, przerywamy algorytm!!
					return podpieteArg;
				}else{
					// After a time-out with a match found, procFakConfig record 8 decides. TAK
					// keeps the match; any other value, or no record, clears it and sets the
					// time-out status, which autoMergerPz keeps.
					if (przekroczonoMaksymalnyCzasParowania && parowaniePoprawne) {
						log.debug("Pobranie parametru 'Paruj pomimo przekroczenia czasu TAK/NIE'");
						List<Record> records2 =  VRecord.getRecordsWhere("procFakConfig","configId", "8");
						String parujPomimoPrzekorczeniaCzasu="";
						if(records2.size() > 0){
							Record rec = records2.get(0);

							if(rec!=null){

								parujPomimoPrzekorczeniaCzasu = records2.get(0).getValue("configVal").toString();
							}
						}else{
							log.debug("Brak ustawien. Przyjmujemy: Nie paruj pomimo przekroczenia czasu");
							parujPomimoPrzekorczeniaCzasu = "NIE";
						}

						if (parujPomimoPrzekorczeniaCzasu.compareToIgnoreCase("TAK") == 0) {
							log.debug("Parujemy pomimo przekroczenia maksymalnego czasu parowania");
						} else {
							log.debug("NIE parujemy. Przekroczono maksymalny czas parowania");
							statusParowania = "System pominął automatyczne parowanie."
									+ " Został przekroczony maksymalny czas parowania";
							//Czyszczenie wyszukiwanych pz do parowania
							podpieteArg.clear();
						}
					}
				}
			}
			
		} catch (Exception e) {	
			throw e;
		}
		return podpieteArg;
	}
	
	/**
	 * Sprawdzenie czy w systemie istnieje juz inny, niezamkniety proces faktury
	 * o tym samym numerze, spolce, dostawcy i roku wystawienia.
	 * 
	 * @param invoiceProcessTableName
	 * @param processId
	 * @param invoiceNumber
	 * @param supplierId
	 * @param invoiceDate
	 * @param company
	 * @return true jesli taka faktura istnieje
	 * @throws Exception
	 */
	public static boolean validateInvoiceNumber (String invoiceProcessTableName, String processId, String invoiceNumber, String supplierId, String invoiceDate, String company ) throws Exception{
		
		// Looks for another process of the same invoice: the same nrfak, spolka and dostawca, a
		// datfak in the same year, a different processId, and a state other than 1000010 in
		// processes. The year is the first dash-separated part of invoiceDate, used only when the
		// date has three parts and that part has four characters. Otherwise no query runs and
		// false is returned. The query is executed twice, once only for the log line.
		boolean statement = false;
		log.debug("Wykonuję funkcje validateInvoiceNumber"); 
		log.debug("W parametrach funkcji przekazane zostały zmienne invoiceProcessTableName: "+invoiceProcessTableName+"processId : "+processId+"invoiceNumber :"+invoiceNumber+"supplierId :"+supplierId+"invoiceDate"+invoiceDate);
		
		String invoiceYear = null;
		
		if (invoiceDate != null) {
			String[] invoiceDateArr = invoiceDate.split("-");
			if (invoiceDateArr.length == 3 && invoiceDateArr[0] != null && invoiceDateArr[0].length() == 4) {
				invoiceYear = invoiceDateArr[0];
			}

		}
		if (invoiceYear != null) {
			String selectInvoiceProcesses_SQLQuery = "SELECT"
					+ " DISTINCT pm_idx_zlom_fak.processId, processes.id "
					+ " FROM "+invoiceProcessTableName+ " INNER JOIN processes ON "+invoiceProcessTableName+".processId=processes.id"
					+ " WHERE"
					+ " processes.state!=1000010 "
					+ " AND processId != '"+escapeSql(processId)+"'"
					+ " AND nrfak = '"+escapeSql(invoiceNumber)+"'"
					+ " AND spolka = '"+escapeSql(company)+"'"
					+ " AND dostawca= '"+escapeSql(supplierId)+"'"
					+ " AND datfak LIKE '"+escapeSql(invoiceYear)+"-%'"
					+ "LIMIT 1";
			log.debug("Przechodzę do zapytania sprawdzającego czy proces dla faktury o danym numerze, dostawcy i roku zostal juz utworzony");
			log.debug(selectInvoiceProcesses_SQLQuery);
			
			log.debug("Ilosc wierszy zwrocomnych przez : selectInvoiceProcesses_SQLQuery "+ String.valueOf(
					P00031Util.executeQuery(selectInvoiceProcesses_SQLQuery).size()));
			
			if (P00031Util.executeQuery(selectInvoiceProcesses_SQLQuery).size() == 0) {
				log.debug("Funkcja validateInvoiceNumber zwraca : false w systemie nie istnieje faktura o takich danych");
				statement = false;

			} else {
				log.debug("Funkcja validateInvoiceNumber zwraca : true - w systemie istnieje faktura o takich danych");
				statement = true;
			}
		}
		return statement;
	}
	


	
	/**
	 * Stores a comment by admin through the given DBManagement, timestamped with the current time
	 * in milliseconds.
	 */
	public static void addComment(String processId, String activityId, String message, DBManagement dbm){
		log.debug("Wykonuje funkcje addComment");
		
		Calendar c = Calendar.getInstance();
		CommentsTable ctComment = new CommentsTable(processId, activityId, 
				"admin", message, c.getTimeInMillis());
		dbm.addComments(ctComment);
		
		log.debug("Funkcja addComment została wykonana poprawnie");
	}
	
	/**
	 * Zabezpieczenie wartosci wstawianej do literalu tekstowego SQL (podwojenie apostrofow)
	 */
	private static String escapeSql(String value){
		// Doubles apostrophes, so a'b becomes a''b inside a quoted literal; no other character is
		// changed, and null stays null.
		if(value == null){
			return null;
		}
		return value.replace("'", "''");
	}
	
	/**
	 * Funkcja pobierajaca wszystkich uzytkownikow z podanych rol 
	 * @param rolesId - lista roli dla ktorych pobrac uzykownikow
	 * @param sProcessId 
	 * 
	 * @return lista wszystkich uzytkownikow
	 * @throws Exception
	 */
	private static List<User> getUsersWithRole(List<String> rolesId, String sProcessId) throws Exception{
		// Resolves the package and definition ids of the process, looks up each listed role in
		// that definition, and concatenates each role's users in list order. A user holding
		// several listed roles appears once per role.
		List<User> users = new ArrayList<User>();
		
		//Pobieranie wszystkich uzytkownikow, ktorzy posiadaja wskazana role
		ProcessService processService = ServiceFactory.getProcessService();

		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(sProcessId, new String[]{"processDefinition"});
		ProcessDefinition processDef = process.getProcessDefinition();
		String packageId = processDef.getPackageId();
		String processDefId = processDef.getProcessDefinitionId();

		RoleService rs = ServiceFactory.getRoleService();

		//Iteracja po rolach z tablicy podanych roli
		for(int i=0; i<rolesId.size(); i++){
			String sCurrentRoleId = rolesId.get(i);

			Role role = rs.getRole(packageId,processDefId, sCurrentRoleId);
			UserFinder uf = FinderFactory.getUserFinder();

			Long lRoleId = role.getId();

			List<User> uCurrentUserList = new ArrayList<User>();
			uCurrentUserList = uf.findByRoleId(lRoleId);

			//Iteracja po wszystkich uzytkownikach o wskazanej roli
			for(int j=0; j<uCurrentUserList.size(); j++){
				users.add(uCurrentUserList.get(j));

			}
		}

		return users;
	}
	
	/**
	 * Hibernate criteria over User. Positions are joined to their roles and units with left outer
	 * joins, roles are limited to rolesId, and units are limited to the symbols of ou and its
	 * sub-units. DISTINCT_ROOT_ENTITY returns each user once despite the multiple join rows.
	 */
	private static List<User> getUsersWithRoleAndOu(OrganizationalUnit ou, List<String> rolesId) throws Exception {
		List<String> ouSymbols = getSubOuSymbols(ou);
		
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		dc.setFetchMode("groups", FetchMode.JOIN);
		dc.setFetchMode("positions", FetchMode.JOIN);

		// Join user role
		dc.createAlias("positions.roles", "roles", JoinType.LEFT_OUTER_JOIN);

		// Zakres search roles.roleId
		dc.add(Restrictions.in("roles.roleId", rolesId));

		dc = dc.createAlias("positions.organizationalUnit", "organizationalUnit", JoinType.LEFT_OUTER_JOIN);

		dc.add(Restrictions.in("organizationalUnit.symbol", ouSymbols));
		// Unikalni pracownicy
		dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

		UserFinder uf = FinderFactory.getUserFinder();
		return uf.findByCriteria(dc, null, null, true);
	}
	
	/**
	 * The unit's own symbol comes first, followed by the symbols returned by
	 * getSubOrganizationalUnits for its id.
	 */
	private static List<String> getSubOuSymbols(OrganizationalUnit ou) throws Exception {
		List<String> ouSymbols = new ArrayList<String>();
		OrganizationalUnitFinder ouf = FinderFactory.getOrganizationalUnitFinder();
		
		List<OrganizationalUnit> subOus = ouf.getSubOrganizationalUnits(ou.getId());
        ouSymbols.add(ou.getSymbol());
        for (OrganizationalUnit subOu : subOus) {
        	ouSymbols.add(subOu.getSymbol());
        }
        return ouSymbols;
	}
	

}
