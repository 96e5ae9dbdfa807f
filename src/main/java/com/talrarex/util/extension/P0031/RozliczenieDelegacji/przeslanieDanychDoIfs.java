/*
 * Posts one settlement to an external ledger database by staging rows through stored procedures of
 * one package and then importing them, and afterwards updates the related records. execute first
 * checks a status table so a settlement already marked as sent is not posted again. It then copies
 * process variables into the map dane, opens a connection and runs the staging stages in a fixed
 * order through exportDataToIfs: header, lump-sum rows, ledger transactions. It then calls
 * przetworzZapisaneDane to import the load. The stages share state only through dane, which
 * carries load_id, startLicznikZaliczek, the expense codes and per-expense amounts from one call
 * to the next, so they must run in that order. Each stage reports "ok" or an error text instead of
 * throwing, and execute turns the final outcome into workflow output values and a process comment.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * All members are static, so each call works only from its parameters, the process context it
 * reads and the connection it opens itself.
 */
public class przeslanieDanychDoIfs {

	public static org.apache.log4j.Logger log = Logger.getLogger(przeslanieDanychDoIfs.class);

	/**
	 * Tool-agent entry point. processId and activityId identify the running activity, and
	 * transaction must carry a SharkTransaction. akcja and statusParam are outputs: akcja becomes
	 * "koniec procesu" when the export is skipped and "blad" on failure. statusParam becomes
	 * "Zaksięgowany" only when staging and import both succeed. No exception leaves this method;
	 * every failure ends as a process comment written under the user "admin".
	 */
	public static void execute(AppParameter processId, AppParameter activityId, AppParameter akcja,
			AppParameter transaction, AppParameter statusParam) {

		log.trace("************************* przeslanieDanychDoIfs execute() ********************");

		// processId.the_value must be non-null here, because this line runs before any try block
		// and toString would throw straight to the caller.
		String sProcessId = processId.the_value.toString();
		
		boolean pomijamyEksport = false;
		
		// Declared outside the try because it is read again after a successful export to choose
		// between INSERT and UPDATE on the status table. It stays null if the lookup query throws.
		ArrayList<HashMap<String,Object>> firstResult = null;
		// sprawdzenie czy dane nie zosta³y wczeœniej przes³ane
		try {
			log.debug("Sprawdzenie czy w tabeli pm_cust_zlomrex_roz_del_stat jest informacja o eksporcie do IFS");
			
			// The id goes through escapeSql, so an apostrophe in it is doubled and cannot close
			// the SQL literal early.
			String sQuery = "select przeslanoDaneDoIfs from pm_cust_zlomrex_roz_del_stat where processid='".concat(escapeSql(sProcessId)).concat("'");
			
			
			firstResult = P00031Util.executeQuery(sQuery);
			
			// There are four outcomes. No row means no earlier export, so posting continues. A row
			// whose column is null or equals "Tak" ignoring case stops the export. Any other value
			// lets it continue. When several rows exist, only the first is read.
			if( firstResult.size() == 0 )
			{
				log.debug("Brak wynikow w tabeli pm_cust_zlomrex_roz_del_stat, kontynuujemy ksiegowanie");
			}
			else
			{
				// The value is read under the all lower-case key. If the row map used any other
				// case, get would return null and the code would treat it like a null column,
				// which stops the export. The cast requires the column value to be a String.
				String przeslanoDane = (String) firstResult.get(0).get("przeslanodanedoifs");
				
				if( przeslanoDane == null)
				{
					log.debug("przeslanoDane = null. PRZERYWAMY ksiegowanie");
					pomijamyEksport = true;
				}
				else
				{
					if( przeslanoDane.compareToIgnoreCase("Tak") == 0)
					{
						log.debug("Rozliczenie zostalo wczesniej przeslane. PRZERYWAMY ksiegowanie");
						pomijamyEksport = true;
					}
					else
					{
						log.debug("Rozliczenie NIE zostalo wczesniej przeslane, kontynuujemy ksiegowanie");
					}
				}
			}
			
		} catch (Exception e) {
			// A failed lookup only logs, and pomijamyEksport stays false. The export therefore
			// proceeds as if no earlier export were recorded.
			log.error(e.getMessage(), e);
			log.debug("Nie pomijamy eksportu do IFS");
		}
		
		// przerywamy eksport jeœli jest taka koniecznoœæ
		if( pomijamyEksport )
		{
			// zakonczenie procesu
			akcja.the_value = "koniec procesu";

			// komentarz
			String info = "Promini\u0119to eksport danych do IFS. Eksport zosta\u0142 wcze\u015bniej wykonany";
			log.debug(info);
			
			// On the skip path nothing is sent to the ledger and statusParam is left untouched.
			// Only akcja is set, and a comment explaining the skip is added to the activity.
			DBManagement dbm = new DBManagement();
			Date dDate = new Date();
			// CommentsTable takes the time as a Long of milliseconds since the epoch. The same
			// pattern is used for every comment below.
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", info, lTime);
			dbm.addComments(ctComment);
			
			return;
		}
		
		// Declared outside the try so the finally block can release the connection whichever way
		// the export ends.
		Connection con = null;
		// Starts as "Ok" and is replaced by an error text on each failure path. Only an unchanged
		// value makes the final branch mark the process as posted.
		String statusEksportu = "Ok";
		DBManagement dbm = new DBManagement();
		
		try {
			// transaction.the_value must be a SharkTransaction. Any other type throws
			// ClassCastException into the outer catch and is reported as a loading error.
			SharkTransaction st = (SharkTransaction) transaction.the_value;
			// Process variables come back as a raw map. Keys read below through toString
			// (dataksie, t3nrfak, idpracd, zwrot and every list used by the stages) must be
			// present, or a NullPointerException lands in the outer catch or in a stage's catch.
			Map conntextMap = P00031Util.getProcessContextMap(st,sProcessId);

			// mapa danych wymaganych przy eksporcie faktur
			HashMap<String, Object> dane = new HashMap<String, Object>();
			Date date = new Date(); 
			java.sql.Date curDate = new java.sql.Date(date.getTime());
	        dane.put("curDate", curDate); 
	        // The text "TRUE" is passed as the last IN argument of every staging call. The final
	        // import call also passes it right after proc_result.
	        dane.put("commit", "TRUE"); 
	        // Company code from the spolka process variable. It is sent with every procedure call,
	        // used in the ledger lookups and used when searching archived invoices.
	        dane.put("company", conntextMap.get("spolka"));
	        dane.put("statement_no", conntextMap.get("idroz"));      
	        dane.put("curr_rate","1");
	        dane.put("voucher_type_ref","");	        
	        dane.put("currency", "PLN");
	        // Posting date from the dataksie variable, converted to a java.sql.Date so it can be
	        // bound as an SQL date. stringToMs returns 0 when parsing fails, and that yields the
	        // epoch date rather than an error.
	        java.sql.Date dataKsiegowania = new java.sql.Date(stringToMs(conntextMap.get("dataksie").toString())); 
	        dane.put("dataKsiegowania", dataKsiegowania);
	       
	        
	        //faktury
	        dane.put("tabFak_kurs", conntextMap.get("t3kurs"));
	        // Like the other tables below, the invoice table arrives as parallel
	        // semicolon-separated lists. The n-th entry of each list (rate, amounts, currency,
	        // supplier, number) belongs to the same row, so the stages index all lists with one
	        // counter.
	        dane.put("tabFak_kwotaWWalucie", conntextMap.get("t3kwwaluty"));
	        dane.put("tabFak_waluta", conntextMap.get("t3waluta"));
	        dane.put("tabFak_kwotaWPLN", conntextMap.get("t3kwpln"));
	        dane.put("tabFak_t3iddost", conntextMap.get("t3iddost"));
	        // Invoice numbers are upper-cased once here. The series lookup, the ledger transaction
	        // and the archive update therefore all match on the upper-case number.
	        dane.put("tabFak_nrFaktury", conntextMap.get("t3nrfak").toString().toUpperCase());
	        
	        //tabela wydatkow pozostalych
	        dane.put("tabwydatki_pseudokod", conntextMap.get("t4pseu"));
	        // Codes a to j of each other-expense row become posting codes in
	        // Insert_Mix_Pay_Man_Post_Data. An entry holding "OPCJA" or "BLOKADA" is sent as null.
	        dane.put("tabwydatki_a", conntextMap.get("t4akonto"));
	        dane.put("tabwydatki_b", conntextMap.get("t4bmpk"));
	        dane.put("tabwydatki_c", conntextMap.get("t4ccode"));
	        dane.put("tabwydatki_d", conntextMap.get("t4dasort"));
	        dane.put("tabwydatki_e", conntextMap.get("t4eobiekt"));
	        dane.put("tabwydatki_f", conntextMap.get("t4fcode"));
	        dane.put("tabwydatki_g", conntextMap.get("t4gcode"));
	        dane.put("tabwydatki_h", conntextMap.get("t4hcode"));
	        dane.put("tabwydatki_i", conntextMap.get("t4iproj"));
	        dane.put("tabwydatki_j", conntextMap.get("t4jhandl"));
	        dane.put("tabwydatki_dataWydatku", conntextMap.get("t4datawyd"));
	        dane.put("tabwydatki_opisWydatku", conntextMap.get("t4opiswyd"));
	        dane.put("tabwydatki_kwWaluta", conntextMap.get("t4kwwal"));
	        dane.put("tabwydatki_waluta", conntextMap.get("t4waluta"));
	        dane.put("tabwydatki_kurs", conntextMap.get("t4kurs"));
	        dane.put("tabwydatki_kwPLN", conntextMap.get("t4kwpln"));
	        
	      //zaliczki 
	        dane.put("zaliczki_kwWaluta", conntextMap.get("t1kwwaluta"));
	        dane.put("zaliczki_waluta", conntextMap.get("t1waluta"));
	        dane.put("zaliczki_kurs", conntextMap.get("t1kurs"));
	        dane.put("zaliczki_kwPLN", conntextMap.get("t1kwpobzal"));
	        dane.put("zaliczki_id", conntextMap.get("t1idwniosk"));
	        
	      //wniosekzal 
	        dane.put("zaliczka_seria", conntextMap.get("t1seriazal"));
	        dane.put("zaliczka_nrPk", conntextMap.get("t1nrpk"));
	        dane.put("zaliczka_typPk", conntextMap.get("t1typpk"));
	        // The balance comes from the zwrot variable, not from the computed totals. It must
	        // parse as a double when the balance row is built, or the lump-sum stage fails with
	        // the parse message.
	        dane.put("bilans", conntextMap.get("zwrot"));

		    String identity = "";
			// idpracd is used as the user name twice: to find the user's number and to read first
			// and last name from the Shark user administration.
			String userId = conntextMap.get("idpracd").toString();
			UserFinder userFinder = FinderFactory.getUserFinder();
			// When no user matches, identity stays the empty string, and that empty number is sent
			// as the party for advance and balance rows.
			User user = userFinder.findByUserName(userId);
			if(user != null){
				identity = user.getNumber();
			}
			dane.put("userNumber", identity);
		    
		    //zmienne do komentarza
			//-------------------------------------------------------------------
			// pobierz imie i nazwisko u¿ytkownika
			//-------------------------------------------------------------------

			
			UserGroupAdministration userGroupAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			String sUserFirstName = userGroupAdministration.getUserFirstName(userId);
			String sUserLastName = userGroupAdministration.getUserLastName(userId);
			// Stored as last name, a space, then first name. It forms part of the voucher text and
			// the line texts. A null last name from the user administration would throw here,
			// before any connection is opened.
			String sRealUserName = sUserLastName.concat(" ").concat(sUserFirstName);
			dane.put("imieNazwisko",sRealUserName);
			
			
			//logowanie do bazy
			con = IntegrationIFS.getConnection();
			
			//export
			String status = exportDataToIfs(dane, con);
			
			//przetworzenie danych
			if (status.equalsIgnoreCase("ok")) {
				// The staged load is imported only after staging succeeded. Success is recognised
				// solely by the "Voucher info: " prefix that przetworzZapisaneDane adds on its
				// success path. Any other text, including an exception message, is wrapped as a
				// processing error.
				status = przetworzZapisaneDane(dane, con);
				if (status.indexOf("Voucher info: ") == -1) {
					statusEksportu = "B\u0141\u0104D podczas przetwarzania danych: ".concat(status);
				} else {
					//tutaj nalezy uaktualni do archiwum
					//----------------------------------------------------------------------------------------------------------------------------------
					//		1 uaktualniamy wnioski o delegacje z zalicz¹ na status "Rozliczono"				
					//-----------------------------------------------------------------------------------------------------------------------------------					
					log.debug("Prawidlowy eksport rozliczenia do IFS");
					// These follow-up updates have their own try. A failure here is logged, and
					// the process is still reported as posted because statusEksportu stays "Ok".
					try
					{
						//wniosek o delegacje zaliczke
						log.debug("Zmiana statusu wniosku o delegacje zaliczke");
						
						// Split without a limit, so trailing empty entries are dropped. An empty
						// entry in the middle, as in "A;;B", is skipped with an error log.
						// Non-advance ids are processed here too, unlike in the staging stages.
						String[] idWnioskow = dane.get("zaliczki_id").toString().split(";");
						
						for (int i = 0; i < idWnioskow.length; i++)
						{
							String idWnioskuRozliczenia = "";
							idWnioskuRozliczenia = idWnioskow[i];
							
							if( idWnioskuRozliczenia.equals(""))
							{
								log.error("Brak wniosku o delegacj\u0119, nie zmieniono statusu");
								continue;
							}
							
							log.debug("Id wniosku rozliczenia: " + idWnioskuRozliczenia);
							
							//deklaracja 
							ProcessData processData = new ProcessData();
							

							//szukam wniosku delegacji po idWnioskuRozliczenia
							HashMap<String,Object> hmAdSearchVar = new HashMap<String,Object>();
							// The request process is matched on two index values: the request id,
							// and the status "Gotowy do rozliczenia". A request already moved to
							// another status is not found again, so rerunning this step does not
							// change it twice.
							hmAdSearchVar.put("status", "Gotowy do rozliczenia");
							hmAdSearchVar.put("idWniosku", idWnioskuRozliczenia);
							ProcessFinder processFinder = FinderFactory.getProcessFinder();
							List<String> psResult = processFinder.findProcessIdsByIndexes("wniosekZalDel", hmAdSearchVar);
							
							if( psResult.size() > 0 )
							{
								// When several processes match, only the first returned id is
								// updated. The others keep their status, and only an error is
								// logged.
								if (psResult.size() > 1)
								{
									log.error("Znaleziono wiecej niz 1 wniosek o delegacje o id : " + idWnioskuRozliczenia);
								}
								
								String sProcessIdWniosekZal = psResult.get(0);
								Map mapCtx = P00031Util.getProcessContextMap(sProcessIdWniosekZal);
								// The whole context map is written back with only status changed
								// to "Rozliczono". Every other variable keeps the value just read.
								mapCtx.put("status", "Rozliczono");
					            P00031Util.setProcessContextMap(sProcessIdWniosekZal, mapCtx);
							}
							else
							{
								log.error("Brak wnioskow o delegacje o id : " + idWnioskuRozliczenia);
							}
							
						}
						
						//----------------------------------------------------------------------------------------------------------------------------------
						//		2		uaktualniamy dokument w archiwum
						//-----------------------------------------------------------------------------------------------------------------------------------
						log.debug("Zmiana statusu dokumentow faktur w archiwum");
						
						//nrfaktury, idDostawcy, spolka
						String[] tabFak = dane.get("tabFak_nrFaktury").toString().split(";");
						// Suppliers are paired with invoice numbers by position.
						String[] tabDostawcy = dane.get("tabFak_t3iddost").toString().split(";",-1);							
									
						// tabFak can be shorter than tabDostawcy, because its trailing empty
						// entries are dropped while the supplier split keeps them. So for lists of
						// equal length the loop never reads past the supplier list. For "F1;F2;"
						// it runs twice. A shorter supplier list throws here, and the inner catch
						// only logs it.
						for (int i = 0; i < tabFak.length; i++)
						{
							
							if (tabFak[i] == null || tabFak[i].compareTo("") == 0)
								continue;
							
							//mapa do wyszukania faktury
							HashMap<String,String> searchVar = new HashMap<String,String>();
							searchVar.put("Nr faktury",tabFak[i]);
							log.debug("Nr faktury: " + tabFak[i]);
							searchVar.put("Dostawca",tabDostawcy[i]);
							log.debug("Dostawcy: " + tabDostawcy[i]);
							// Invoice number, supplier and company together select the documents
							// of class "Faktury zakupu". Each matching document has its "Faktura
							// rozliczona" index set to "Tak".
							searchVar.put("Sp\u00f3\u0142ka",dane.get("company").toString());
							log.debug("Sp\u00f3\u0142ka: "+dane.get("company").toString());
						
							
							HashMap<String,String> newValues = new HashMap<String, String>();
							newValues.put("Faktura rozliczona","Tak");
							
							P00031Util.UpdateDocumentVariable("Faktury zakupu", searchVar, newValues);
						}
						//Zapis faktu przes³ania danych
						//--------------------------------------------------------------------
						//Wpisanie informacji na temat tego czy dane rozliczenie zosta³o wyeksportowane do IFS
						//-------------------------------------------------------------------
						
						
						try
						{
							log.debug("Uaktualniam tabele pm_cust_zlomrex_roz_del_stat");
							
							String sQuery = "";
							
							String idRozliczenia = dane.get("statement_no").toString();
							
							// firstResult still holds the earlier lookup. With no row, or with a
							// failed lookup that left it null, a new row is inserted. Otherwise
							// the row for this process id gets "Tak" and the current settlement
							// id.
							if( firstResult == null || firstResult.size() == 0 )
							{
								sQuery = "INSERT INTO pm_cust_zlomrex_roz_del_stat (id_roz, przeslanoDaneDoIfs, processid) VALUES ('@id_roz@', 'Tak', '@processid@')";
								// String.replace substitutes every occurrence of a placeholder,
								// and each value is escaped first.
								sQuery = sQuery.replace("@id_roz@", escapeSql(idRozliczenia)).replace("@processid@", escapeSql(sProcessId));
							}
							else
							{
								sQuery = "UPDATE pm_cust_zlomrex_roz_del_stat SET przeslanoDaneDoIfs='Tak', id_roz='@id_roz@' WHERE processid='@processid@'";
								sQuery = sQuery.replace("@id_roz@", escapeSql(idRozliczenia)).replace("@processid@", escapeSql(sProcessId));
							}										

							
							P00031Util.executeUpdateQuery(sQuery);
						}
						catch( Exception e )
						{
							// A failed status write is only logged. The load has already been
							// imported, so the settlement still counts as posted, but the next run
							// will not find a "Tak" marker.
							log.error(e.getMessage(), e);
							log.debug("Nie pomijamy dalszego eksportowania");
						}
						
					}catch (Exception e) {
						log.error(e.getMessage(), e);
					}
					Date dDate = new Date();
					Long lTime = dDate.getTime();
					// The success comment carries the full "Voucher info: ..." text that the
					// import returned.
					CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", "Prawidlowo zaksiegowano ".concat(status), lTime);
					dbm.addComments(ctComment);
				}
			} else {
				// A staging error text is prefixed. For example, a lump-sum failure message M
				// becomes "BŁĄD podczas ładowania danych: M", and the final branch writes it as a
				// comment.
				statusEksportu = "B\u0141\u0104D podczas \u0142adowania danych: ".concat(status);
			}

		} catch (Exception e) {
			// String.valueOf turns a null exception message into "null", so concat cannot throw
			// inside the catch.
			statusEksportu = "B\u0141\u0104D podczas \u0142adowania danych: ".concat(String.valueOf(e.getMessage()));
			log.error(e.getMessage(), e);
		} finally {
			if (con != null) {
				// The connection is released on every path once it was opened, including when
				// staging or import reported an error.
				IntegrationIFS.disconnect(con);
			}
		}

		// Success only when no path replaced "Ok". Any error text sets akcja to "blad" and records
		// that text as the activity comment.
		if (statusEksportu.equalsIgnoreCase("ok")) {
			// status
			statusParam.the_value = "Zaksi\u0119gowany";

		} else {
			// zakonczenie procesu
			akcja.the_value = "blad";
			Date dDate = new Date();
			Long lTime = dDate.getTime();
			CommentsTable ctComment = new CommentsTable(processId.the_value.toString(), activityId.the_value.toString(), "admin", statusEksportu, lTime);
			dbm.addComments(ctComment);
		}

	}

	// podwaja apostrofy, aby wartosc mogla byc bezpiecznie wstawiona do literalu SQL
	private static String escapeSql(Object value)
	{
		// String.valueOf turns a null input into the text "null" instead of throwing. Each
		// apostrophe is doubled, so it's becomes it''s inside a quoted SQL literal.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Runs the staging stages on one connection in a fixed order. The header comes first because
	 * it stores load_id in dane. The lump-sum rows come next because they store
	 * startLicznikZaliczek. The ledger transactions follow, reading both values. The first result
	 * that is not "Ok" ignoring case is returned unchanged, and the later stages are not called.
	 */
	private static String exportDataToIfs(HashMap<String,Object> dane, Connection con)
	{
		log.trace("************************* exportDataToIfs execute() ********************");
		
		//wywo³anie wywo³ywaczy procedur na IFS 
		try
        {
			//Insert Mix Paym Data
			String odp = Insert_Mix_Paym_Data(dane, con);
			if (!odp.equalsIgnoreCase("Ok"))
			{
				return odp;
			}
			else
			{
				odp = Insert_Mix_Paym_Lump_Sum_Data(dane, con);				
				if (!odp.equalsIgnoreCase("Ok"))
				{
					return odp;
				}
				else
				{
					odp = Insert_Mix_Pay_Ledg_Trans_Data(dane, con);		
					if (!odp.equalsIgnoreCase("Ok"))
					{
						return odp;
					}
					else
					{						        
						return odp;
					}					
				}	
			}
			
		}
        catch( Exception e )
        {
        	log.error(e.getMessage(), e);
        	return "Wyst\u0105pi\u0142 wyj\u0105tek podczas \u0142adowania danych do IFS. ".concat(e.getMessage());
        }
	
	}
	
	/**
	 * Stages the load header through Insert_Mix_Paym_Data. Arguments are positional: list order
	 * must match the procedure's argument order. An input is given as {value, "IN"} and an output
	 * as {name, "OUT"}, and an output's value comes back in the result map under that name. On
	 * success load_id is copied into dane for all later calls.
	 */
	private static String Insert_Mix_Paym_Data(HashMap<String,Object> dane, Connection con)
	{
		log.trace("************************* Insert_Mix_Paym_Data ********************");
		
		//eksport nag³ówka rozliczenia
		try
        {
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
			String functionName = "Insert_Mix_Paym_Data";
			
			// lista parametrów wejœciowych i wyjœciowych procedury
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
			
			String user_group_ref = "";
			// prodSystem selects the user group reference: "MPM" on the production system and
			// "IFS" otherwise.
			if(IntegrationIFS.prodSystem)
			{
				user_group_ref = "MPM";
			}
			else
			{
				user_group_ref = "IFS";
			}
			
			
			
			parameters.add(new Object[] {dane.get("company"), "IN"});
			parameters.add(new Object[] {"load_id", "OUT"});
			parameters.add(new Object[] {dane.get("statement_no"), "IN"});
			// The posting date fills two arguments of the header, here and further down the list.
			parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
			parameters.add(new Object[]	{0, "IN"});
			parameters.add(new Object[] {0, "IN"});
			parameters.add(new Object[] {0, "IN"});
			parameters.add(new Object[]	{0, "IN"});
			parameters.add(new Object[] {1, "IN"});
			parameters.add(new Object[]	{1, "IN"});
			parameters.add(new Object[] {"", "IN"});
			parameters.add(new Object[] {user_group_ref, "IN"});
			parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
			parameters.add(new Object[] {"ZAL", "IN"});
			// Voucher text built from the fixed prefix and the name built in execute. The same
			// text is reused as the default line text of the lump-sum rows.
			String voucher_text = "Rozliczenie zaliczki/delegacji " + dane.get("imieNazwisko");
			parameters.add(new Object[] {voucher_text, "IN"});
			
			parameters.add(new Object[] {"1", "IN"});
			parameters.add(new Object[] {"PLN", "IN"});
			parameters.add(new Object[] {"1", "IN"});
			parameters.add(new Object[] {"ROZL.ZAL.", "IN"});
			parameters.add(new Object[] {"NEW", "IN"});
			parameters.add(new Object[] {"proc_result", "OUT"});
			parameters.add(new Object[] {dane.get("commit"), "IN"});
		
			
			// wykonujemy procedurê			
			HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
			// A null result map and a proc_result of "false" are both failures. In the second case
			// the ledger message from load_ora_msg_info becomes the error text passed back to
			// execute.
			if(odp==null)
            {
				log.error("Przetwarzania danych w IFS - ERROR ");
            	return "Import_Pur_Invoices return NULL";
            }
            else if( odp.get("proc_result").equalsIgnoreCase("false"))
            {
            	log.error("Przetwarzania danych w IFS - ERROR ".concat(odp.get("load_ora_msg_info")));
            	return odp.get("load_ora_msg_info");
            }
            else
            {
            	log.debug("Przetwarzania danych w IFS - OK");
            	// load_id must be stored before any other stage runs, because every later row
            	// refers to it.
            	dane.put("load_id", odp.get("load_id"));
            	return "ok";
            }
			        
		}
	    catch( Exception e )
	    {
	    	log.error(e.getMessage(), e);
	    	return e.getMessage();
	    }
	}
	
	/**
	 * Stages one lump-sum row for each usable invoice, other expense and advance, then at most one
	 * balance row. Amounts are sent negated. Rows are numbered by licznik from 1, and the number
	 * advances only after a successful call, so skipped rows leave no gaps. The first failing call
	 * ends the method with its message. Each other-expense row also gets a posting-data call with
	 * the same number.
	 */
	private static String Insert_Mix_Paym_Lump_Sum_Data(HashMap<String,Object> dane, Connection con)
	{
		log.trace("************************* Insert_Mix_Paym_Lump_Sum_Data ********************");
		
		try
        {
			//licze suma wszyskich kwot (wydatki + faktury + zaliczki)
			int licznik = 1;
			// Running totals of the negated amounts across all three tables, built from the
			// unrounded doubles.
			double CURR_AMOUNT_TOTAL = 0;
			double DOM_AMOUNT_TOTAL = 0;
			
			//faktury
			
			//---------------------
			//Eksportujemy tabele faktur
			//----------------------
			
			//dodanie tekstu dla kazdej faktury
			String text = "Rozliczenie zaliczki/delegacji " + dane.get("imieNazwisko");
			
			log.debug("Ladowanie danych dot. Faktur");
			// proceduru dla paczki mix payment
			String[] fak_kurs = dane.get("tabFak_kurs").toString().split(";",-1);
			String[] fak_kwWWalucie = dane.get("tabFak_kwotaWWalucie").toString().split(";",-1);
			String[] fak_waluta = dane.get("tabFak_waluta").toString().split(";",-1);
			String[] fak_kwWPln = dane.get("tabFak_kwotaWPLN").toString().split(";",-1);
			String[] fak_idDostawcy = dane.get("tabFak_t3iddost").toString().split(";",-1);
			
	
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
			
			for(int i=0;i<fak_kurs.length;i++)
			{
				// lista parametrów wejœciowych i wyjœciowych procedury
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();
				
				// A row without a foreign-currency amount or without a PLN amount is skipped and
				// uses no transaction number.
				if (fak_kwWWalucie[i]==null || fak_kwWWalucie[i].toString().equals(""))
				{
					log.debug("Pominieto eksport faktury nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				//konwersja na Double
				
				Double curr_amount = Double.valueOf(fak_kwWWalucie[i].toString()) * -1; 
				//zaokraglenie do 2 miejsc po przecinku
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);

				// The PLN check runs after the currency amount was already parsed. A non-numeric
				// currency text therefore fails the stage even when the PLN field is empty.
				if (fak_kwWPln[i]==null || fak_kwWPln[i].toString().equals(""))
				{
					log.debug("Pominieto eksport faktury nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				// Amounts are negated before staging: "150.5" becomes -150.5. P00031Util.Round is
				// applied, then setScale fixes two decimals. A non-numeric text throws
				// NumberFormatException, and the method returns its message.
				Double dom_amount = Double.valueOf(fak_kwWPln[i].toString()) * -1;
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				CURR_AMOUNT_TOTAL = CURR_AMOUNT_TOTAL + curr_amount;
				DOM_AMOUNT_TOTAL = DOM_AMOUNT_TOTAL + dom_amount;
				
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[]	{dane.get("load_id"), "IN"});
				parameters.add(new Object[] {"lump_sum_trans_id_", "OUT"});
				// The current transaction number. The OUT argument right above it asks the
				// procedure for its own transaction id, which is not read afterwards.
				parameters.add(new Object[]	{licznik, "IN"});
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
				// The exchange rate text is passed exactly as entered, without parsing. The rate
				// reference is fixed at 1 in the next argument.
				parameters.add(new Object[]	{fak_kurs[i], "IN"});
				parameters.add(new Object[] {1, "IN"});
				parameters.add(new Object[] {b_curr_amount, "IN"});
				// The rounded PLN amount fills two consecutive arguments after the currency
				// amount.
				parameters.add(new Object[] {b_dom_amount, "IN"});
				parameters.add(new Object[] {b_dom_amount, "IN"});
				parameters.add(new Object[] {text, "IN"});
				
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[]	{null, "IN"});
				parameters.add(new Object[] {"ENTERSUPPLIERPAYMENT", "IN"});
				parameters.add(new Object[] {null, "IN"});
				// Supplier id taken from the same index as the amounts, with party type SUPPLIER
				// and the invoice currency in the next arguments.
				parameters.add(new Object[]	{fak_idDostawcy[i], "IN"});
				parameters.add(new Object[] {"SUPPLIER", "IN"});
				parameters.add(new Object[]	{fak_waluta[i], "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {1, "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"NGT", "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
				parameters.add(new Object[] {"NEW", "IN"});
				

				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});

				String functionName2 = "Insert_Mix_Paym_Lump_Sum_Data";
				HashMap<String, String> odp2 = IntegrationIFS.executeProcedure(packageName, functionName2, parameters, con);
				if(odp2==null)
	            {
					log.error("Przeslanie danych dot faktury ".concat(String.valueOf(i)).concat(" - ERROR "));
	            	return "Import_Pur_Invoices return NULL";
	            }
	            else if( odp2.get("proc_result").equalsIgnoreCase("false"))
	            {
	            	log.error("Przeslanie danych dot faktury ".concat(String.valueOf(i)).concat(" - ERROR ").concat(odp2.get("load_ora_msg_info")));
	            	return odp2.get("load_ora_msg_info");
	            }
	            else
	            {
	            	log.debug("Przeslanie danych dot faktury ".concat(String.valueOf(i)).concat(" - OK"));
	            	// The number advances only after success. If the second of three invoices
	            	// lacks an amount, the first and third are numbered 1 and 2.
	            	licznik ++;
	            	continue;
	            }
				
			}			
			log.debug("Ladowanie danych dot. Faktur - OK");
			
			
			//------------------
			//EKsport tablei wydatkow pozostalych ............
			//-----------------
			
			log.debug("Eksport tabeli wydatkow pozostalych");
			
			// The other-expense lists are also split with limit -1 and indexed in step. The loop
			// length comes from the pseudokod list.
			String[] tabwydatki_pseudokod = dane.get("tabwydatki_pseudokod").toString().split(";",-1);
			String[] tabwydatki_a = dane.get("tabwydatki_a").toString().split(";",-1);
			String[] tabwydatki_b = dane.get("tabwydatki_b").toString().split(";",-1);
			String[] tabwydatki_c = dane.get("tabwydatki_c").toString().split(";",-1);
			String[] tabwydatki_d = dane.get("tabwydatki_d").toString().split(";",-1);
			String[] tabwydatki_e = dane.get("tabwydatki_e").toString().split(";",-1);
			String[] tabwydatki_f = dane.get("tabwydatki_f").toString().split(";",-1);
			String[] tabwydatki_g = dane.get("tabwydatki_g").toString().split(";",-1);	
			String[] tabwydatki_h = dane.get("tabwydatki_h").toString().split(";",-1);
			String[] tabwydatki_i = dane.get("tabwydatki_i").toString().split(";",-1);
			String[] tabwydatki_j = dane.get("tabwydatki_j").toString().split(";",-1);
			String[] tabwydatki_dataWydatku = dane.get("tabwydatki_dataWydatku").toString().split(";",-1);
			String[] tabwydatki_opisWydatku = dane.get("tabwydatki_opisWydatku").toString().split(";",-1);
			String[] tabwydatki_kwWaluta = dane.get("tabwydatki_kwWaluta").toString().split(";",-1);
			String[] tabwydatki_waluta = dane.get("tabwydatki_waluta").toString().split(";",-1);
			String[] tabwydatki_kurs = dane.get("tabwydatki_kurs").toString().split(";",-1);
			String[] tabwydatki_kwPLN = dane.get("tabwydatki_kwPLN").toString().split(";",-1);

			for(int i=0;i<tabwydatki_pseudokod.length;i++)
			{
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();
				
				// Skips rows whose currency amount is empty or exactly the text "0". A text such
				// as "0.00" passes this test and is caught by the zero check after parsing.
				if (tabwydatki_kwWaluta[i]==null || tabwydatki_kwWaluta[i].toString().equals("") || tabwydatki_kwWaluta[i].toString().equals("0"))
				{
					log.debug("Pominieto eksport wydatku nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				//konwersja na Double
				
				Double curr_amount = Double.valueOf(tabwydatki_kwWaluta[i].toString()) * -1;
				//zaokraglenie do 2 miejsc po przecinku
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);

				// Catches texts like "0.00" that parse to zero. After negation the value can be
				// -0.0, which also compares equal to 0.
				if (curr_amount==0)
				{
					log.debug("Pominieto eksport wydatku nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				// The same zero rules apply to the PLN amount: empty or "0" here, and any zero
				// value after parsing below.
				if (tabwydatki_kwPLN[i]==null || tabwydatki_kwPLN[i].toString().equals("") || tabwydatki_kwPLN[i].toString().equals("0"))
				{
					log.debug("Pominieto eksport wydatku nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				Double dom_amount = Double.valueOf(tabwydatki_kwPLN[i].toString()) * -1;
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				if (dom_amount==0)
				{
					log.debug("Pominieto eksport wydatku nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				
				CURR_AMOUNT_TOTAL = CURR_AMOUNT_TOTAL + curr_amount;
				DOM_AMOUNT_TOTAL = DOM_AMOUNT_TOTAL + dom_amount;
				
				// The positive amounts are put back into dane so that
				// Insert_Mix_Pay_Man_Post_Data, called for this same row below, can read them.
				// Each expense row overwrites the values of the previous one.
				dane.put("curr_amount_wydatki", curr_amount * -1);
				dane.put("dom_amount_wydatki", dom_amount * -1);
				
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[]	{dane.get("load_id"), "IN"});
				parameters.add(new Object[] {"lump_sum_trans_id_", "OUT"});
				parameters.add(new Object[]	{licznik, "IN"});
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
				parameters.add(new Object[]	{tabwydatki_kurs[i], "IN"});
				parameters.add(new Object[] {1, "IN"});
				parameters.add(new Object[] {b_curr_amount, "IN"});
				parameters.add(new Object[] {b_dom_amount, "IN"});
				parameters.add(new Object[] {b_dom_amount, "IN"});
				
				// The row's own description is used when it is non-empty. Otherwise the default
				// settlement text is used.
				String textOpisWydatku = text;
				if( tabwydatki_opisWydatku[i].compareTo("") != 0 )
					textOpisWydatku = tabwydatki_opisWydatku[i]; 
				parameters.add(new Object[] {textOpisWydatku, "IN"});
				
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[]	{null, "IN"});
				// Other expenses are staged with DIRECTCASHPAYMENT and no supplier party, while
				// invoices, advances and the balance use ENTERSUPPLIERPAYMENT with a SUPPLIER
				// party.
				parameters.add(new Object[] {"DIRECTCASHPAYMENT", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[]	{null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[]	{tabwydatki_waluta[i], "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {1, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"NGT", "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
				parameters.add(new Object[] {"NEW", "IN"});

				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});

				String functionName2 = "Insert_Mix_Paym_Lump_Sum_Data";
				HashMap<String, String> odp2 = IntegrationIFS.executeProcedure(packageName, functionName2, parameters, con);
				if(odp2==null)
	            {
					log.error("Eksport wydatku ".concat(String.valueOf(i)).concat(" - ERROR "));
	            	return "Import_Pur_Invoices return NULL";
	            }
	            else if( odp2.get("proc_result").equalsIgnoreCase("false"))
	            {
	            	log.error("Eksport wydatku ".concat(String.valueOf(i)).concat(" - ERROR ").concat(odp2.get("load_ora_msg_info")));
	            	return odp2.get("load_ora_msg_info");
	            }
	            else
	            {
	            	log.debug("Eksport wydatku ".concat(String.valueOf(i)).concat(" - OK"));
	            	//export tabeli wydatkow - postdata
 					
 					if(tabwydatki_a[i].equals("OPCJA") || tabwydatki_a[i].equals("BLOKADA") )
	            	{
	            		// A code column holding the marker "OPCJA" or "BLOKADA" is sent as null,
	            		// and the same rule follows for codes b to j. Only the local array entry
	            		// changes; the text in dane is left as it was.
	            		tabwydatki_a[i] = null;
	            	}
 					
 					if(tabwydatki_b[i].equals("OPCJA") || tabwydatki_b[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_b[i] = null;
	            	}
 					
 					if(tabwydatki_c[i].equals("OPCJA") || tabwydatki_c[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_c[i] = null;
	            	}
 					
 					if(tabwydatki_d[i].equals("OPCJA") || tabwydatki_d[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_d[i] = null;
	            	}
 					
 					if(tabwydatki_e[i].equals("OPCJA") || tabwydatki_e[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_e[i] = null;
	            	}
 					
 					if(tabwydatki_f[i].equals("OPCJA") || tabwydatki_f[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_f[i] = null;
	            	}
 					
 					if(tabwydatki_g[i].equals("OPCJA") || tabwydatki_g[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_g[i] = null;
	            	}
 					
 					if(tabwydatki_h[i].equals("OPCJA") || tabwydatki_h[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_h[i] = null;
	            	}
 					
 					if(tabwydatki_i[i].equals("OPCJA") || tabwydatki_i[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_i[i] = null;
	            	}
 					
 					if(tabwydatki_j[i].equals("OPCJA") || tabwydatki_j[i].equals("BLOKADA") )
	            	{
	            		tabwydatki_j[i] = null;
	            	}
 					
 					
	            	// The codes travel through dane because Insert_Mix_Pay_Man_Post_Data reads
	            	// them from the map rather than from its arguments. They are overwritten for
	            	// each expense row.
	            	dane.put("code_a", tabwydatki_a[i]);
	            	dane.put("code_b", tabwydatki_b[i]);
	            	dane.put("code_c", tabwydatki_c[i]);
	            	dane.put("code_d", tabwydatki_d[i]);
	            	dane.put("code_e", tabwydatki_e[i]);
	            	dane.put("code_f", tabwydatki_f[i]);
	            	dane.put("code_g", tabwydatki_g[i]);
	            	dane.put("code_h", tabwydatki_h[i]);
	            	dane.put("code_i", tabwydatki_i[i]);
	            	dane.put("code_j", tabwydatki_j[i]);
	            	
	            	
	            	// The posting data for this expense uses the same transaction number as its
	            	// lump-sum row. An error status it returns stops the export like a lump-sum
	            	// error does.
	            	String postStatus = Insert_Mix_Pay_Man_Post_Data( dane, con, licznik);
	            	if (!"ok".equalsIgnoreCase(postStatus))
	            	{
	            		return postStatus;
	            	}
	            	
	            	
	            	// Reached only when both the lump-sum call and the posting-data call
	            	// succeeded, so the posting data always shares its row's number.
	            	licznik ++;
	            	continue;
	            	}
				
				
			}	
			
			
		
			log.debug("Eksport tabeli wydatkow pozostalych - OK");
			
			//------------------------------
			//eksport danych dle zaliczek 
            //-----------------------------
			
			log.debug("Eksport Zaliczek");
			// Number the first staged advance will receive. For example, two staged invoices and
			// one staged expense give 4. The ledger stage starts its advance numbering from this
			// value.
			dane.put("startLicznikZaliczek", licznik);
			
			String[] zaliczki_kwWaluta = dane.get("zaliczki_kwWaluta").toString().split(";",-1);
			String[] zaliczki_waluta = dane.get("zaliczki_waluta").toString().split(";",-1);
			String[] zaliczki_kurs = dane.get("zaliczki_kurs").toString().split(";",-1);
			String[] zaliczki_kwPLN = dane.get("zaliczki_kwPLN").toString().split(";",-1);
			String[] zaliczki_id = dane.get("zaliczki_id").toString().split(";",-1);
			
			// The loop is driven by the id list. An id not containing the text "ZAL" anywhere is
			// not staged and takes no number.
			for(int i=0;i<zaliczki_id.length;i++)
			{
				//wyciagnij tylko zaliczki
				if (zaliczki_id[i].indexOf("ZAL") == -1)
				{
					continue;
				}
				
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();
				
				
				// As with invoices, a missing currency or PLN amount skips the advance without
				// using a number. Unlike other expenses, "0" is not filtered out here.
				if (zaliczki_kwWaluta[i]==null || zaliczki_kwWaluta[i].toString().equals(""))
				{
					log.debug("Pominieto eksport zaliczki nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				//konwersja na Double
				
				Double curr_amount = Double.valueOf(zaliczki_kwWaluta[i].toString()) * -1;
				//zaokraglenie do 2 miejsc po przecinku
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);

				if (zaliczki_kwPLN[i]==null || zaliczki_kwPLN[i].toString().equals(""))
				{
					log.debug("Pominieto eksport zaliczki nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				Double dom_amount = Double.valueOf(zaliczki_kwPLN[i].toString()) * -1;
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				CURR_AMOUNT_TOTAL = CURR_AMOUNT_TOTAL + curr_amount;
				DOM_AMOUNT_TOTAL = DOM_AMOUNT_TOTAL + dom_amount;
				
				
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[]	{dane.get("load_id"), "IN"});
				parameters.add(new Object[] {"lump_sum_trans_id_", "OUT"});
				parameters.add(new Object[]	{licznik, "IN"});
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
				parameters.add(new Object[]	{zaliczki_kurs[i], "IN"});
				parameters.add(new Object[] {1, "IN"});
				parameters.add(new Object[] {b_curr_amount, "IN"});
				parameters.add(new Object[] {b_dom_amount, "IN"});
				parameters.add(new Object[] {b_dom_amount, "IN"});
				parameters.add(new Object[] {text, "IN"});
				
				// For advances this argument is "TRUE", where the invoice and balance rows pass
				// null and "FALSE".
				parameters.add(new Object[] {"TRUE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[]	{null, "IN"});
				parameters.add(new Object[] {"ENTERSUPPLIERPAYMENT", "IN"});
				parameters.add(new Object[] {null, "IN"});
				// The employee's user number found in execute is the SUPPLIER party of every
				// advance row.
				parameters.add(new Object[]	{dane.get("userNumber"), "IN"});
				parameters.add(new Object[] {"SUPPLIER", "IN"});
				parameters.add(new Object[]	{zaliczki_waluta[i], "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {1, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"NGT", "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {0, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {dane.get("dataKsiegowania"), "IN"});
				parameters.add(new Object[] {"NEW", "IN"});

				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});

				String functionName2 = "Insert_Mix_Paym_Lump_Sum_Data";
				HashMap<String, String> odp2 = IntegrationIFS.executeProcedure(packageName, functionName2, parameters, con);
				if(odp2==null)
	            {
					log.error("Eksport zaliczki ".concat(String.valueOf(i)).concat(" - ERROR "));
	            	return "Import_Pur_Invoices return NULL";
	            }
	            else if( odp2.get("proc_result").equalsIgnoreCase("false"))
	            {
	            	log.error("Eksport zaliczki ".concat(String.valueOf(i)).concat(" - ERROR ").concat(odp2.get("load_ora_msg_info")));
	            	return odp2.get("load_ora_msg_info");
	            }
	            else
	            {
	            	log.debug("Eksport zaliczki ".concat(String.valueOf(i)).concat(" - OK"));
	            	licznik ++;
	            	continue;
	            }
				
				
			}	
			
			log.debug("Eksport Zaliczek - OK");
			
			//-------------------------------------------------------------
			//eksport bilasu
			//---------------------
			
			log.debug("Eksport bilansu");									
			
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
			
									
			//licze sume wszyskich kwot (wydatki + faktury + zaliczki) 
			Double bil_mineszbud = CURR_AMOUNT_TOTAL * -1;
			BigDecimal b_bil_mineszbud = new BigDecimal(bil_mineszbud).setScale(2, BigDecimal.ROUND_HALF_UP);

           
            // bilans zaokraglony do 2 miejsc po przecinku
            Double dBilans = Double.valueOf(dane.get("bilans").toString()); 
			// The balance uses the zwrot value from the process, sent unnegated. The same rounded
			// amount fills all three amount arguments, with rate 1 and currency PLN.
			BigDecimal b_dBilas = new BigDecimal(P00031Util.Round(dBilans,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
					    
			//wstawianie wartosci do zmiennych i ustawianie ich na wskazane wartoci
            parameters.add(new Object[]	{dane.get("company"), "IN"});
            parameters.add(new Object[] {dane.get("load_id"), "IN"});
            parameters.add(new Object[]	{"lump_sum_trans_id_", "OUT"});
            // The balance takes the next number after the last staged advance. licznik is not
            // advanced after it.
            parameters.add(new Object[]	{licznik, "IN"});
            parameters.add(new Object[]	{dane.get("dataKsiegowania"), "IN"});
            parameters.add(new Object[]	{1, "IN"});
            parameters.add(new Object[]	{1, "IN"});
            parameters.add(new Object[]	{b_dBilas, "IN"});
            parameters.add(new Object[]	{b_dBilas, "IN"});
            parameters.add(new Object[]	{b_dBilas, "IN"});
            parameters.add(new Object[]	{text, "IN"});
            parameters.add(new Object[]	{"FALSE", "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{"ENTERSUPPLIERPAYMENT", "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{dane.get("userNumber"), "IN"});
            parameters.add(new Object[]	{"SUPPLIER", "IN"});
            parameters.add(new Object[]	{"PLN", "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{1, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{"FALSE", "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{"NGT", "IN"});
            parameters.add(new Object[]	{0, "IN"});
            parameters.add(new Object[]	{0, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{"FALSE", "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{"FALSE", "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{"DZ-PR9", "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{null, "IN"});
            parameters.add(new Object[]	{dane.get("dataKsiegowania"), "IN"});
            parameters.add(new Object[]	{"NEW", "IN"});
            parameters.add(new Object[]	{"proc_result", "OUT"});
            parameters.add(new Object[]	{dane.get("commit"), "IN"});

            
            String functionName2 = "Insert_Mix_Paym_Lump_Sum_Data";

    		// The parameters are always built, but the call is made only when the rounded balance
    		// is not 0.00. A balance that rounds to zero adds no row and cannot fail the stage.
    		if (b_dBilas.doubleValue() != 0)
    		{
            	
            	
            	HashMap<String, String> odp2 = IntegrationIFS.executeProcedure(packageName, functionName2, parameters, con);
            	if(odp2==null)
                {
            		log.error("Eksport bilansu - ERROR ");
                	return "Import_Pur_Invoices return NULL";
                }
                else if( odp2.get("proc_result").equalsIgnoreCase("false"))
                {
                	log.error("Eksport bilansu - ERROR ".concat(odp2.get("load_ora_msg_info")));
                	return odp2.get("load_ora_msg_info");
                }
                else
                {
                	log.debug("Eksport bilansu - OK");

                }
    		}
    		else
    		{
    			//zerowy bilans nie ma sensu eksportowac
    			log.debug("Pominiecie eksportu bilansu, bilans = 0");
    		}
			
			
			log.debug("Eksport tabeli wydatkow pozostalych - OK");
			
			return "ok";
			        
		}
	    catch( Exception e )
	    {
	    	log.error(e.getMessage(), e);
	    	return e.getMessage();
	    }
	}
	
	/**
	 * Stages ledger transactions that link each advance and invoice to its open ledger item.
	 * Amounts here are positive, the opposite sign to the lump-sum rows. Advances are numbered
	 * from startLicznikZaliczek and invoices from 1, and both apply the same skip rules as the
	 * lump-sum stage, so each transaction carries the number of its lump-sum row. It requires
	 * load_id and startLicznikZaliczek in dane.
	 */
	private static String Insert_Mix_Pay_Ledg_Trans_Data(HashMap<String,Object> dane,Connection con)
	{
		log.trace("************************* Insert_Mix_Pay_Ledg_Trans_Data ********************");
		
		//EKsportuj zaliczki
		try
        {
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
			String functionName = "Insert_Mix_Pay_Ledg_Trans_Data";
			
			
			log.debug("Wywolanie procedury Insert_Mix_Pay_Ledg_Trans_Data dla ZALICZEK");
			
			String[] zaliczki_kwWaluta = dane.get("zaliczki_kwWaluta").toString().split(";",-1);
			String[] zaliczki_waluta = dane.get("zaliczki_waluta").toString().split(";",-1);
			String[] zaliczki_kurs = dane.get("zaliczki_kurs").toString().split(";",-1);
			String[] zaliczki_kwPLN = dane.get("zaliczki_kwPLN").toString().split(";",-1);
			String[] zaliczki_id = dane.get("zaliczki_id").toString().split(";",-1);
			String[] zaliczki_t1seriazal = dane.get("zaliczka_seria").toString().split(";",-1);
			String[] zaliczka_nrPk = dane.get("zaliczka_nrPk").toString().split(";",-1);
			String[] zaliczka_typPk = dane.get("zaliczka_typPk").toString().split(";",-1);
			

			String note = "Rozliczenie zaliczki/delegacji " + dane.get("imieNazwisko");
			
			// The counter saved by the lump-sum stage, parsed back from its text. Without that
			// stage having run, the key is missing and toString throws into this method's catch.
			int licznik = Integer.valueOf(dane.get("startLicznikZaliczek").toString());
			
		for(int i=0;i<zaliczki_id.length;i++)
		{
			String ledger_item_id = "";
			
			//wyciagnij tylko zaliczki
			if (zaliczki_id[i].indexOf("ZAL") == -1)
			{
				continue;
			}
			else	// pobierz ledger_item_id
			{
				// Finds the open employee advance item by voucher type (compared in lower case),
				// voucher number and company, restricted to series DZ-PR1, DZ-PR2 and DZ-PR3.
				// Every value is escaped before it is put into the literal.
				String query = "select LEDGER_ITEM_ID from IFSAPP.MPM_UNRECONC_EMPLOYEE_ADVANCES where  lower(voucher_type) = lower('" + escapeSql(zaliczka_typPk[i]) + "') and VOUCHER_NO = '" + escapeSql(zaliczka_nrPk[i]) + "'"  + " and COMPANY='" +  escapeSql(dane.get("company")) + "'" + " and  Ledger_Item_series_id in ('DZ-PR1', 'DZ-PR2', 'DZ-PR3')";

				List<Map<String, String>> results = IntegrationIFS.executeQuery(con, query);						
				if(results.size() > 0 )
				{					
					// The column is read with the upper-case name used in the query, and only the
					// first row counts. With no row, ledger_item_id stays the empty string and the
					// transaction is still sent.
					ledger_item_id = results.get(0).get("LEDGER_ITEM_ID");
				}
				else
				{
					log.error("Brak odp dla zapytania: " + query);
				}
				
			}
			
			
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
			
			
			
			// The amount checks run after the lookup, so the query also runs for rows that are
			// skipped here. Those rows do not advance licznik, which keeps the numbering equal to
			// the lump-sum stage.
			if (zaliczki_kwWaluta[i]==null || zaliczki_kwWaluta[i].toString().equals(""))
			{
				log.debug("Pominieto eksport zaliczki nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
				continue;
			}
			
			// Not negated here, unlike the lump-sum rows: "150.5" is sent as 150.5 rounded to two
			// decimals.
			Double curr_amount = Double.valueOf(zaliczki_kwWaluta[i].toString());
			//zaokraglenie do 2 miejsc po przecinku
			BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);

			if (zaliczki_kwPLN[i]==null || zaliczki_kwPLN[i].toString().equals(""))
			{
				log.debug("Pominieto eksport zaliczki nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
				continue;
			}
			Double dom_amount = Double.valueOf(zaliczki_kwPLN[i].toString());
			BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			//wstawianie wartosci do zmiennych i ustawianie ich na wskazane wartoci
			parameters.add(new Object[] {dane.get("company"), "IN"});
			parameters.add(new Object[]	{dane.get("load_id"), "IN"});
			parameters.add(new Object[]	{licznik, "IN"});
			parameters.add(new Object[]	{"mixed_payment_ledger_trans_id", "OUT"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[] {b_curr_amount, "IN"});
			parameters.add(new Object[] {b_dom_amount, "IN"});
			parameters.add(new Object[] {zaliczki_kurs[i], "IN"});
			parameters.add(new Object[] {1, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[] {"FALSE", "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {dane.get("userNumber"), "IN"});
			parameters.add(new Object[]	{"SUPPLIER", "IN"});
			parameters.add(new Object[] {zaliczki_t1seriazal[i], "IN"});
			parameters.add(new Object[] {ledger_item_id, "IN"});
			parameters.add(new Object[] {1, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {zaliczki_waluta[i], "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {b_curr_amount, "IN"});
			parameters.add(new Object[] {note, "IN"});
			parameters.add(new Object[] {"FALSE", "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {dane.get("userNumber"), "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {null, "IN"});
			parameters.add(new Object[] {"NEW", "IN"});
			parameters.add(new Object[] {"proc_result", "OUT"});
			parameters.add(new Object[] {dane.get("commit"), "IN"});
	  
			//licznik do sledzenia transakcji
			licznik ++;

			// wykonujemy procedurê
			HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
			if(odp==null)
            {
				log.error("Przetwarzania danych w IFS - ERROR ");
            	return "Import_Pur_Invoices return NULL";
            }
            else if( odp.get("proc_result").equalsIgnoreCase("false"))
            {
            	log.error("Przetwarzania danych w IFS - ERROR ".concat(odp.get("load_ora_msg_info")));
            	return odp.get("load_ora_msg_info");
            }
            else
            {
            	log.debug("Przetwarzania danych w IFS - OK");
            }
			
			
		}
		
			// Invoice transactions restart at 1 because the lump-sum stage numbered invoices from
			// 1, before expenses and advances.
			licznik = 1;
			
			/*EKSPORT FAKTUR*/
			log.debug("Wywolanie procedury Insert_Mix_Pay_Ledg_Trans_Data dla FAKTUR");
			
			String[] fak_kurs = dane.get("tabFak_kurs").toString().split(";",-1);
			String[] fak_kwWWalucie = dane.get("tabFak_kwotaWWalucie").toString().split(";",-1);
			String[] fak_waluta = dane.get("tabFak_waluta").toString().split(";",-1);
			String[] fak_kwWPln = dane.get("tabFak_kwotaWPLN").toString().split(";",-1);
			String[] fak_idDostawcy = dane.get("tabFak_t3iddost").toString().split(";",-1);
			String[] fak_nrFaktury = dane.get("tabFak_nrFaktury").toString().split(";",-1);
			
			
			for(int i=0;i<fak_kurs.length;i++)
			{
				
				ArrayList<Object[]> parameters = new ArrayList<Object[]>();
				
				
				
				if (fak_kwWWalucie[i]==null || fak_kwWWalucie[i].toString().equals(""))
				{
					log.debug("Pominieto eksport faktury nr ".concat(String.valueOf(i)).concat(" brak kwoty w walucie"));
					continue;
				}
				
				Double curr_amount = Double.valueOf(fak_kwWWalucie[i].toString());
				//zaokraglenie do 2 miejsc po przecinku
				BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);

				if (fak_kwWPln[i]==null || fak_kwWPln[i].toString().equals(""))
				{
					log.debug("Pominieto eksport faktury nr ".concat(String.valueOf(i)).concat(" brak kwoty w PLN"));
					continue;
				}
				Double dom_amount = Double.valueOf(fak_kwWPln[i].toString());
				BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
				
				
				// pobierz series_id dla ka¿dej faktury
				//---------------------------------
				String series_id = "";
				// Looks up the invoice's series by company, supplier and upper-cased invoice
				// number. With no match the series stays the empty string and the row is still
				// sent.
				String query = "select SERIES_ID from MPM_SUPPLIER_INVOICES_LIST where company = '" + escapeSql(dane.get("company")) + "'" + " and identity = '" + escapeSql(fak_idDostawcy[i]) + "'" +  " and invoice_no='" + escapeSql(fak_nrFaktury[i]) + "'";

				List<Map<String, String>> results = IntegrationIFS.executeQuery(con, query);						
				if(results.size() > 0 )
				{					
					series_id = results.get(0).get("SERIES_ID");
				}
				else
				{
					log.error("Brak odp dla zapytania: " + query);
				}
				
				// ---------------------------------
				
				
				parameters.add(new Object[] {dane.get("company"), "IN"});
				parameters.add(new Object[]	{dane.get("load_id"), "IN"});
				parameters.add(new Object[]	{licznik, "IN"});
				parameters.add(new Object[]	{"mixed_payment_ledger_trans_id", "OUT"});
				parameters.add(new Object[]	{null, "IN"});
				parameters.add(new Object[] {b_curr_amount, "IN"});
				parameters.add(new Object[] {b_dom_amount, "IN"});
				parameters.add(new Object[] {fak_kurs[i], "IN"});
				parameters.add(new Object[] {1, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[]	{null, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {fak_idDostawcy[i], "IN"});
				parameters.add(new Object[]	{"SUPPLIER", "IN"});
				parameters.add(new Object[] {series_id, "IN"});
				parameters.add(new Object[] {fak_nrFaktury[i], "IN"});
				parameters.add(new Object[] {1, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {fak_waluta[i], "IN"});
				parameters.add(new Object[]	{null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {b_curr_amount, "IN"});
				parameters.add(new Object[] {note, "IN"});
				parameters.add(new Object[] {"FALSE", "IN"});
				parameters.add(new Object[]	{null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				// The supplier id is passed a second time, in a later position of the argument
				// list.
				parameters.add(new Object[] {fak_idDostawcy[i], "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {null, "IN"});
				parameters.add(new Object[] {"NEW", "IN"});
				parameters.add(new Object[] {"proc_result", "OUT"});
				parameters.add(new Object[] {dane.get("commit"), "IN"});
		  
				//licznik
				licznik ++;
	
				// wykonujemy procedurê
				HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
				if(odp==null)
	            {
					log.error("Przetwarzania danych w IFS - ERROR ");
	            	return "Import_Pur_Invoices return NULL";
	            }
	            else if( odp.get("proc_result").equalsIgnoreCase("false"))
	            {
	            	log.error("Przetwarzania danych w IFS - ERROR ".concat(odp.get("load_ora_msg_info")));
	            	return odp.get("load_ora_msg_info");
	            }
	            else
	            {
	            	log.debug("Przetwarzania danych w IFS - OK");
	            }
			}

			//koniec eksportu faktur
			return "ok";
		}
		
		catch( Exception e )
	    {
	    	log.error(e.getMessage(), e);
	    	return e.getMessage();
	    }

	}
	
	/**
	 * Stages the posting data for one other-expense row. licznik fills two arguments, linking this
	 * data to the lump-sum row with the same number. Amounts and codes a to j are read from dane,
	 * where the caller stored them for this row just before. The casts require those amounts to be
	 * Double values, which the caller's double arithmetic produces. Returns "ok" or an error text.
	 */
	private static String Insert_Mix_Pay_Man_Post_Data(HashMap<String, Object> dane,Connection con, int licznik)
	{
		log.trace("************************* Insert_Mix_Pay_Man_Post_Data ********************");
		try
		{
			Double curr_amount = (Double) dane.get("curr_amount_wydatki");
			
			// The amounts are the positive values the caller stored, so this data carries the
			// opposite sign to its lump-sum row.
			BigDecimal b_curr_amount = new BigDecimal(P00031Util.Round(curr_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
			Double dom_amount = (Double) dane.get("dom_amount_wydatki");
			BigDecimal b_dom_amount = new BigDecimal(P00031Util.Round(dom_amount,2)).setScale(2, BigDecimal.ROUND_HALF_UP);
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
			String functionName = "Insert_Mix_Pay_Man_Post_Data";
	
			
			// lista parametrów wejœciowych i wyjœciowych procedury
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
	
			parameters.add(new Object[]	{dane.get("company"), "IN"});
			parameters.add(new Object[]	{dane.get("load_id"), "IN"});
			parameters.add(new Object[]	{licznik, "IN"});
			parameters.add(new Object[]	{licznik, "IN"});
			parameters.add(new Object[]	{"NGT", "IN"});
			parameters.add(new Object[]	{b_curr_amount, "IN"});
			parameters.add(new Object[]	{b_dom_amount, "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[]	{"TAXRECEIVED", "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[]	{0, "IN"});
			parameters.add(new Object[]	{0, "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[]	{dane.get("code_a"), "IN"});
			parameters.add(new Object[]	{dane.get("code_b"), "IN"});
			parameters.add(new Object[]	{dane.get("code_c"), "IN"});
			parameters.add(new Object[]	{dane.get("code_d"), "IN"});
			parameters.add(new Object[]	{dane.get("code_e"), "IN"});
			parameters.add(new Object[]	{dane.get("code_f"), "IN"});
			parameters.add(new Object[]	{dane.get("code_g"), "IN"});
			parameters.add(new Object[]	{dane.get("code_h"), "IN"});
			parameters.add(new Object[]	{dane.get("code_i"), "IN"});
			parameters.add(new Object[]	{dane.get("code_j"), "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[]	{"FALSE", "IN"});
			parameters.add(new Object[]	{null, "IN"});
			parameters.add(new Object[] {"NEW", "IN"});
			parameters.add(new Object[] {"proc_result", "OUT"});
			parameters.add(new Object[] {dane.get("commit"), "IN"});
	

			// wykonujemy procedurê
			HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
			if(odp==null)
            {
				log.error("Przetwarzania danych w IFS - ERROR ");
            	return "Import_Pur_Invoices return NULL";
            }
            else if( odp.get("proc_result").equalsIgnoreCase("false"))
            {
            	log.error("Przetwarzania danych w IFS - ERROR ".concat(odp.get("load_ora_msg_info")));
            	return odp.get("load_ora_msg_info");
            }
            else
            {
            	log.debug("Przetwarzania danych w IFS - OK");
            	return "ok";
            }
		}
		catch( Exception e )
	    {
	    	log.error(e.getMessage(), e);
	    	return e.getMessage();
	    }
	
	}
	/**
	 * Imports the staged load with Import_Mix_Payments. On failure it returns both ledger
	 * messages. On success it returns "Voucher info: " followed by voucher_info, and execute
	 * relies on that prefix to recognise success.
	 */
	private static String przetworzZapisaneDane(HashMap<String,Object> dane, Connection con)
	{
		log.trace("************************* przetworzZapisaneDane ********************");
		try
		{
			String packageName = "ifsapp.MPM_WORKER_CASH_ADVANCE_API";
			String functionName = "Import_Mix_Payments";
	
			
			// lista parametrów wejœciowych i wyjœciowych procedury
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
	
			parameters.add(new Object[]	{dane.get("company"), "IN"});
			parameters.add(new Object[]	{dane.get("load_id"), "IN"});
			parameters.add(new Object[]	{"new_mixed_payment_id", "OUT"});
			parameters.add(new Object[]	{"proc_result", "OUT"});
			parameters.add(new Object[]	{dane.get("commit"), "IN"});
			parameters.add(new Object[]	{"load_level_info", "OUT"});
			parameters.add(new Object[]	{"load_phase_info", "OUT"});
			parameters.add(new Object[]	{"load_key_info", "OUT"});
			parameters.add(new Object[]	{"load_status_info", "OUT"});
			parameters.add(new Object[]	{"load_err_msg_info", "OUT"});
			parameters.add(new Object[]	{"load_ora_msg_info", "OUT"});
			parameters.add(new Object[]	{"voucher_info", "OUT"});
			// A fixed "TRUE" flag follows the output arguments, separate from the commit value
			// passed after proc_result.
			parameters.add(new Object[]	{"TRUE", "IN"});
	
			// wykonujemy procedurê
			HashMap<String, String> odp = IntegrationIFS.executeProcedure(packageName, functionName, parameters, con);
			if(odp==null)
            {
				log.error("Przetwarzania danych w IFS - ERROR ");
            	return "Import_Pur_Invoices return NULL";
            }
            else if( odp.get("proc_result").equalsIgnoreCase("false"))
            {
            	// For messages E1 and O1 the result is "load_err_msg_info = E1; load_ora_msg_info
            	// = O1". This text is later prefixed in execute.
            	String status = "load_err_msg_info = ".concat(odp.get("load_err_msg_info")).concat("; load_ora_msg_info = ").concat(odp.get("load_ora_msg_info"));
            	log.debug("Przetwarzania danych w IFS - ERROR ".concat(status));
            	return status;
            }
            else
            {
            	log.debug("Przetwarzania danych w IFS - OK");
            	return "Voucher info: ".concat(odp.get("voucher_info"));
            }
		}
		catch( Exception e )
	    {
	    	log.error(e.getMessage(), e);
	    	return e.getMessage();
	    }
	}

	/**
	 * Turns a yyyy-MM-dd text into epoch milliseconds at midnight in the default time zone, after
	 * replacing every slash with a dash. SimpleDateFormat is lenient by default, so out-of-range
	 * fields roll over, and parse reads only the leading date, ignoring any trailing time. On
	 * failure it logs and returns 0. A new formatter per call means no formatter is shared between
	 * callers.
	 */
	public static long stringToMs(String date){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        new GregorianCalendar();
        long odp = 0;
        Date d = null;
        date = date.replace("/","-");
        try {
            d = sdf.parse(date);
            odp = d.getTime();
        } catch (ParseException e) {
            log.error(e.getMessage(), e);                
        }   

        return odp;
    }
	
	/**
	 * Updates index values of archived documents of the named class. The class is found by name.
	 * Each search key naming an index of that class is mapped to its IndexTable, and keys that are
	 * not indexes are ignored. Documents are then searched with those values, and newValues are
	 * written into each found document, keyed by index id. Exceptions are logged and not passed
	 * on.
	 */
	private static void UpdateDocumentVariable(String sDocName, HashMap<String,String> searchVar, HashMap<String,String> newValues)
	{
		
		//wyszukanie klasy dokumentu 
		DBManagement dbm = new DBManagement();
		
		try
		{

			DocClassTable docIDTab = dbm.getDocClassByName(sDocName);
			// The class name must exist: a null result from getDocClassByName throws here and ends
			// in the catch below without any update.
			String sDocClassId = docIDTab.getId().toString(); 
			log.debug("Id klasy dokumentu: " + sDocClassId);
			
			HashMap<IndexTable,String> hmSearchIndecies = new HashMap<IndexTable,String>();
			Object[] keys = searchVar.keySet().toArray();
            for (int i=0; i<keys.length; i++) {
                String key = keys[i].toString();
                IndexTable searchIndex1 = dbm.getIndexByNameInDocClass(sDocClassId, key);
                if (searchIndex1 != null) {
                    log.debug("hmSearchIndecies: key = ".concat(key).concat(", value = ").concat(searchVar.get(key)));
                    hmSearchIndecies.put(searchIndex1, searchVar.get(key));
                }
            }
            
			
			// When no search key names an index of the class, nothing is searched, so an empty
			// filter can never select every document.
			if( hmSearchIndecies.size() > 0)
			{
				//wyszukanie dokumetnów po indecesiech
				ArrayList alDocuments = DBManagement.SearchDocClass(hmSearchIndecies, sDocClassId, "", "", "", 0, 0, 0, 0, 0L);
				log.debug("Znaleziono ".concat(String.valueOf(alDocuments.size())).concat(" dokumentow"));
				
				
				//edytujemy dokumenty
				for (int i=0; i<alDocuments.size(); i++)
				{
					DocumentData searchedDocument = (DocumentData)alDocuments.get(i);
		            
		            HashMap<String,Object> hmIndecies = new HashMap<String,Object>();
		            Object[] keys2 = newValues.keySet().toArray();
		            
		            for (int j=0; j<keys2.length; j++) {
		                String key = keys2[j].toString();
		                IndexTable idx = dbm.getIndexByNameInDocClass(sDocClassId, key);
		                if (idx != null) 
		                {
		                	// The update map is keyed by the index id as text, not by the index
		                	// name. Names in newValues that are not indexes of the class are left
		                	// out.
		                	String sIds = String.valueOf(idx.getId());
		                	hmIndecies.put(sIds,newValues.get(key));
		                }
		                
		            }

		            
		            // aktualizuje dokument w archiwum
		            if( keys2.length > 0)
		            {
		            	
		            	DBManagement.UpdateIndeciesToDB(hmIndecies, sDocClassId, String.valueOf(searchedDocument.getLDocumentId()) );
		            	log.debug("Zaktualizowano dokument w archiwum");
		            }
					
				}
				log.debug("Nie znaleziono dokumentu");
				
			}
			else
			{
				log.debug("Brak indeksow do wyszukania");
			}
		
		}
		catch(Exception e )
		{
			log.error(e.getMessage(), e);
			
		}
		
	}
	
}
