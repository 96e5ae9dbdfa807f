/*
 * A workflow tool step that sends an invoice's payment plan and reports the outcome through
 * akcja.the_value: "blad", "ok" or "zakoncz". It first reads pm_cust_zlomrex_fak_stat by
 * processid. If that row says the invoice is already fully authorised for payment, the export is
 * skipped. Otherwise it builds a parameter map from the Shark process context, sends the plan rows
 * with Insert_Ext_Paym_Plan_Row_Data and then calls Update_Payment_Plan. On success it compares
 * the summed authorised amounts with the gross total and records full authorisation when they
 * match. Every path that gets past the context lookup ends by writing the status text as a history
 * comment.
 */
package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class PrzeslaniePlanuPlatnosciDoIFS 
{
	public static Logger log = Logger.getLogger(PrzeslaniePlanuPlatnosciDoIFS.class);
	
	/**
	 * The AppParameter arguments are holders. The step reads the_value from the first three and
	 * writes its result into akcja.the_value.
	 */
	public static void execute(
            AppParameter processId,
            AppParameter activityId,
            AppParameter transaction,
            AppParameter akcja)
	{
		log.trace("************************* PrzeslaniePlanuPlatnosciDoIFS execute() ********************");
		SharkTransaction st = (SharkTransaction) transaction.the_value;
	    Map conntextMap = P00031Util.getProcessContextMap(st, processId.the_value.toString());
	    
	    // Returning here comes before the try, so no history comment is written and akcja is left
	    // unchanged.
	    if(conntextMap == null){
	    	log.error("Blad podczas pobierania conntextMap");
	    	return;
	    }
	    
	    String sProcessId = processId.the_value.toString();
	    
	    String nrFaktury = conntextMap.get("nrfak").toString().toUpperCase();
	    
	    ArrayList<HashMap<String, Object>> firstResult = null;
	    
	    //polaczenie z baza IFS
	    Connection con = null;
	    
	    String status = "";
	    
	    boolean pomijamyEksport = false;
	    
		try 
		{
			String ifsLoadID = null;
			
			// This lookup is best-effort. If it fails, the export still goes ahead, and
			// firstResult may stay null, which is why the later insert/update choice checks for
			// null.
			try{
				log.debug("Sprawdzenie czy w tabeli pm_cust_zlomrex_fak_stat jest informacja o pełnym zautoryzowaniu do platnosci");
				
				String sQuery = "";
				
				sQuery = "select fak_zautoryzowana_do_plat, ifs_load_id from pm_cust_zlomrex_fak_stat where processid='".concat(sProcessId).concat("'");
				
				firstResult = P00031Util.executeQuery(sQuery); 
				
				if(firstResult.size() == 0){
					log.debug("Brak wynikow w tabeli pm_cust_zlomrex_fak_stat, kontynuujemy ksiegowanie");
				}
				else{
					String fakZautoryzowana = firstResult.get(0).get("fak_zautoryzowana_do_plat").toString();
					// Only "Tak" (in any case) counts as fully authorised. Any other value reuses
					// the load id already stored for this process.
					if(fakZautoryzowana.compareToIgnoreCase("Tak")==0){
						log.debug("Faktura zostala wczesniej w pelni zautoryzowana do platnosci. PRZERYWAMY przesylanie planu platnosci");
						pomijamyEksport = true;
					}
					else{
						ifsLoadID = firstResult.get(0).get("ifs_load_id").toString();
						log.debug("Faktura nie byla wczesniej w pelni autoryzowana do platnosci, kontynuujemy przesylanie planu platnosci. ifsLoadID = ".concat(ifsLoadID));
					}
				}
			}
			catch(Exception ex){
				//wystapil blad podczas pobierania danych, nie pomijamy eksportu planu platnosci
				log.error(ex.getMessage(), ex);
				log.debug("Nie pomijamy dalszego przesylania planu platnosci");
			}
			if(!pomijamyEksport){
				// akcja is set to "blad" first and only raised to "ok" or "zakoncz" after the
				// remote calls succeed.
				akcja.the_value = "blad";
				
				HashMap<String, Object> dane = new HashMap<String, Object>();
				
				log.debug("Analiza procesu o nr: ".concat(conntextMap.get("nrfak").toString().toUpperCase()));
										
				//uzupełnienie parametrów
				dane.put("company", conntextMap.get("spolka"));
				
				// The test flag forces the load id "test". Otherwise the id from the status table
				// is preferred, and the context's ifs_load_id is used only when none was found.
				if(WeryfikacjaIKsiegowanieFakturyWIfs_OLD.test){
					ifsLoadID = "test";
				}
				else{
					//jesli nie pobrano jeszcze ifsloadid, pobieramy wartosc z mapy kontekstowej
					if(ifsLoadID == null){
						ifsLoadID = conntextMap.get("ifs_load_id").toString();
					}
				}
				
				dane.put("load_id", ifsLoadID);
				
				dane.put("commit", "TRUE");
				
				// These three context values are semicolon-separated lists matched by index, as
				// the split and sum further down show.
				dane.put("term_plat_tab", conntextMap.get("t2datplat"));
				dane.put("kwota_plat_tab", conntextMap.get("t2kwota"));
				dane.put("autoryzacja_tab", conntextMap.get("t2zautory"));
				
				dane.put("invoice_no", conntextMap.get("nrfak").toString().toUpperCase());
				dane.put("identity", conntextMap.get("dostawca"));
				dane.put("currency", conntextMap.get("waluta"));
				dane.put("curr_rate", conntextMap.get("kurs"));
				
				dane.put("invoice_type", conntextMap.get("idfak"));
				
				con = IntegrationIFS.getConnection();
				
				// Only a status of "ok" (in any case) from the row insert leads on to the plan
				// update. Any other text is kept as the history status, with akcja still "blad".
				status = WeryfikacjaIKsiegowanieFakturyWIfs_OLD.Insert_Ext_Paym_Plan_Row_Data(dane, con);
				
				if(status.equalsIgnoreCase("ok")){
					//jesli pomijamy eksport do platnosci nie wykonujemy tego fragmentu
					if(!pomijamyEksport){
						//aktualizacji planu platnosci
						status = Update_Payment_Plan(dane, con);
					}
					
					// Update_Payment_Plan returns "Ok" on success, which passes this
					// case-insensitive check. Its error strings do not, so akcja stays "blad" and
					// the context is not changed.
					if(status.equalsIgnoreCase("ok")){
						status = "Poprawnie zaaktualizowano plan płatności";
						akcja.the_value = "ok";
						
						//sprawdzenie laczonej kwoty do platnosci
						//1. sumowanie kwot
						//2. pobranie kwoty brutto faktury
						//3. porownywanie
						try{
							double lacznaKwDoPlat = 0;
							
							//rodzaj akcji
							String[] auryzacjaTab = dane.get("autoryzacja_tab").toString().split(";");
							//kwoty
							String[] kwotaDoPlatTab = dane.get("kwota_plat_tab").toString().split(";");
							
							//sumowanie kwot
							for(int i=0;i<auryzacjaTab.length;i++){
								//jesli wartosc akcji = Autoryzowane albo Korekta
								if(auryzacjaTab[i].compareToIgnoreCase("Autoryzowane") == 0 || auryzacjaTab[i].compareToIgnoreCase("Korekta")==0){
									lacznaKwDoPlat += Double.valueOf(kwotaDoPlatTab[i].toString());
								}
							}
							
							//pobranie kwoty brutto faktury
							double wartoscBrutto = Double.valueOf(conntextMap.get("kwbrutto").toString());
							
							// Both sides go through the same P00031Util.Round(…, 2) call before
							// the exact == comparison, so stray floating-point digits from the
							// summing do not decide the match.
							wartoscBrutto = P00031Util.Round(wartoscBrutto, 2);
							
							lacznaKwDoPlat = P00031Util.Round(lacznaKwDoPlat, 2);
							
							//jesli laczna kwota autoryzowana oraz kwota brutto sa rowne 
							if(lacznaKwDoPlat == wartoscBrutto){
								log.debug("Laczna kwota z tabeli platnosci jest rowna kwocie brutto");
								
								// "zakoncz" replaces "ok" only when the authorised total equals
								// the gross amount.
								akcja.the_value = "zakoncz";
								
								//zapisujemy informacje o pelnym zautoryzowaniu faktury w bazie
								try{
									log.debug("Uaktualniam tabele pm_cust_zlomrex_fak_stat");
									
									String sQuery = "";
									
									// A new status row is inserted when the earlier lookup found
									// nothing or failed. Otherwise the existing row for this
									// processid is updated.
									if(firstResult == null || firstResult.size() == 0){
										log.debug("Brak informacji o wczesniejszym ksiegowaniu w tabeli: pm_cust_zlomrex_fak_stat. Dodajemy wpis");
										
										//wykonanie insert
										sQuery = "INSERT INTO pm_cust_zlomrex_fak_stat (nr_fak, fak_zaksiegowana, ifs_load_id, fak_zautoryzowana_do_plat, processid)" +
												 "VALUES ('@nr_fak@', 'Tak', '@ifs_load_id@', 'Tak', '@processid@')";
										
										// Only the invoice number has its quotes doubled, while
										// the load id and process id go in unchanged.
										sQuery = sQuery.replace("@nr_fak@", nrFaktury.replace("'", "''")).replace("@ifs_load_id@", ifsLoadID).replace("@processid@", sProcessId);
									}
									else{
										//wykonanie update
										sQuery = "UPDATE pm_cust_zlomrex_fak_stat SET fak_zautoryzowana_do_plat='Tak' WHERE processid='@processid@'";
										
										sQuery = sQuery.replace("@processid@", sProcessId);
									}
									
									P00031Util.executeUpdateQuery(sQuery);
								}
								catch(Exception ex){
									// A failure to record the authorisation is only logged and
									// does not change akcja.
									log.error(ex.getMessage(),ex);
									log.debug("Nie pomijamy dalszego ksiegowania");
								}
								
							}
							else{
								log.debug("Laczna kwota do platnosci nie jest rowna kwocie brutto. Laczna kwota z tabeli: "
										.concat(String.valueOf(lacznaKwDoPlat))
										.concat(" Kwota brutto: ".concat(String.valueOf(wartoscBrutto))));
							}
						}
						catch(Exception e){
							log.error("Blad podczas porownywania kw. brutto z laczna kw. do platnosci: "+e.getMessage(), e);
						}
						
						// After a successful plan update the context is reassigned to
						// weryfikujacy3 with an accepted status and saved back, whether or not the
						// amounts matched.
						conntextMap.put("assignment", conntextMap.get("weryfikujacy3"));
						conntextMap.put("statzatwierdz", "Zaakceptowano do płatności");
						P00031Util.setProcessContextMap(st, processId.the_value.toString(), conntextMap);
					}
				}
			}
			
			else{
				// The skip branch makes the same context change and ends with "zakoncz" without
				// contacting the remote system.
				conntextMap.put("assignment", conntextMap.get("weryfikujacy3"));
				conntextMap.put("statzatwierdz", "Zaakceptowano do płatności");
				P00031Util.setProcessContextMap(st, processId.the_value.toString(), conntextMap);
				
				status = "Pominięto eksport tabeli płatności";
				akcja.the_value = "zakoncz";
			}
		} 
		catch (Exception ex) 
		{
			// String.valueOf keeps the status readable when the exception has a null message.
			status = "BŁĄD podczas ładowania danych: ".concat(String.valueOf(ex.getMessage()));
			
			log.error(ex.getMessage(), ex);
			akcja.the_value = "blad";
		}
		finally
		{	
			// The connection is closed only if it was opened, which happens only on the export
			// path.
			if(con != null){
				IntegrationIFS.disconnect(con);
			}
			
			//zapis historii do bazy
			DBManagement dbm = new DBManagement();
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(),
					"admin", status, lTime);
			dbm.addComments(ctComment);
		}
		
	}
	
	/**
	 * Calls the Update_Payment_Plan procedure with five IN values from the dane map and one OUT
	 * slot named proc_result, in the order they are added. A null response or a proc_result of
	 * "false" or "err" gives an error string, and anything else gives "Ok", so the initial "ok" is
	 * always replaced.
	 */
	public static String Update_Payment_Plan(HashMap<String, Object> dane, Connection con) throws Exception {
		
		String status = "ok";

		// Budowanie tablicy parametrów do wykonania procedury
		ArrayList<Object[]> parameters = new ArrayList<Object[]>();
		
		parameters.add(new Object[] { dane.get("company"), "IN" });
		parameters.add(new Object[] { dane.get("load_id"), "IN" });
		parameters.add(new Object[] { dane.get("invoice_type"), "IN" });
		parameters.add(new Object[] { dane.get("invoice_no"), "IN" });
		parameters.add(new Object[] { dane.get("identity"), "IN" });
		parameters.add(new Object[] { "proc_result", "OUT" });
		
		String functionName = "Update_Payment_Plan";
		
		// Wykonanie procedury
		HashMap<String, String> odp = IntegrationIFS.executeProcedure(functionName, parameters, con);
		
		if (odp == null) {
			log.error("Aktualizacja planu płatności" + " - ERROR");
			status = "Aktualizacja planu płatności - ERROR";
		} else {
			if (odp.get("proc_result").equalsIgnoreCase("false") || odp.get("proc_result").equalsIgnoreCase("err")) {
				log.error("Aktualizacja planu płatności" + " - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
				status = "Aktualizacja planu płatności - ERROR, odp z IFS: ".concat(odp.get("proc_result"));
			}
			else{
				log.debug("Aktualizacja planu płatności" + " - OK");
				status = "Ok";
			}
		}
		return status;
	}
	
	/**
	 * Follows the same pattern for the Update_Payments procedure with company and load id, then
	 * the OUT proc_result in third position, then the commit flag. It reuses the payment-plan
	 * wording in its log and status messages.
	 */
	public static String Update_Payments(HashMap<String, Object> dane, Connection con) throws Exception {
		
		String status = "ok";

		// Budowanie tablicy parametrów do wykonania procedury
		ArrayList<Object[]> parameters = new ArrayList<Object[]>();
		
		parameters.add(new Object[] { dane.get("company"), "IN" });
		parameters.add(new Object[] { dane.get("load_id"), "IN" });		
		parameters.add(new Object[] { "proc_result", "OUT" });
		parameters.add(new Object[] { dane.get("commit"), "IN" });
		
		String functionName = "Update_Payments";
		
		// Wykonanie procedury
		HashMap<String, String> odp = IntegrationIFS.executeProcedure(functionName, parameters, con);
		
		if (odp == null) {
			log.error("Aktualizacja planu płatności" + " - ERROR");
			status = "Aktualizacja planu płatności - ERROR";
		} else {
			if (odp.get("proc_result").equalsIgnoreCase("false") || odp.get("proc_result").equalsIgnoreCase("err")) {
				log.error("Aktualizacja planu płatności" + " - ERROR, odp z IFS: ".concat(odp.get("proc_result")));
				status = "Aktualizacja planu płatności - ERROR, odp z IFS: ".concat(odp.get("proc_result"));
			}
			else{
				log.debug("Aktualizacja planu płatności" + " - OK");
				status = "Ok";
			}
		}
		return status;
	}
}
