/*
 * Decides, for an invoice workflow process, whether authorisation and acceptance before payment
 * can be skipped, and if not, who must authorise and accept it. execute reads the process context
 * map once and runs a chain of auto-approval checks on the linked goods receipts and the
 * ';'-separated invoice-line fields. Only when no check passes does it pick approvers: either from
 * the completed purchase-order process found through findProcess, or from the acceptor table and
 * the verifier's superiors found through getSuperior. Decisions are kept in local variables until
 * the finally block writes the flags, assignee, approvers and action into the map and saves it
 * back. An exception in the decision is logged and stored as a process comment, and the process is
 * routed to the bookkeeper with action "blad".
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.gwt.PzModule.server.DbFunction;
import com.talrarex.gwt.PzModule.server.DbMap.PzData;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class PobranieDanychDotSciezkiAkcKsiegowej {
	
	public static Logger log = Logger.getLogger(PobranieDanychDotSciezkiAkcKsiegowej.class);
	
	/**
	 * Virtual table of per-company limits, read only by check 7 when an invoice has both
	 * forwarding lines and NPZ lines.
	 */
	public static final String V_TABLE_NAME = "pof_limity";
	/**
	 * Order matters: index 0 is the company filter key, index 1 the percent limit and index 2 the
	 * PLN limit, as check 7 reads them.
	 */
	public static final String[] V_TABLE_COLUMNS = {"spolka", "wartosc_procentowa", "wartosc_pln"};

    
    /**
     * Each AppParameter carries its payload in the_value. Later code calls toString on the process
     * and activity ids and casts the transaction, so none of them may be null. Results are not
     * returned but written into the process context map.
     */
    public static void execute(AppParameter processId, AppParameter activityId,
             AppParameter transaction) {
        log.trace("************************* PobranieDanychDotSciezkiAkcKsiegowej execute() ********************");
        
        String sProcessId = String.valueOf(processId.the_value);
        // The action stays "do platnosci" when an auto-approval check passes. It becomes "do
        // autoryzacji" when every check fails, and "blad" on an exception.
        String akcja="do platnosci";
        // An assignment that is still empty tells the finally block to fall back to the bookkeeper
        // or to the adminProc users.
        String assignment = "";
        String autoryzujacyDoPlatnosci="";
        String akceptujacyDoPlatnosci="";
        boolean automatycznaAkceptacja = false;
        boolean automatycznaAutoryzacja = false;
        
       
        SharkTransaction st  = (SharkTransaction)transaction.the_value;
        Map conntextMap = P00031Util.getProcessContextMap(st, processId.the_value.toString());

        // This return comes before the try, so finally does not run and nothing is written back to
        // the context.
        if (conntextMap == null){
            log.error("Blad podczas pobierania conntextMap");
            return;
        }

        try{
        	
        	// Every value read with get(...).toString() must be present in the context. A missing
        	// key throws NullPointerException, which the catch below turns into the error path.
        	String spolka = conntextMap.get("spolka").toString();
        		
        /*  
    	1. czy faktura powiązana z PZ jest dokładnie taka jak PZ. Pod tym kątem pobieramy PZ powiązane z procesem.	
    	Jeśli na tej liście występuje choć jedno PZ z przekroczoną tolerancją (lub brak PZ), to faktura 
    	nie jest uznawana za standardową. 
    	Dla faktury bez zmian sprawdzamy, czy wszystkie linie NPZ mają pseudokod KOR.
    	*/
        	log.debug("Sprawdzenie czy faktura powinna zostac automatycznie zaakceptowana, zautoryzoana");
	        // No receipts at all is treated like an exceeded tolerance, so check 1 is skipped. The
	        // loop keeps each receipt's flag until one is true: tolerances false, true, false stop
	        // at the second receipt with the flag set.
	        List<PzData> pzList = DbFunction.getPzDataForProcess(processId.the_value.toString());
	        boolean zmienianoPz = false;
	        
	        if(pzList != null && pzList.size() > 0) {
	        	//jezeli jest przekroczona tolerancja dla jakiegos pztu -> nie moze byc automatycznie przelana do autoryzacji i akceptacji
	        	//w przeciwnym razie moze byc uznana za standardową
	        	for(int i =0; i < pzList.size(); i++) {
	        		zmienianoPz = pzList.get(i).getPrzekroczonaTolerancja();
	        		if(zmienianoPz) {
	        			break;
	        		}
	        	}
	        } else {
	        	zmienianoPz = true;
	        }
	        
	        if(!zmienianoPz) {
	            //pzty sa bez przekroczonej tolerancji -> patrzymy czy linie NPZ maja pseudokod KOR
	        	
	        	String pseudokody = conntextMap.get("t3pseudo").toString();

	        	// The -1 limit keeps trailing empty entries, so "A;B;" yields three entries.
	        	// Pseudocodes and line types are read at the same index and must have the same
	        	// count, or indexing throws into the catch.
	        	String pseudokodyTab[] = pseudokody.split(";",-1);
	        	
				String typLinii = conntextMap.get("t3typlinii").toString();
				
		        String typLiniiTab[] = typLinii.split(";",-1);
				
				boolean pseudokodKor = true;
				//patrzymy czy we wszystkich liniach NPZ ma pseudokod z KOR
		        for(int i=0; i< typLiniiTab.length; i++) {
		        	// Only NPZ lines are tested, and only for KOR anywhere in the pseudocode
		        	// (indexOf, case-sensitive). Lines of other types pass, so an invoice with no
		        	// NPZ lines passes check 1.
		        	if (typLiniiTab[i].compareToIgnoreCase("NPZ") == 0) {
		        		if(pseudokodyTab[i].indexOf("KOR") == -1) {
		        			pseudokodKor = false;
		        			break;
		        		}
		        	}
		        }
				
				if(pseudokodKor) {
					log.debug("1. Faktura jest sparowana bez zmian, a linie faktury są rozpisane w całości PZ lub na NPZ o pseudokodach = KOR%. Automatyczna akcetpacja i autoryzacja");
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
	        }
	
			/*
			2. czy faktura w 100% rozpisana jest do pseudokodu KOR.
			*/
	        if (!automatycznaAkceptacja && !automatycznaAutoryzacja) {
			
				
				// Unlike check 1, every line must carry KOR whatever its type. An empty t3pseudo
				// splits into one empty entry and fails.
				String pseudokody = conntextMap.get("t3pseudo").toString();

	        	String pseudokodyTab[] = pseudokody.split(";",-1);

				boolean pseudokodKor = true;
				//patrzymy czy jest pseudokod KOR
		        for(int i=0; i< pseudokodyTab.length; i++) {

		        	if(pseudokodyTab[i].indexOf("KOR") == -1) {
		        		pseudokodKor = false;
		        		break;
		        	}
		        	

		        }
				
				if(pseudokodKor) {
					log.debug("2. Wszystkie linie faktury są rozpisane w całości na pseudokody KOR%. Automatyczna akcetpacja i autoryzacja");
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
	        }
			/*
			3. pole „Kod Pracownika” nie jest puste.
			*/
	        if (!automatycznaAkceptacja && !automatycznaAutoryzacja) {
				
				String kodPracownika = conntextMap.get("kodpracownika").toString();
				
				// Any non-empty employee code passes, including one made only of spaces.
				if(kodPracownika.compareTo("") != 0) {
					log.debug("3. pole „Kod Pracownika” nie jest puste. Automatyczna akcetpacja i autoryzacja");
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
	        }
			
			/*
			4. Wartość brutto faktury = 0.
			*/
				//KWBRUTTO
	        if (!automatycznaAkceptacja && !automatycznaAutoryzacja) {
				
				// Parsed from the context's text form, so a non-numeric value throws
				// NumberFormatException into the catch. Zero in any written form, such as "0.00",
				// passes.
				double wartoscBrutto = Double.valueOf(conntextMap.get("kwbrutto").toString());

				if(wartoscBrutto == 0) {
					log.debug("4. Wartosc brutto faktury =0. Automatyczna akcetpacja i autoryzacja");
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}

	        }
			/*
			5. Metoda płatności = PRZEDPŁATA lub Z.
			*/
				//METPLATNOSCI
	        if (!automatycznaAkceptacja && !automatycznaAutoryzacja) {
				
				String metodaPlatnosci = conntextMap.get("metplatnosci").toString();
				
				// Compared ignoring case, so "z" and "przedpłata" also pass.
				if(metodaPlatnosci.compareToIgnoreCase("PRZEDPŁATA") == 0 || metodaPlatnosci.compareToIgnoreCase("Z") == 0) {
					log.debug("5. Metoda platnosci = PRZEDPŁATA. Automatyczna akcetpacja i autoryzacja");
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
	        }
			
			/*
			6. wszystkie dekrety poszczególnych linii składają się ze zleceń spedycyjnych.
			*/
			
	        if(conntextMap.containsKey("t3opis")) {
				String t3opis = conntextMap.get("t3opis").toString();

				String t3opisTab[] = t3opis.split(";",-1);
				
				// A line counts as a forwarding order when its description is non-empty. Any empty
				// entry fails the check, including a trailing one kept by -1: "ZS1;ZS2;" yields an
				// empty third entry.
				boolean wszystkieLinieToZleceniaSped = true;
				for (String opis: t3opisTab) {
					if(opis.equals("")) {
						wszystkieLinieToZleceniaSped = false;
					}
				}

				if(wszystkieLinieToZleceniaSped) {
					log.debug("6. Wszystkie dekrety składają się ze zleceń spedycyjnych");
					automatycznaAkceptacja = true;
					automatycznaAutoryzacja = true;
				}
			
			/*
			7. co najmniej jedna linia spedycyjna
			co najmniej jedna pozycja NPZ
			porównanie różnicy z limitami
			*/
	        if (!automatycznaAkceptacja && !automatycznaAutoryzacja) {
				log.debug("7. Sprawdzanie kolejnego warunku - co najmniej jedna linia spedycyjna, co najmniej jedna pozycja NPZ, porównanie różnicy z limitami");
				String typLinii = conntextMap.get("t3typlinii").toString();
				
		        String typLiniiTab[] = typLinii.split(";",-1);
				
				boolean atLeastOneForwarding = false;
				boolean atLeastOneNPZ = false;
				
				// Reads descriptions first. A non-empty description marks a forwarding line, and
				// an empty one on an NPZ line marks an NPZ position. The loop stops once both are
				// seen, and typLiniiTab must be at least as long as t3opisTab.
				for(int i=0; i< t3opisTab.length; i++) {
					
		        	if (!t3opisTab[i].equalsIgnoreCase("")) {
		        		atLeastOneForwarding = true;
		        		log.debug("i = " + i + " -> zlecenie spedycyjne");
		        	} else {
		        		if(typLiniiTab[i].compareToIgnoreCase("NPZ") == 0) {
			        		atLeastOneNPZ = true;
			        		log.debug("i = " + i + " -> NPZ");
			        	}
		        	}
		        	
		        	if(atLeastOneForwarding && atLeastOneNPZ) {
		        		break;
		        	}
		        }
				
				if(atLeastOneForwarding && atLeastOneNPZ) {
		        	log.debug("7. Występuje co najmniej jedno spedycyjne i co najmniej jedno NPZ -> porównujemy wartości netto z limitami.");
		        
		        	// do porownania sa potrzebne wartosci:
	        		// kwNetto, Kurs, t3wartoscnetto oraz limity z tabeli pof_limity (w procentach oraz pln)
	        		   
			        log.debug("Pobranie zmiennych: spolka, kwnettopln, kurs, t3wartoscnetto.");
			 		//porownanie roznic z limitami
					String company = (String) conntextMap.get("spolka");
					// kwnetto and kurs are cast, not parsed, so the context must store them as
					// Double. Any other type throws ClassCastException and takes the error path.
					Double netVal = (Double) conntextMap.get("kwnetto");
					Double exchangeRateVal = (Double) conntextMap.get("kurs");
					String netValuesOfInvoiceLines = (String) conntextMap.get("t3wartoscnetto");


					// If any input is missing, check 7 fails silently and processing goes on to
					// the approver search.
					if(Tools.isNullOrEmpty(company) || netVal == null || exchangeRateVal == null || Tools.isNullOrEmpty(netValuesOfInvoiceLines)) {
						log.debug("Problem z pobraniem zmiennych, któraś z nich jest pusta.");
						
					} else {
						log.debug("Pobranie zmiennych powiodło się: spolka="+company+", kwnetto="+netVal+", kurs="+exchangeRateVal+", t3wartoscnetto="+netValuesOfInvoiceLines);
	
						// Without -1, trailing empty entries are dropped, so this array can be
						// shorter than the type and description arrays. The loop follows its
						// length and reads those arrays at the same index.
						String transakcjeTypTab[] = netValuesOfInvoiceLines.split(";");
						
						double sumOfNetValues = 0;
						log.debug("Obliczanie sumy kwot netto z tabeli LINIE FAKTURY, dla linii NPZ niespedycyjnych.");
						for(int i = 0; i < transakcjeTypTab.length; i++) {
							
							// Only NPZ lines with an empty description are summed. For example,
							// types "PZ;NPZ;NPZ" with descriptions "ZS1;;" and net values
							// "100;20;5" give 20 + 5 = 25.
							if(typLiniiTab[i].compareToIgnoreCase("NPZ") == 0 && t3opisTab[i].equalsIgnoreCase("")) {
								//sumujemy
								double netValOfInvoiceLines = 0;
								try {
									// An unparseable entry is logged and adds 0 instead of
									// stopping the check.
									netValOfInvoiceLines = Double.valueOf(transakcjeTypTab[i]);
								} catch(NumberFormatException nfe) {
									log.error("Wartość: "+transakcjeTypTab[i]+" nie jest liczbą.");
								}
								
								sumOfNetValues += netValOfInvoiceLines;
							}
						}
						
						log.debug("Suma kwot netto dla linii NPZ niespedycyjnych: "+ sumOfNetValues);
						
						// The percent is the sum relative to the invoice net: a sum of 25 against
						// kwnetto 125 gives 20. A kwnetto of 0 gives Infinity, or NaN when the sum
						// is 0 too, and neither passes a finite limit below.
						double difference = sumOfNetValues;

				        //...Sprawdzenie czy róznica wyrazona w % miesci sie w tolerancji...
						//różnica wyrażona w % = suma netto linii NPZ niespedycyjnych / kwnetto * 100
				    	
				    	
						double percentDifference = (difference / netVal) * 100 ;
						
						log.debug("Różnica procentowa: "+ percentDifference);
				        
						// The percent figure is computed before this step, so it does not depend
						// on the rate. Only the amount compared with the PLN limit is scaled by
						// kurs, through P00031Util.multiply.
						log.debug("Różnica razy kurs.");
				    	//...Sprawdzenie czy roznica pomnozona przez kurs miesci sie w tolerancji...
						//roznica z uwzglednieniem kursu waluty = roznica * kurs
				    
						difference = P00031Util.multiply(difference, exchangeRateVal);
						
						log.debug("Różnica z uwzględnieniem kursu: "+ difference);
						
						log.debug("Pobranie limitów z tabeli zewnętrznej: "+ V_TABLE_NAME +", dla spółki: "+ company);

						
						// If the limits table or any of its three columns is absent, check 7 fails
						// without raising an error.
						if(P00031Util.checkIfVTableAndVColumnsExists(V_TABLE_NAME, V_TABLE_COLUMNS)) {

							Map<String, String> conditions = new HashMap<>();
							conditions.put("spolka", company);
							
							List<Record> records =  VRecord.getRecordsWhere(V_TABLE_NAME, conditions);
							log.debug("Pobrano "+ records.size() + " rekordów.");
	
							
							// Only the first row returned for the company is used. Further rows
							// for the same company are ignored.
							if(records.size() > 0) {
								//limity procentowy i kwotowy pobieramy z pierwszego wiersza dla spolki
								Record record = records.get(0);
								if(record != null) {
									// If a cell is null, String.valueOf yields the text "null".
									// That text is not empty but fails parsing below, so the check
									// fails.
									String percent = String.valueOf(record.getValue(V_TABLE_COLUMNS[1]));
									String plnValue = String.valueOf(record.getValue(V_TABLE_COLUMNS[2]));
									log.debug("Pobierania limitów powiodło się: percent="+percent+", plnValue="+plnValue);
	
									
									if(Tools.isNullOrEmpty(percent) || Tools.isNullOrEmpty(plnValue)) {
										log.debug("Limit procentowy lub kwotowy jest pusty.");
									} else {
								
										Double percentVal = null;
										Double plnVal = null;
										
										try {
											percentVal = Double.valueOf(percent);
										} catch(NumberFormatException nfe) {
											log.debug("Problem z parsowaniem limitu procentowego.");
										}
										
										try {
											plnVal = Double.valueOf(plnValue);
										} catch(NumberFormatException nfe) {
											log.debug("Problem z parsowaniem limitu kwotowego.");
										}
										
										// Both limits must parse, and both comparisons are
										// inclusive: a 20% difference passes a limit of 20, while
										// 20.01% does not.
										if(percentVal != null && plnVal != null) {
											if( percentDifference <= percentVal	&& difference <= plnVal){
												log.debug("7. Sprawdzanie kolejnego warunku - co najmniej jedna linia spedycyjne, co najmniej jedna pozycja NPZ, różnica mieści się w limitach -> pomijamy etapy 9 i 10.");
												
												automatycznaAkceptacja = true;
												automatycznaAutoryzacja = true;
											}
										}
									}
								} else {
									log.debug("Pobrany wiersz jest null."); 
								}
							} else {
								log.debug("Brak limitów dla spółki: "+ company); 
							}
						} else {
							log.debug("Brak tabeli: "+V_TABLE_NAME+" lub jednej z kolumn "+Arrays.asList(V_TABLE_COLUMNS).toString()+"."); 
						}
					}
		        }
	        }
	        }
			/*
			Jeżeli żaden z ww powyższych warunków nie jest spełniony to dalsza ścieżka wygląda następująco
			8. Rozgałęzienie - czy faktura powiązana z zamówieniem
			*/
			//Dopiero jeśli żaden z warunków nie został spełniony -> przekazujemy do autoryzacji
	        
	        if (!automatycznaAkceptacja && !automatycznaAutoryzacja) {
	        	// Reached only when every check failed. The approver search below can still reset
	        	// the action to payment.
	        	akcja="do autoryzacji";
	        	// With a null receipt list neither branch runs, so both approver names stay empty.
	        	// The check below then finds the empty authoriser among the empty acceptors and
	        	// makes acceptance automatic, and finally assigns the bookkeeper.
	        	if(pzList != null){
					if (pzList.size()>0){
						/*
						Jesli faktura jest powiązana z przyjęciem magazynowym, 
						musimy wybrać zamówienie, po którym pobierzemy ścieżkę akceptacji.
						Domyślnie jest to zamówienie pierwszego PZ.
						Jeśli PZty dotyczą różnych zamówień, wybieramy ostatni PZ, 
						dla którego wartość (cena jd. * ilość) zmieniła się względem nowej ceny i ilości.
						*/
						log.debug("Faktura powiazana z zamowieniem");
						
						// This default order is used when there is one receipt or all receipts
						// share the same order.
						String nrZamPoKtorymPobieramSciezkeAkc = pzList.get(0).getNrZamowienia();
						
						if (pzList.size()>1) {
							log.debug("Faktura byla parowana wiecej niz z jednym PZtem. Okreslenie nr zamowienia po ktorym bedzie pobierana sciezka akceptacji");
							String pierwszyNrZamowienia = pzList.get(0).getNrZamowienia();
							boolean pzDotKilkuZamowien = false;
							for(int i = 1; i < pzList.size(); i++) {
								
								if(!pzList.get(i).getNrZamowienia().equalsIgnoreCase(pierwszyNrZamowienia)) {
									pzDotKilkuZamowien = true;
									break;
								}
							}
							
							if(pzDotKilkuZamowien) {
								log.debug("PZ'ty dotyczyły kilku zamówień zakupu");
								
								// Stays 0 when no receipt changed value, so the first receipt's
								// order is used. Otherwise the last changed receipt in list order
								// wins.
								int nrPzPoKtorejPobieramNrZamowienia = 0;
								for(int i = 0; i < pzList.size(); i++) {
									Float cenaJd = Float.valueOf(pzList.get(i).getCenaJd());
									Float ilosc = Float.valueOf(pzList.get(i).getIlosc());
									Float nowaCenaJd = Float.valueOf(pzList.get(i).getNowaCenaJd());
									Float nowaIlosc = Float.valueOf(pzList.get(i).getNowaIlosc());
									
									
									// Values become int hundredths, truncated. Price 10.50 ×
									// quantity 2 (1050 × 200) equals new price 7.00 × quantity 3
									// (700 × 300), so that receipt counts as unchanged. Large
									// values can wrap the int product.
									int intCenaJd = (int) (cenaJd*100);
									int intIlosc = (int) (ilosc*100);
									int intNowaCenaJd = (int) (nowaCenaJd*100);
									int intNowaIlosc = (int) (nowaIlosc*100);

									if(intCenaJd * intIlosc != intNowaCenaJd * intNowaIlosc) {
										nrPzPoKtorejPobieramNrZamowienia = i;
									}
									
								}

								nrZamPoKtorymPobieramSciezkeAkc = pzList.get(nrPzPoKtorejPobieramNrZamowienia).getNrZamowienia();
							}
							
							
						}
						
						// Only the text before the first '^' is kept, so "ZZ/7^2" becomes "ZZ/7".
						// A number without '^' is unchanged.
						nrZamPoKtorymPobieramSciezkeAkc = nrZamPoKtorymPobieramSciezkeAkc.split("\\^", -1)[0];
						log.debug("Nr zamowienia po ktorym pobieram sciezke akceptacji: ".concat(nrZamPoKtorymPobieramSciezkeAkc));
						
						/*
						Wybór ścieżki akceptacji z zakończonego procesu zamówienia (zamZakupu)
						o statusie Zatwierdzone i numerze nrZZ - pobieramy osoby, które zaakceptowały zamówienie.
						*/
						
						//Pobranie procesow dotyczacych zamowien powiazanych z faktura
				    	HashMap<String, Object> hmAdSearchVar = new HashMap<>();
				    	// Matches completed purchase-order processes with status Zatwierdzone and
				    	// this order number. findProcess also sets procDefId itself.
				    	hmAdSearchVar.put("procStateSelect", "closed.completed");
				    	hmAdSearchVar.put("procDefId", "zamZakupu");
				    	hmAdSearchVar.put("status", "Zatwierdzone");
				    	hmAdSearchVar.put("nrZZ", nrZamPoKtorymPobieramSciezkeAkc);

				    	ArrayList<String> activeProcVar = new ArrayList<String>();

				    	activeProcVar.add("osobyKtoreZaakceptowaly");

				    	ArrayList<String> activeDefVar = new ArrayList<String>();

				    	String osobyKtoreZaakceptowaly = ""; 
				    	
				    	List<String> processList;
				    	// findProcess rethrows lookup failures, which land in this method's catch.
				    	processList = findProcess("zamZakupu", activeProcVar, activeDefVar, hmAdSearchVar);
				    	ProcessService processService = ServiceFactory.getProcessService();
				    	if(processList.size() > 0) { 
				    		for(int i=0; i< processList.size(); i++)
				    		{
				    			String sCurrentProcessId = processList.get(i);
				    			Map<String, Object> ctx = processService.getProcessContext(sCurrentProcessId);
				    			if(ctx != null && ctx.get("osobyKtoreZaakceptowaly") != null)	{	
				    				// Each found process overwrites the value, so the last process
				    				// whose context holds the approvers decides them.
				    				osobyKtoreZaakceptowaly = String.valueOf(ctx.get("osobyKtoreZaakceptowaly")); 
				    			} 
				    		}				    	
				    	} else {
				    		log.debug("Nie znaleziono procesow zwiazanych z zamowieniami");
				    	}

						// Reached when no process matched or none held the approvers. The invoice
						// goes straight to payment with both steps automatic. All three roles get
						// the adminProc users, and the note is saved as a process comment.
						if(osobyKtoreZaakceptowaly == null || osobyKtoreZaakceptowaly.equals("")) {
							//Brak przelozonych - notatka trafia do tabeli komentarzy,
							//a faktura jest automatycznie przesylana do planowania platnosci
					    	String msg = "Brak zdefiniowanych przelozonych. Przeslanie planu platnosci automatycznie";
					    	log.debug(msg);
					    	akcja = "do platnosci";		    
				            automatycznaAkceptacja = true;
				            automatycznaAutoryzacja = true;
				            assignment = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
				            autoryzujacyDoPlatnosci=UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
				            akceptujacyDoPlatnosci=UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);			
	        				
            				DBManagement dbm = new DBManagement();
            				Date dDate = new Date();
    				    	Long lTime = dDate.getTime();
					      	CommentsTable ctComment = new CommentsTable(
					      			processId.the_value.toString(),
					      			activityId.the_value.toString(),
					      			"admin",
					      			msg,
					      			lTime);
					      	dbm.addComments(ctComment);
			                  
			            } else {
			            	//przedostatnia osoba to autoryzujacy, ostatnia to akceptujacy
			            	String osobyKtoreZaakceptowalyTab[] = osobyKtoreZaakceptowaly.split(",");
			            	// Approvers are comma-separated here, unlike the ';' lists elsewhere.
			            	// "a,b,c" gives authoriser b and acceptor c, and a trailing comma is
			            	// dropped by split.
			            	if(osobyKtoreZaakceptowalyTab.length > 1) {
			            		autoryzujacyDoPlatnosci = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-2];
			            		akceptujacyDoPlatnosci = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-1];
			            	} else {
			            		//jedna osoba - przesylamy do autoryzujacego
			            		autoryzujacyDoPlatnosci = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-1];
			            		akceptujacyDoPlatnosci = autoryzujacyDoPlatnosci;
			            		automatycznaAkceptacja = true;
			            	}
			            	log.debug("Pobrano uzytkownikow: akceptujacy = ".concat(akceptujacyDoPlatnosci).concat(", autoryzujacy: ").concat(autoryzujacyDoPlatnosci));
			            }
					}else{  	
				    	
						/*
						9. Faktura nie powiazana z zamówieniem.
						Należy zweryfikować, kto powinien ją zaakceptować. 
						9.1. Na tym etapie pobieramy osobę z tabeli procesu procFakAkceptujacy - rozszerzone o spółkę.
						*/
						log.debug("Faktura NIE powiazana z zamowieniem");
					

						log.debug("Pobranie akceptującego z wirtualnej tabeli.... ");
						// Loads all acceptor rows whose company column equals the invoice's
						// company.
						ArrayList<Record> records = VRecord.getRecordsWhere("procFakAkceptujacy", "kol_spolka", spolka);
							
						if(records.size() > 0){
							String akceptujacy = "";
							for(int i=0; i<records.size(); i++){
								// Logins are joined with ';', so rows jan and ewa give "jan;ewa".
								// A row with a null login throws NullPointerException.
								akceptujacy = akceptujacy + records.get(i).getValue("kol_login").toString();
								if (i < records.size() - 1) akceptujacy= akceptujacy +";";		
							}

							if(akceptujacy == null || akceptujacy.equals("")){
								      		
								// An empty joined result, for example from a single row with an
								// empty login, falls back to the adminProc users.
								akceptujacyDoPlatnosci = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
							}else{
								akceptujacyDoPlatnosci = akceptujacy;	
							}
   						}else{
   							log.debug("Brak wynikow dla: idTabeli = procFakAutoryzujacy, Warunek = kol_spolka=".concat(spolka));		      		
   							akceptujacyDoPlatnosci = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
   						}
						/*
						9.2. Na tym etapie pobieramy osobę, która zweryfikowała fakturę, 
						z pola o identyfikatorze "weryfikujacy3".
						*/
						String weryfikator = conntextMap.get("weryfikujacy3").toString();
						/*
						9.3. Na tym etapie pobieramy autoryzującego jako przełożonego w spółce.
						Jeśli go nie ma, autoryzującym zostaje adminProc, a do komentarzy trafia notatka.
						*/
						String przelozeni = getSuperior(weryfikator, spolka);
						
						// getSuperior returns logins joined with ';' in the order found. Only the
						// last one becomes the authoriser: "anna;piotr" gives piotr.
						if(!przelozeni.equals("")) {

							String przelozeniTab[] = przelozeni.split(";");
							
							autoryzujacyDoPlatnosci = przelozeniTab[przelozeniTab.length - 1];
						} else {

							// With no superior in the company, the adminProc users authorise and
							// the note is stored as a process comment.
							String msg = "Brak zdefiniowanego przelozonego dla uzytkownika: ".concat(weryfikator).concat(" w spolce: ").concat(spolka);
					    	log.debug(msg);

					    		
							autoryzujacyDoPlatnosci = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
				
		    					
    						
    						DBManagement dbm = new DBManagement();
    						Date dDate = new Date();
    				    	Long lTime = dDate.getTime();
        					      	CommentsTable ctComment = new CommentsTable(
        					      			processId.the_value.toString(),
        					      			activityId.the_value.toString(),
        					      			"admin",
        					      			msg,
        					      			lTime);
        					      	dbm.addComments(ctComment);
						}
						   
						log.debug("Pobrano uzytkownikow: akceptujacy = ".concat(akceptujacyDoPlatnosci).concat(", autoryzujacy: ").concat(autoryzujacyDoPlatnosci));
					}
	        	}
	        	
	        	log.debug("Sprawdznenie czy autoryzujacy jest rowniez akceptujacym");
	        	
	        	// Acceptance is skipped when every ';'-separated authoriser appears in the
	        	// ';'-separated acceptor list. Each name must match an acceptor exactly.
	        	String autoryzujacyTab[] = autoryzujacyDoPlatnosci.split(";");
	        	List<String> akceptujacyLista = Arrays.asList(akceptujacyDoPlatnosci.split(";"));
	        	boolean akceptujacyJestAutoryzujacym = true;
	        	for(int i=0; i< autoryzujacyTab.length; i++) {
	        		// contains uses exact, case-sensitive equality, so "Jan" does not match "jan".
	        		if (!akceptujacyLista.contains(autoryzujacyTab[i])) {
	        			akceptujacyJestAutoryzujacym = false;
	        			break;
	        		}
	        	}
	        	
	        	if(akceptujacyJestAutoryzujacym) {
	        		log.debug("Autoryzujacy jest rowniez akceptujacym. Pomijamy krok akceptacji");
	        		automatycznaAkceptacja = true;
	        	} else {
	        		log.debug("Nie pomijamy kroku akceptacji");
	        	}
	        	// The process is assigned to the authoriser. In the no-approver case this replaces
	        	// the earlier value with the same adminProc users.
	        	assignment = autoryzujacyDoPlatnosci;
        	}
        }catch(Exception e) {
            // Flags and approver names set before the exception are kept and saved by finally.
            // Only the action and the assignment are replaced here.
            log.error(e.getMessage(), e);
            //Dodawanie uwag do faktury gdy wystąpi błąd
	    	akcja = "blad";
	    	
		      	DBManagement dbm = new DBManagement();
		      	Date dDate = new Date();
		    	Long lTime = dDate.getTime();
	      	CommentsTable ctComment = new CommentsTable(
	      			processId.the_value.toString(),
	      			activityId.the_value.toString(),
	      			"admin",
	      			"Błąd podczas określania ścieżki akceptajci: ".concat(String.valueOf(e.getMessage())),
	      			lTime);
	      	dbm.addComments(ctComment);

	      	// ksiegowy must be in the context. An empty value routes the process to the adminProc
	      	// users instead.
	      	String ksiegowy = conntextMap.get("ksiegowy").toString();
	      	if(ksiegowy.compareTo("") == 0) {
	      		assignment = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
	      	} else {
	      		assignment = ksiegowy;
	      	}
	      	log.debug("Przesylamy proces do ".concat(assignment));
        }finally{
            //zapisanie wartosci z mapy
            
            if(automatycznaAutoryzacja) {
            	// Runs after both the normal path and the error path. The flags are stored as the
            	// texts "tak" or "nie".
            	conntextMap.put("autoryzacjaAutomatyczna", "tak");
            } else {
            	conntextMap.put("autoryzacjaAutomatyczna", "nie");
            }
            
            if(automatycznaAkceptacja) {
            	conntextMap.put("akceptacjaAutomatyczna", "tak");  
            } else {
            	conntextMap.put("akceptacjaAutomatyczna", "nie");
            }
            
            // The assignment is still empty when an auto-approval check passed, because no
            // approver search ran. The process then goes to the bookkeeper, or to the adminProc
            // users if none is set.
            if(assignment.compareTo("") == 0) {
	        	String ksiegowy = conntextMap.get("ksiegowy").toString();
	        	if(ksiegowy.compareTo("") == 0) {
	        		assignment = UstalenieSposobuObslugiFaktury.getAllUsersForRole("adminProc",sProcessId);
	        	} else {
	        		assignment = ksiegowy;
	        	}
	        }
            
            // The assignee, the two approver names and the action are stored under fixed keys for
            // the workflow's later steps, with the names possibly empty.
            conntextMap.put("assignment", assignment);
            conntextMap.put("autoryzujacy", autoryzujacyDoPlatnosci);
            conntextMap.put("akceptujacy", akceptujacyDoPlatnosci);
            conntextMap.put("Akcja", akcja);
            
            // The updated map is saved to the process through the same Shark transaction it was
            // read with.
            P00031Util.setProcessContextMap(st, processId.the_value.toString(), conntextMap);

        }
    }
    
    /**
     * Runs the purchase-order approver lookup for order number "111" and splits the result into
     * authoriser and acceptor the same way execute does, keeping both in locals. Unlike execute, a
     * context without the variable yields the text "null", which is then taken as a name.
     */
    public static void test() {
    	//Do testów
    	HashMap<String, Object> hmAdSearchVar = new HashMap<>();
    	hmAdSearchVar.put("procStateSelect", "closed.completed");
    	hmAdSearchVar.put("status", "Zatwierdzone");
    	hmAdSearchVar.put("nrZZ", "111");
    	ArrayList<String> activeProcVar = new ArrayList<String>();
    	activeProcVar.add("osobyKtoreZaakceptowaly");
    	ArrayList<String> activeDefVar = new ArrayList<String>();
    	String osobyKtoreZaakceptowaly = ""; 
    	List<String> processList;
    	processList = findProcess("zamZakupu", activeProcVar, activeDefVar, hmAdSearchVar);
    	ProcessService processService = ServiceFactory.getProcessService();
    	if(processList.size() > 0) { 
    		for(int i=0; i< processList.size(); i++)
    		{
    			String sCurrentProcessId = processList.get(i);
    			Map<String, Object> ctx = processService.getProcessContext(sCurrentProcessId);
    			if(ctx != null)	{
    				osobyKtoreZaakceptowaly = String.valueOf(ctx.get("osobyKtoreZaakceptowaly")); 
    			} 
    		}				    	
    	}
		String autor = "";
		String akcept = "";
		if(osobyKtoreZaakceptowaly != null && !osobyKtoreZaakceptowaly.equals("")){
			String osobyKtoreZaakceptowalyTab[] = osobyKtoreZaakceptowaly.split(",");
			if(osobyKtoreZaakceptowalyTab.length > 1) {
				autor = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-2];
				akcept = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-1];
			} else {
				autor = osobyKtoreZaakceptowalyTab[osobyKtoreZaakceptowalyTab.length-1];
				akcept = autor;
			}
			
		}
		int counter = 2;
		counter+=1;
    }
    
    /**
     * Returns the ids of processes of the given definition whose indexed values match
     * hmAdSearchVar. The result is an empty list when nothing matches.
     */
    public static List<String> findProcess(String processDefId, ArrayList<String> activeProcVar, ArrayList<String> activeDefVar, HashMap<String, Object> hmAdSearchVar)
    {
    	log.trace("*************************  findProcess() ********************");
    	List<String> alResult = new ArrayList<String>();
    	
    	try{
			// Writes procDefId into the caller's map, so the map passed in is changed.
			hmAdSearchVar.put("procDefId", processDefId);
			
			new ProcessData();
			ProcessFinder processFinder = FinderFactory.getProcessFinder();
			alResult = processFinder.findProcessIdsByIndexes(processDefId, hmAdSearchVar);

			log.debug("Znaleziono ".concat(alResult.size()+" ").concat("proces/procesow"));

    	} catch(Exception e) {
    		// Any lookup error is logged and rethrown, so it is not mistaken for "no process
    		// found".
    		log.error(e.getMessage(), e);
    		throw new RuntimeException(e);
    		
    	}
		return alResult;
    		
	}
    
    /**
     * Returns the ';'-joined logins, each once, of the users in the superior unit of each of the
     * user's units, but only where that superior unit's symbol equals the company symbol.
     * Otherwise, or on any error, it returns "".
     */
    public static String getSuperior(String userId, String spolka) {
		log.trace("************************* getSuperior() ********************");
		String przelozeni = "";

		try{
			OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
			List<OrganizationalUnit> organizationalUnits = organizationalUnitFinder.findByUserName(userId, new String[] {"higherOrganizationalUnit"});
			UserFinder userFinder = FinderFactory.getUserFinder();
			
			for(OrganizationalUnit organizationalUnit : organizationalUnits) {
				OrganizationalUnit higherOrganizationalUnit = organizationalUnit.getHigherOrganizationalUnit();

				if(higherOrganizationalUnit != null) {
					String higherOrganizationalUnitSymbol = higherOrganizationalUnit.getSymbol();
					
					// The symbol comparison is case-sensitive. A unit with a null symbol throws
					// NullPointerException, which the catch below logs.
					if(higherOrganizationalUnitSymbol.equals(spolka)) {
						List<User> usersList = userFinder.findByOU(higherOrganizationalUnitSymbol);
						for(User user: usersList){
							String przelozony = user.getUserName();
							// The ';' prefix and suffix match whole logins only: with "jan;anna;"
							// gathered, ";jan;anna;" contains ";anna;", so anna is skipped, while
							// "an" would still be added.
							if(!(";"+przelozeni).contains(";"+przelozony+";"))
								przelozeni = przelozeni+przelozony+";";
							
						}
					}
				}
			}
			
			// Removes the ';' left after the last login, so "jan;anna;" becomes "jan;anna".
			if(!przelozeni.equals(""))
				przelozeni = przelozeni.substring(0, przelozeni.length() - 1);
        	
        	log.debug("Przełożeni: " + przelozeni);
		}
		catch (Exception e){

    		// After an exception partway through, the logins gathered so far are returned
    		// unchanged, and they can still end with ';'.
    		log.error(e.getMessage(), e);
    		
		}            	

		return przelozeni;
		
	}

}
