/*
 * Serves the travel-settlement client over GWT RPC. Each call takes maps and string tables from
 * the browser and does one of four things: builds document data, writes workflow variables, looks
 * up currency rates, or returns fixed lookup tables. The two settlement methods flatten the basic
 * data, the calculations and the route rows into named data-source maps and hand them to
 * AddDocumentFromXML. They then call saveDataToProcessDel, which opens one Shark transaction,
 * rebuilds the expense table and totals held in the activity context, and commits. Tables travel
 * between client, documents and workflow as parallel columns joined with ';', so every column
 * string of one table must keep the same number of entries. The IntegrationIFS connection and the
 * Shark transaction are opened and closed inside the method that uses them.
 */
package com.talrarex.gwt.delegacje.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.talrarex.gwt.delegacje.client.Service;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;

/**
 * Holds no instance fields; the only field is the static logger, so nothing is carried from one
 * remote call to the next.
 */
public class DelegacjeServerImp extends RemoteServiceServlet implements Service {

	/**
	 * Shared by every call: trace marks entry into the remote methods, and error records the
	 * message and stack trace of each exception that is swallowed or rethrown.
	 */
	public static Logger log = Logger.getLogger(DelegacjeServerImp.class);

	/**
	 * Builds the abroad settlement. It adds a barcode derived from Numer_delegacji to
	 * dane_podstawowe and wraps dane_podstawowe, obliczenia and a flattened trasa into the data
	 * sources 'dane_podstawowe', 'obliczenia' and 'trasa'. It passes them with the process and
	 * activity IDs and delDoc to AddDocumentFromXMLDelZagra, then saves into the workflow with
	 * delegacjaKrajowa false. Any exception is logged and rethrown wrapped in a RuntimeException,
	 * so the client call fails.
	 */
	@Override
	public void stworz_rozliczenia_del_zagra(
			HashMap<String, String> dane_podstawowe, String[][] wydatki,
			String[][] trasa, HashMap<String, Double> obliczenia,
			HashMap<String, String> zm_procesu, boolean delDoc) {

        log.trace("************************* stworz_rozliczenia_del_zagra() ********************");
        
		// zm_procesu must carry ActivityID, ProcessID and spolka; a missing key yields null, which
		// is passed on unchanged, and a null spolka makes saveDataToProcessDel skip the @spolka@
		// substitution.
		String activityID = zm_procesu.get("ActivityID");
		String processID = zm_procesu.get("ProcessID");
		String spolka = zm_procesu.get("spolka");
        try{
            
        	//Add barcode as data source;
        	String barcode = P00031Util.plToEngLetters( dane_podstawowe.get("Numer_delegacji"));
        	dane_podstawowe.put("barcode", barcode);
        	
            //sformuowanie zemiennych do xmla
            HashMap<String,Map<String,Object>> dataSourcesMap = new HashMap<String,Map<String,Object>>();
            Map<String, Object> buf;
            
            // Each data source gets a fresh map; buf is reassigned rather than cleared because the
            // previous map is already stored in dataSourcesMap and clearing it would empty that
            // source.
            buf = new HashMap<String, Object>();
            buf.putAll(dane_podstawowe);
            dataSourcesMap.put("dane_podstawowe", buf);
            
            buf = new HashMap<String, Object>();
            buf.putAll(obliczenia);
            dataSourcesMap.put("obliczenia", buf);
            
            buf = new HashMap<String,Object>();
            // Each route column is accumulated into one string with one entry per row, entries
            // separated by ';'.
            String wmiej="";
            String wdata="";
            String wgodzina="";
            String pmiej="";
            String pdata="";
            String pgodzina="";
            String srodek_lok="";
            String km="";
            // Each abroad row needs at least ten columns: 0 and 1 are joined with '-' into wmiej,
            // 4 and 5 into pmiej, and columns 2, 3, 6, 7, 8 and 9 go to wdata, wgodzina, pdata,
            // pgodzina, srodek_lok and km. Example: rows starting {A,B} and {C,D} give wmiej
            // 'A-B;C-D'.
            for(int i=0;i<trasa.length;i++){
                // The first-row test looks at wmiej, which after one row always holds at least the
                // '-' separator, so only row 0 takes this branch.
                if( wmiej.compareTo("")==0 ){
                        wmiej=trasa[i][0]+"-"+trasa[i][1];
                        wdata=trasa[i][2];
                        wgodzina=trasa[i][3];
                        pmiej=trasa[i][4]+"-"+trasa[i][5];
                        pdata=trasa[i][6];
                        pgodzina=trasa[i][7];
                        srodek_lok=trasa[i][8];
                        km=trasa[i][9];
                }else{
                        wmiej+=";"+trasa[i][0]+"-"+trasa[i][1];
                        wdata+=";"+trasa[i][2];
                        wgodzina+=";"+trasa[i][3];
                        pmiej+=";"+trasa[i][4]+"-"+trasa[i][5];
                        pdata+=";"+trasa[i][6];
                        pgodzina+=";"+trasa[i][7];
                        srodek_lok+=";"+trasa[i][8];
                        km+=";"+trasa[i][9];	
                }
            }
            buf.put("wmiej", wmiej);
            buf.put("wdata", wdata);
            buf.put("wgodzina", wgodzina);
            buf.put("pmiej", pmiej);
            buf.put("pdata", pdata);
            buf.put("pgodzina", pgodzina);
            buf.put("srodek_lok", srodek_lok);
            buf.put("km", km);
            // An empty trasa still yields a 'trasa' source whose eight values are all empty
            // strings.
            dataSourcesMap.put("trasa", buf );


            // The document is built before the workflow save; if it throws, saveDataToProcessDel
            // is not reached.
            AddDocumentFromXML.AddDocumentFromXMLDelZagra(processID, activityID, dataSourcesMap,delDoc);
            
        	// false selects the abroad column layout and pseudocodes. Exceptions raised inside its
        	// transaction block are logged there and not rethrown. Those from its earlier steps,
        	// such as parsing the night counts, propagate to this catch.
        	saveDataToProcessDel( false, dane_podstawowe, trasa, obliczenia, processID, activityID, spolka );
            
        }catch(Exception E){
        	log.error( E.getMessage(), E );
        	// Wrapping in RuntimeException lets a checked exception leave this interface method
        	// and reach the RPC client as a failure.
        	throw new RuntimeException(E);
        }


	}

	/**
	 * Same flow as the abroad method, but route rows use the eight-column domestic layout, the
	 * document comes from AddDocumentFromXMLDelKraj, and the workflow save runs with
	 * delegacjaKrajowa true.
	 */
	@Override
	public void stworz_rozliczenia_del_kraj(
			HashMap<String, String> dane_podstawowe, String[][] wydatki,
			String[][] trasa, HashMap<String, Double> obliczenia,
			HashMap<String, String> zm_procesu, boolean delDoc) {
		log.trace("************************* stworz_rozliczenia_del_kraj() ********************");
		String activityID = zm_procesu.get("ActivityID");
		String processID = zm_procesu.get("ProcessID");
		String spolka = zm_procesu.get("spolka");
        try{
            
        	//Add barcode as data source;
        	String barcode = P00031Util.plToEngLetters( dane_podstawowe.get("Numer_delegacji"));
        	dane_podstawowe.put("barcode", barcode);
        	
            //sformuowanie zemiennych do xmla
            HashMap<String,Map<String,Object>> dataSourcesMap = new HashMap<String,Map<String,Object>>();
		
            
            Map<String, Object> buf;
            
            buf = new HashMap<String, Object>();
            buf.putAll(dane_podstawowe);
            dataSourcesMap.put("dane_podstawowe", buf);
            
            buf = new HashMap<String, Object>();
            buf.putAll(obliczenia);
            dataSourcesMap.put("obliczenia", buf);
            
            buf = new HashMap<String,Object>();
            String wmiej="";
            String wdata="";
            String wgodzina="";
            String pmiej="";
            String pdata="";
            String pgodzina="";
            String srodek_lok="";
            String km="";
            // Each domestic row needs at least eight columns, copied one-to-one in order to wmiej,
            // wdata, wgodzina, pmiej, pdata, pgodzina, srodek_lok and km. Example: two rows with
            // column 0 'X' and 'Y' give wmiej 'X;Y'.
            for(int i=0;i<trasa.length;i++){
                    // Here wmiej is column 0 alone, so while that cell is empty in the leading
                    // rows, each following row is again treated as the first and every column
                    // restarts from its values.
                    if( wmiej.compareTo("")==0 ){
                            wmiej=trasa[i][0];
                            wdata=trasa[i][1];
                            wgodzina=trasa[i][2];
                            pmiej=trasa[i][3];
                            pdata=trasa[i][4];
                            pgodzina=trasa[i][5];
                            srodek_lok=trasa[i][6];
                            km=trasa[i][7];
                    }else{
                            wmiej+=";"+trasa[i][0];
                            wdata+=";"+trasa[i][1];
                            wgodzina+=";"+trasa[i][2];
                            pmiej+=";"+trasa[i][3];
                            pdata+=";"+trasa[i][4];
                            pgodzina+=";"+trasa[i][5];
                            srodek_lok+=";"+trasa[i][6];
                            km+=";"+trasa[i][7];	
                    }
            }
            buf.put("wmiej", wmiej);
            buf.put("wdata", wdata);
            buf.put("wgodzina", wgodzina);
            buf.put("pmiej", pmiej);
            buf.put("pdata", pdata);
            buf.put("pgodzina", pgodzina);
            buf.put("srodek_lok", srodek_lok);
            buf.put("km", km);
            dataSourcesMap.put("trasa", buf );


            // delDoc is forwarded unchanged to the document builder together with the three data
            // sources.
            AddDocumentFromXML.AddDocumentFromXMLDelKraj(processID, activityID, dataSourcesMap,delDoc);

            
        	// true makes saveDataToProcessDel read the domestic column positions (kilometres in
        	// column 7) and the DKR pseudocodes.
        	saveDataToProcessDel( true, dane_podstawowe, trasa, obliczenia, processID, activityID, spolka );
            
        }catch(Exception E){
        	log.error( E.getMessage(), E );
        	throw new RuntimeException(E);
        }
		
	}

	
	/**
	 * Builds the vehicle record document data. It puts dane_podstawowe in as 'dane_podstawowe',
	 * flattens the six-column tabela rows into 'tabelka', and passes both to
	 * AddDocumentFromXMLEwidencjaPojazdu. Every exception is logged and swallowed, so unlike the
	 * settlement methods the caller never sees a failure.
	 */
	public void Stworz_karte_ewidencji_pojazdu(
			HashMap<String, String> dane_podstawowe, String[][] tabela,
			HashMap<String, String> zm_procesu) {
        log.trace("************************* Stworz_karte_ewidencji_pojazdu() ********************");
		try{
			
		    String ActivityID=zm_procesu.get("ActivityID");
		    String ProcessID=zm_procesu.get("ProcessID");
		    
		
			//sformuowanie zemiennych do xmla
			HashMap<String,Map<String,Object>> dataSourcesMap = new HashMap<String,Map<String,Object>>();
			Map<String, Object> buf;
			
			buf = new HashMap<String, Object>();
			buf.putAll(dane_podstawowe);
			dataSourcesMap.put("dane_podstawowe", buf);
			
			float kilometrowka=0;
			
			buf = new HashMap<String,Object>();
			String data_wyj="";
			String trasa="";
			String nr_del="";
			String stawka="";
			String ilosc_km="";
			String ilosc_km_stawka="";
			// Rows need at least six columns, joined with ';' per column; the first-row test is
			// keyed on data_wyj, so an empty column 0 in the leading rows restarts the
			// accumulation as in the domestic route.
			for(int i=0;i<tabela.length;i++){
				if( data_wyj.compareTo("")==0 ){
					data_wyj=tabela[i][0];
					trasa=tabela[i][1];
					nr_del=tabela[i][2];
					stawka=tabela[i][3];
					ilosc_km=tabela[i][4];
					ilosc_km_stawka=tabela[i][5];
				}else{
					data_wyj+=";"+tabela[i][0];
					trasa+=";"+tabela[i][1];
					nr_del+=";"+tabela[i][2];
					stawka+=";"+tabela[i][3];
					ilosc_km+=";"+tabela[i][4];
					ilosc_km_stawka+=";"+tabela[i][5];
				}
				try{
					kilometrowka+=Float.valueOf( tabela[i][5] );
				}catch(Exception E){
					log.error( E.getMessage(), E );
				}
			}
			buf.put("data_wyj", data_wyj);
			buf.put("trasa", trasa);
			buf.put("nr_del", nr_del);
			buf.put("stawka", stawka);
			buf.put("ilosc_km", ilosc_km);
			buf.put("ilosc_km_stawka", ilosc_km_stawka);
			dataSourcesMap.put("tabelka", buf );


			AddDocumentFromXML.AddDocumentFromXMLEwidencjaPojazdu(ProcessID, ActivityID, dataSourcesMap);

		}catch(Exception E){
			log.error( E.getMessage(), E );
		}	
		
	}

	/**
	 * Builds ContextPath + 'ProcesActivity.do?activityId=<ActivityID>&processKey=<ProcessID>'. It
	 * then removes every 'gwt/Delegacje/' in the result, so a context path of
	 * '/app/gwt/Delegacje/' gives '/app/ProcesActivity.do?...'. IDs are appended as given, without
	 * URL encoding, and a missing ID appears as the text 'null'. Any exception returns null.
	 */
	@Override
	public String get_link(HashMap<String, String> zm_procesu, String ContextPath) {

		try {
			String processId = zm_procesu.get("ProcessID");
			String activityId = zm_procesu.get("ActivityID");		
			StringBuilder urlToTask = new StringBuilder();
			urlToTask.append(ContextPath);
			urlToTask.append("ProcesActivity.do?activityId=");
			urlToTask.append(activityId);
			urlToTask.append("&processKey=");
			urlToTask.append(processId);
			return urlToTask.toString().replaceAll("gwt/Delegacje/", "");
		} catch (Exception e){
			return null;
		}
		
	}

	/**
	 * Looks up a rate for each key of data_waluta; only the keys are read, each in the form
	 * 'waluta;dataKursu'. PLN gets '1.0' without a query. Other currencies come from
	 * P00031Util.getCurrencyRateFromIfs, using one shared connection for all keys. The result maps
	 * waluta+dataKursu to kurs+';'+dataKursu; for example, key 'PLN;d' gives 'PLNd' -> '1.0;d'.
	 */
	@Override
	public HashMap<String, String> pobierz_kurs_waluty(
			HashMap<String, String> data_waluta, String spolka) {
		HashMap<String, String> data_waluta_kurs = new HashMap<String, String>();
		
		Connection connection = null;
		
		try {
			
			// The connection is opened once for all keys and disconnected in finally whatever the
			// outcome.
			connection = IntegrationIFS.getConnection();
			
			Object[] keys = data_waluta.keySet().toArray();
			
			
			if(keys==null) {
				log.error("keys == null, WALUTA TO PLN, przeysłamy: 1.0");
			}
				
			
			for( int k=0;k<keys.length;k++ ) {
				
				// A key without ';' makes dekod[1] throw ArrayIndexOutOfBoundsException, which the
				// catch turns into a null result for the whole call.
				String[] dekod = keys[k].toString().split(";");
				String waluta = dekod[0];
				String dataKursu = dekod[1];
				String kurs = "1.0";
				// compareTo equal to zero is an exact, case-sensitive match, so only the exact
				// text 'PLN' skips the lookup.
				if( waluta.compareTo("PLN") != 0 ) {
					kurs = P00031Util.getCurrencyRateFromIfs(connection, dataKursu, waluta,spolka);
				}
				data_waluta_kurs.put( waluta + dataKursu ,kurs + ";" + dataKursu);
				
			}
		} catch(Exception e) {
			// Any failure discards the rates already collected, so the caller gets null rather
			// than a partial map.
			data_waluta_kurs = null;
			log.error(e.getMessage(), e);
		} finally {
			IntegrationIFS.disconnect(connection);
		}		
		
		return data_waluta_kurs;
	}

	
	/**
	 * Writes the domestic basic data first and then the route through Polacznie_z_baza, keying the
	 * route by Numer_delegacji from dane_podstawowe.
	 */
	public void Zapis_do_bazy_del_kraj(HashMap<String,String> dane_podstawowe,String[][] wydatki,String[][] trasa){
		
		Polacznie_z_baza.zapis_do_bazy_dane_podstawowe_del_kraj(dane_podstawowe);
		Polacznie_z_baza.zapis_do_bazy_trase_del_kraj(trasa,dane_podstawowe.get("Numer_delegacji"));
		
	}
	
	/**
	 * Same two writes for the abroad tables, basic data before route, the route keyed by
	 * Numer_delegacji.
	 */
	public void Zapis_do_bazy_del_zagra(HashMap<String,String> dane_podstawowe,String[][] wydatki,String[][] trasa){
		
		Polacznie_z_baza.zapis_do_bazy_dane_podstawowe_del_zagra(dane_podstawowe);
		Polacznie_z_baza.zapis_do_bazy_trase_del_zagra(trasa,dane_podstawowe.get("Numer_delegacji"));
		
	}
	
	/**
	 * Returns six slots for one trip number. Slots 0 and 2 hold the domestic basic data and route,
	 * and slots 3 and 5 the abroad ones. Slot 4 is an empty map and slot 1 stays null, so callers
	 * must read by position and expect null in slot 1.
	 */
	public HashMap<String, String>[] Pobierz_z_bazy_dane_del(String Nr_del){
		
		// Arrays of a generic type cannot be created, so a raw HashMap array is used, which is an
		// unchecked conversion.
		HashMap<String, String>[] dane = new  HashMap[6];
		//pobranie z bazy dane_podstawowe i trase dla delegacji krajowej
		dane[0]=new HashMap<String,String>();
		dane[0]=Polacznie_z_baza.odczyt_z_bazy_dane_podstawowe_del_kraj(Nr_del);
		dane[2]=new HashMap<String,String>();
		dane[2]=Polacznie_z_baza.odczyt_z_bazy_trasa_del_kraj(Nr_del);
		//pobranie z bazy dane_podstawowe i trase dla delegacji zagranicznej
		dane[3]=new HashMap<String,String>();
		dane[3]=Polacznie_z_baza.odczyt_z_bazy_dane_podstawowe_del_zagra(Nr_del);
		dane[4]=new HashMap<String,String>();
		dane[5]=new HashMap<String,String>();
		dane[5]=Polacznie_z_baza.odczyt_z_bazy_trasa_del_zagra(Nr_del);

		
		return dane;
	}
	
	/**
	 * Merges procesVar into the activity's existing context map inside one Shark transaction and
	 * writes the merged map back, so keys absent from procesVar keep their values. Returns true
	 * only after the commit succeeds. Any Throwable empties the Shark caches for the transaction,
	 * rolls it back and returns false. Unlocking and release run in finally, each in its own try
	 * so one failure does not skip the other.
	 */
	@SuppressWarnings("unchecked")
	public boolean setActivityContextMap(String sProcessId, String sActivityId, Map procesVar){
        log.trace("************************* setProcessVariable() ********************");
        SharkTransaction st = null;
        
        boolean stat=false;
        
        try{
              st = Shark.getInstance().createTransaction();
              // Entries of procesVar replace context entries with the same key; reading and
              // writing in the same transaction makes the merge commit as one unit.
              Map activityCtx = P00031Util.getActivityContextMap(st,sProcessId, sActivityId);
              activityCtx.putAll(procesVar);
              P00031Util.setActivityContextMap(st, sProcessId, sActivityId, activityCtx);
              st.commit();
              stat=true;

        }catch(Throwable e){
              log.error(e.getMessage(), e);
              try {
                  Shark.getInstance().emptyCaches(st);
              } catch (Exception ee ) {
                  log.error(ee.getMessage(), ee);
              }
              try {
                  st.rollback();
              } catch (Exception r) {
                  log.error(r.getMessage(), r);
              }

        } finally
        {
              try {
                Shark.getInstance().unlockProcesses(st);
              } catch (Exception ee ) {
                log.error(ee.getMessage(), ee);
              }

              try {
                st.release();
              } catch (Exception r) {
                log.error(r.getMessage(), r);
              }

        }
        return stat;		
		
	}
	
	/**
	 * Writes the trip summary variables (prefix t2), the regenerated expense table (prefix t4),
	 * and the totals sumawydpln and zwrot into the activity context. The t2 values are computed
	 * first, outside any transaction. One Shark transaction then reads the context, rebuilds the
	 * t4 columns, recomputes the totals, writes the map back and commits. Exceptions inside the
	 * transaction are logged and not rethrown.
	 */
	void saveDataToProcessDel(boolean delegacjaKrajowa, HashMap<String, String> dane_podstawowe, String[][] trasa, HashMap<String, Double> obliczenia, String processID, String activityID, String spolka) {
		
		log.debug("Zapis danych do procesu");
		if(spolka!=null){
			// Doubling single quotes keeps a quote inside spolka from ending the SQL string
			// literal it is later substituted into at @spolka@.
			spolka = spolka.replace("'", "''");
		}
		Connection connection = null;
		
		log.debug("Uzupelnienie Tabeli rozliczenia");
		// Data_odjazdu and Data_powrotu must be yyyy-MM-dd; if one fails to parse, the
		// ParseException is logged and the day count stays 0.
		DateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
		int iloscDniWDel = 0;
		try {
			String dataOdjazduStr = dane_podstawowe.get("Data_odjazdu");
			String dataPowrotuStr = dane_podstawowe.get("Data_powrotu");
			Date dataOdjazdu = df.parse( dataOdjazduStr );
		    Date dataPowrotu = df.parse( dataPowrotuStr );
		    long diff = dataPowrotu.getTime() - dataOdjazdu.getTime();
		    // Dividing the millisecond difference by one day and rounding absorbs a 23- or 25-hour
		    // day at a clock change: 23 hours gives 0.958, which rounds to 1, and equal dates give
		    // 0.
		    iloscDniWDel = (int) Math.round(diff / (1000.0 * 60 * 60 * 24));			
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		log.debug("Ilosc dni w delegacji: " + iloscDniWDel);
		Map<String, String> zmProcesu = new HashMap<String, String>();
		// Domestic rows: t2mwyjazd, t2dataod and t2godzod come from columns 0 to 2 of the first
		// row, and t2datado and t2godzdo from columns 4 and 5 of the last row. An empty route
		// leaves these keys unset, so the context keeps its earlier values for them after putAll.
		if(delegacjaKrajowa) {
			
			zmProcesu.put("t2kraj", "Polska");
			zmProcesu.put("t2miejsceprz", dane_podstawowe.get("Miasto_docelowe"));
			
			if( trasa.length>0 ) {
				zmProcesu.put("t2mwyjazd", trasa[0][0]);
				zmProcesu.put("t2dataod", trasa[0][1]);
				zmProcesu.put("t2godzod", trasa[0][2]);
				
				zmProcesu.put("t2datado", trasa[trasa.length-1][4]);
				zmProcesu.put("t2godzdo", trasa[trasa.length-1][5]);				
			}
			
		} else {
			// Abroad target is 'Kraj_docelowy - Miasto_docelowe'; if either value is null, concat
			// throws here, before the transaction, and the exception reaches the calling
			// settlement method.
			zmProcesu.put("t2miejsceprz", dane_podstawowe.get("Kraj_docelowy").concat(" - ").concat(dane_podstawowe.get("Miasto_docelowe")));

			// Abroad rows are two columns wider than domestic ones: t2kraj comes from column 0,
			// columns 1 to 3 of the first row give departure place, date and time, and columns 6
			// and 7 of the last row give the end date and time.
			if( trasa.length>0 ) {
				zmProcesu.put("t2kraj", trasa[0][0]);
				zmProcesu.put("t2mwyjazd", trasa[0][1]);
				zmProcesu.put("t2dataod", trasa[0][2]);
				zmProcesu.put("t2godzod", trasa[0][3]);
				
				zmProcesu.put("t2datado", trasa[trasa.length-1][6]);
				zmProcesu.put("t2godzdo", trasa[trasa.length-1][7]);				
			}

		}
		
		
		zmProcesu.put("t2iledni", iloscDniWDel+"");
		zmProcesu.put("t2cel", dane_podstawowe.get("Cel_wyjazdu"));
		zmProcesu.put("t2srlok", dane_podstawowe.get("Sr_lokomocji"));
		
		//Obliczenie ilosci km:
		float iloscKm = 0.0f;
		// Kilometres are summed from column 7 for domestic rows or column 9 for abroad rows; a
		// cell that does not parse is logged and skipped, so cells 'abc' and '10' give 10.0.
		for(int i = 0; i < trasa.length; i++) {
			try {
				if(delegacjaKrajowa) {
					iloscKm += Float.valueOf(trasa[i][7]);
				} else {
					iloscKm += Float.valueOf(trasa[i][9]);
				}
			} catch(Exception E){
				log.error(E.getMessage(), E);
			}
		}
		
		if(delegacjaKrajowa) {
			zmProcesu.put("t2ilosckm", String.valueOf(iloscKm));
			zmProcesu.put("t2iloscnnoc", dane_podstawowe.get("Ilosc_niezap_nocleg"));
			zmProcesu.put("t2iloscnob", dane_podstawowe.get("Ilosc_zap_wyzywienie"));
			zmProcesu.put("t2iloscnkol", dane_podstawowe.get("Ilosc_zap_wyzywienie"));
			zmProcesu.put("t2iloscdojaz", dane_podstawowe.get("Doby_sr_miejskie"));
		} else {
			// Both night counts must be integer strings; a missing or non-numeric value throws
			// NumberFormatException outside the transaction, which propagates to the caller.
			int iloscNiezapNoclegow = Integer.valueOf(dane_podstawowe.get("Ilosc_niezap_nocleg_kraj")) + Integer.valueOf(dane_podstawowe.get("Ilosc_niezap_nocleg_zagra"));
			
			zmProcesu.put("t2ilosckm", String.valueOf(iloscKm));
			zmProcesu.put("t2iloscnnoc", String.valueOf(iloscNiezapNoclegow));
			// String.valueOf of a missing key stores the text 'null' rather than leaving the
			// variable out.
			zmProcesu.put("t2iloscnob", String.valueOf(dane_podstawowe.get("Ilosc_obiad")));
			zmProcesu.put("t2iloscnkol", String.valueOf(dane_podstawowe.get("Ilosc_kolacji")));
			zmProcesu.put("t2iloscdojaz", String.valueOf(dane_podstawowe.get("Ilosc_miast_bez_dojaz_dworzec")));
		}				
		
		
		log.debug("Uzupelnienie tabeli wydatkow pozostalych");
		SharkTransaction st = null;
		try {
	        // All context reads, rewrites and the commit below share this transaction; it is
	        // unlocked and released in finally.
	        st = Shark.getInstance().createTransaction();
	        Map activityCtx = P00031Util.getActivityContextMap(st,processID, activityID);
			
		    // idpracd and every t4 key must be present in the context; toString on a missing one
		    // throws NullPointerException, which the Throwable handler turns into a rollback.
		    String idpracd = activityCtx.get("idpracd").toString();
			String nieusuwalnyWiersz = activityCtx.get("t4nieusuwalnywiersz").toString();
			String pseudokod = activityCtx.get("t4pseu").toString();
			String segmentA = activityCtx.get("t4akonto").toString();
			String segmentB = activityCtx.get("t4bmpk").toString();
			String segmentC = activityCtx.get("t4ccode").toString();
			String segmentD = activityCtx.get("t4dasort").toString();
			String segmentE = activityCtx.get("t4eobiekt").toString();
			String segmentF = activityCtx.get("t4fcode").toString();
			String segmentG = activityCtx.get("t4gcode").toString();
			String segmentH = activityCtx.get("t4hcode").toString();
			String segmentI = activityCtx.get("t4iproj").toString();
			String segmentJ = activityCtx.get("t4jhandl").toString();
			String dataWydatku = activityCtx.get("t4datawyd").toString();
			String opisWydatku = activityCtx.get("t4opiswyd").toString();
			String kwotaWWal = activityCtx.get("t4kwwal").toString();
			String waluta = activityCtx.get("t4waluta").toString();
			String kurs = activityCtx.get("t4kurs").toString();
			String kwotaPln = activityCtx.get("t4kwpln").toString();
			
			// split with limit -1 keeps trailing empty cells, so 'a;;' gives three entries and
			// every column keeps one entry per row; an empty string gives one empty entry.
			ArrayList<String> nieusuwalnyWierszList = new ArrayList<String>( Arrays.asList(nieusuwalnyWiersz.split(";", -1)) );
			ArrayList<String> pseudokodList = new ArrayList<String>( Arrays.asList(pseudokod.split(";", -1)) );
			ArrayList<String> segmentAList = new ArrayList<String>( Arrays.asList(segmentA.split(";", -1)) );
			ArrayList<String> segmentBList = new ArrayList<String>( Arrays.asList(segmentB.split(";", -1)) );
			ArrayList<String> segmentCList = new ArrayList<String>( Arrays.asList(segmentC.split(";", -1)) );
			ArrayList<String> segmentDList = new ArrayList<String>( Arrays.asList(segmentD.split(";", -1)) );
			ArrayList<String> segmentEList = new ArrayList<String>( Arrays.asList(segmentE.split(";", -1)) );
			ArrayList<String> segmentFList = new ArrayList<String>( Arrays.asList(segmentF.split(";", -1)) );
			ArrayList<String> segmentGList = new ArrayList<String>( Arrays.asList(segmentG.split(";", -1)) );
			ArrayList<String> segmentHList = new ArrayList<String>( Arrays.asList(segmentH.split(";", -1)) );
			ArrayList<String> segmentIList = new ArrayList<String>( Arrays.asList(segmentI.split(";", -1)) );
			ArrayList<String> segmentJList = new ArrayList<String>( Arrays.asList(segmentJ.split(";", -1)) );
			ArrayList<String> dataWydatkuList = new ArrayList<String>( Arrays.asList(dataWydatku.split(";", -1)) );
			ArrayList<String> opisWydatkuList = new ArrayList<String>( Arrays.asList(opisWydatku.split(";", -1)) );
			ArrayList<String> kwotaWWalList = new ArrayList<String>( Arrays.asList(kwotaWWal.split(";", -1)) );
			ArrayList<String> walutaList = new ArrayList<String>( Arrays.asList(waluta.split(";", -1)) );
			ArrayList<String> kursList = new ArrayList<String>( Arrays.asList(kurs.split(";", -1)) );
			ArrayList<String> kwotaPlnList = new ArrayList<String>( Arrays.asList(kwotaPln.split(";", -1)) );
			
			//usuniecie wierszy nieusuwalnych, sa generowane ponizej od nowa
			for(int i=0; i < pseudokodList.size(); i++) {
				if(nieusuwalnyWierszList.get(i).compareTo("TAK") == 0) {
					nieusuwalnyWierszList.remove(i);
					pseudokodList.remove(i);
					segmentAList.remove(i);
					segmentBList.remove(i);
					segmentCList.remove(i);
					segmentDList.remove(i);
					segmentEList.remove(i);
					segmentFList.remove(i);
					segmentGList.remove(i);
					segmentHList.remove(i);
					segmentIList.remove(i);
					segmentJList.remove(i);
					dataWydatkuList.remove(i);
					opisWydatkuList.remove(i);
					kwotaWWalList.remove(i);
					walutaList.remove(i);
					kursList.remove(i);
					kwotaPlnList.remove(i);
					i--;
				}
			}

			// Domestic trips use PLN at 1.0. For abroad trips, Kurs_przed_dnia is split on ' - ':
			// 'EUR - 4.2 PLN' gives walutaDelegacji 'EUR' and kursDelegacji '4.2'. A value without
			// that separator leaves both empty.
			String walutaDelegacji = "";
			String kursDelegacji = "";
			if(delegacjaKrajowa) {
				kursDelegacji = "1.0";
				walutaDelegacji = "PLN";
			} else {
				String waluta_kurs = dane_podstawowe.get("Kurs_przed_dnia");
				if(waluta_kurs != null && !waluta_kurs.equals("")){ 
				String[] buf2 = waluta_kurs.split(" - ");
				if(buf2.length > 1) {
					walutaDelegacji = waluta_kurs.split(" - ")[0];
					kursDelegacji = waluta_kurs.split(" - ")[1];
					kursDelegacji = kursDelegacji.replace(" PLN", "");
				}
			}
		}
			
			// The query template is read once; each generated row below starts from this
			// unmodified text and replaces @spolka@ and @pseudokody@ in its own copy.
			String queryKontaPoPseudokodzie = P00031Util.getQueryFromDB("zlom_roz_del", "Tabela wydatki, konta po pseudokodzie");
			
			// The connection is opened only after the context has been read and filtered, and
			// finally disconnects it when it is not null.
			connection = IntegrationIFS.getConnection();

			//KWota Ryczaltu za dojazdy:
			float ryczaltZaDojazdKwotaWPln = Float.valueOf(obliczenia.get("Ryczalt_za_dojazdy").toString());
			ryczaltZaDojazdKwotaWPln = P00031Util.Round(ryczaltZaDojazdKwotaWPln, 2);
			
			// This lump sum is always booked in PLN at rate 1.0, whatever the trip currency.
			float ryczaltZaDojazdKwotaWWal = ryczaltZaDojazdKwotaWPln;//kwota w PLN bo kurs 1.0
			// A row is generated only for a non-zero amount; the three blocks below repeat the
			// same steps with their own pseudocodes and the trip currency.
			if(ryczaltZaDojazdKwotaWPln != 0.0f) {
				String query = queryKontaPoPseudokodzie;
				String pseudokod2 = "DKR_TR_SAM";
				
				//na systemie testowym inny pseudokod
				if( IntegrationIFS.prodSystem == false )
				{
					pseudokod2 = "DEL.SAM.PR"; 
				}
				
				if(spolka!=null){
					query = query.replace("@spolka@" , spolka );
				}
				query = query.replace("@pseudokody@" , "'" + pseudokod2+"'" );
				log.debug("Query:" + query );
				List<Map<String, String>> results = IntegrationIFS.executeQuery(connection, query);
				
				// Each generated row inserts one value at index 0 into each of the eighteen column
				// lists, which keeps them aligned. Since every block inserts at the front, the
				// final order runs opposite to processing: the Ryczalt_sr_miejsckie row first,
				// then Ryczalt_nocleg, Dieta, Ryczalt_za_dojazdy, then the kept rows.
				nieusuwalnyWierszList.add(0,"TAK");
				pseudokodList.add(0, pseudokod2);
				dataWydatkuList.add(0,"");
				opisWydatkuList.add(0,"");
				kwotaWWalList.add(0, String.valueOf(ryczaltZaDojazdKwotaWWal) );
				walutaList.add(0,"PLN");
				kursList.add(0,"1.0");
				kwotaPlnList.add(0, String.valueOf(ryczaltZaDojazdKwotaWPln));
				
				// Only the first result row is used; with no rows, the ten segment cells get empty
				// strings so column lengths still match, and the missing account series is logged.
				if(results.size()>0) {
					segmentAList.add(0, results.get(0).get("CODE_A"));
					segmentBList.add(0, results.get(0).get("CODE_B"));
					segmentCList.add(0, results.get(0).get("CODE_C"));
					segmentDList.add(0, results.get(0).get("CODE_D"));
					segmentEList.add(0, results.get(0).get("CODE_E"));
					segmentFList.add(0, results.get(0).get("CODE_F"));
					segmentGList.add(0, results.get(0).get("CODE_G"));
					segmentHList.add(0, results.get(0).get("CODE_H"));
					segmentIList.add(0, results.get(0).get("CODE_I"));
					segmentJList.add(0, results.get(0).get("CODE_J"));
				} else {
					segmentAList.add(0,"");
					segmentBList.add(0,"");
					segmentCList.add(0,"");
					segmentDList.add(0,"");
					segmentEList.add(0,"");
					segmentFList.add(0,"");
					segmentGList.add(0,"");
					segmentHList.add(0,"");
					segmentIList.add(0,"");
					segmentJList.add(0,"");
					log.error("Brak serii kont dla pseudokodu: " + pseudokod2);
				}				
			}
			

			//KWota diety:
			float dietaWPln = Float.valueOf(obliczenia.get("Dieta").toString());
			dietaWPln = P00031Util.Round(dietaWPln, 2);
			
			// Currency amount is the PLN amount divided by kursDelegacji, so 100 PLN at '4.0'
			// gives 25.0, and at the domestic '1.0' both are equal. The division runs before the
			// zero check, so an unparsable rate throws NumberFormatException even for a zero
			// amount; that is only logged and nothing is committed.
			float dietaKwotaWWalucie = P00031Util.Round(Float.valueOf(dietaWPln) / Float.valueOf( kursDelegacji ), 2);
			if(dietaWPln != 0.0f) {
				String query = queryKontaPoPseudokodzie;
				String pseudokod2 = "DKR_DIETY";
				// Abroad trips switch to the DZA code; the test-system branch below then overrides
				// whichever code was chosen.
				if( delegacjaKrajowa ==false ) {
					pseudokod2 = "DZA_DIETY";
				}
					
				//na systemie testowym inne pseudokody
				if( IntegrationIFS.prodSystem == false )
				{
					pseudokod2 = "DIETY KRAJ";
					if( delegacjaKrajowa ==false )
					{
						pseudokod2 = "DIETY ZAGR";
					}
				}
					
				if(spolka!=null){
					query = query.replace("@spolka@" , spolka );
				}
				query = query.replace("@pseudokody@" , "'" + pseudokod2+"'" );
				log.debug("Query:" + query );
				List<Map<String, String>> results = IntegrationIFS.executeQuery(connection, query);
				
				nieusuwalnyWierszList.add(0,"TAK");
				pseudokodList.add(0, pseudokod2);
				dataWydatkuList.add(0,"");
				opisWydatkuList.add(0,"");
				kwotaWWalList.add(0, String.valueOf(dietaKwotaWWalucie) );
				walutaList.add(0,walutaDelegacji);
				kursList.add(0,String.valueOf(kursDelegacji));
				kwotaPlnList.add(0, String.valueOf(dietaWPln));
				
				if(results.size()>0) {
					segmentAList.add(0, results.get(0).get("CODE_A"));
					segmentBList.add(0, results.get(0).get("CODE_B"));
					segmentCList.add(0, results.get(0).get("CODE_C"));
					segmentDList.add(0, results.get(0).get("CODE_D"));
					segmentEList.add(0, results.get(0).get("CODE_E"));
					segmentFList.add(0, results.get(0).get("CODE_F"));
					segmentGList.add(0, results.get(0).get("CODE_G"));
					segmentHList.add(0, results.get(0).get("CODE_H"));
					segmentIList.add(0, results.get(0).get("CODE_I"));
					segmentJList.add(0, results.get(0).get("CODE_J"));
				} else {
					segmentAList.add(0,"");
					segmentBList.add(0,"");
					segmentCList.add(0,"");
					segmentDList.add(0,"");
					segmentEList.add(0,"");
					segmentFList.add(0,"");
					segmentGList.add(0,"");
					segmentHList.add(0,"");
					segmentIList.add(0,"");
					segmentJList.add(0,"");
					log.error("Brak serii kont dla pseudokodu: " + pseudokod2);
				}				
			}
			
			//KWota ryczltu noclegowego:
			float ryczaltNoclegWPln = Float.valueOf(obliczenia.get("Ryczalt_nocleg").toString());
			ryczaltNoclegWPln = P00031Util.Round(ryczaltNoclegWPln, 2);
			
			float ryczaltNoclegWWalucie = P00031Util.Round(Float.valueOf( ryczaltNoclegWPln ) / Float.valueOf( kursDelegacji ), 2);
			if(ryczaltNoclegWPln != 0.0f) {
				String query = queryKontaPoPseudokodzie;
				String pseudokod2 = "DKR_NOCLEG";
				if(delegacjaKrajowa == false ) {
					pseudokod2 = "DZA_NOCLEG";
				}
				
				//na systemie testowym inne pseudokody
				if( IntegrationIFS.prodSystem == false )
				{
					pseudokod2 = "DEL.NOC.KR";
					if(delegacjaKrajowa == false )
					{
						pseudokod2 = "DEL.NOC.ZG";
					}
				}
				
				if(spolka!=null){
					query = query.replace("@spolka@" , spolka );
				}
				query = query.replace("@pseudokody@" , "'" + pseudokod2+"'" );
				log.debug("Query:" + query );
				List<Map<String, String>> results = IntegrationIFS.executeQuery(connection, query);
				
				nieusuwalnyWierszList.add(0,"TAK");
				pseudokodList.add(0, pseudokod2);
				dataWydatkuList.add(0,"");
				opisWydatkuList.add(0,"");
				kwotaWWalList.add(0, String.valueOf(ryczaltNoclegWWalucie) );
				walutaList.add(0,walutaDelegacji);
				kursList.add(0,String.valueOf(kursDelegacji));
				kwotaPlnList.add(0, String.valueOf(ryczaltNoclegWPln));
				
				if(results.size()>0) {
					segmentAList.add(0, results.get(0).get("CODE_A"));
					segmentBList.add(0, results.get(0).get("CODE_B"));
					segmentCList.add(0, results.get(0).get("CODE_C"));
					segmentDList.add(0, results.get(0).get("CODE_D"));
					segmentEList.add(0, results.get(0).get("CODE_E"));
					segmentFList.add(0, results.get(0).get("CODE_F"));
					segmentGList.add(0, results.get(0).get("CODE_G"));
					segmentHList.add(0, results.get(0).get("CODE_H"));
					segmentIList.add(0, results.get(0).get("CODE_I"));
					segmentJList.add(0, results.get(0).get("CODE_J"));
				} else {
					segmentAList.add(0,"");
					segmentBList.add(0,"");
					segmentCList.add(0,"");
					segmentDList.add(0,"");
					segmentEList.add(0,"");
					segmentFList.add(0,"");
					segmentGList.add(0,"");
					segmentHList.add(0,"");
					segmentIList.add(0,"");
					segmentJList.add(0,"");
					log.error("Brak serii kont dla pseudokodu: " + pseudokod2);
				}				
			}			
			
			//KWota ryczaltu za środki lokomocji miejskiej:
			float ryczaltSrMiejskiKwotaWPln = Float.valueOf(obliczenia.get("Ryczalt_sr_miejsckie").toString());
			ryczaltSrMiejskiKwotaWPln = P00031Util.Round(ryczaltSrMiejskiKwotaWPln, 2);
			
			float ryczaltSrMiejskikwotaWWalucie = Float.valueOf(ryczaltSrMiejskiKwotaWPln) / Float.valueOf(kursDelegacji);
			if(ryczaltSrMiejskiKwotaWPln != 0.0f) {
				String query = queryKontaPoPseudokodzie;
				String pseudokod2 = "DKR_TR_POZ";
				if( delegacjaKrajowa==false )
					pseudokod2 = "DZA_TR_POZ";
					
				//na systemie testowym inne pseudokody
				if( IntegrationIFS.prodSystem == false )
				{
					pseudokod2 = "DEL.POZ.KR";
					if( delegacjaKrajowa==false )
					{	
						pseudokod2 = "DEL.POZ.ZG"; 
					}
				}
				
				
				if(spolka!=null){
					query = query.replace("@spolka@" , spolka );
				}
				query = query.replace("@pseudokody@" , "'" + pseudokod2+"'" );
				log.debug("Query:" + query );
				List<Map<String, String>> results = IntegrationIFS.executeQuery(connection, query);
				
				nieusuwalnyWierszList.add(0,"TAK");
				pseudokodList.add(0, pseudokod2);
				dataWydatkuList.add(0,"");
				opisWydatkuList.add(0,"");
				kwotaWWalList.add(0, String.valueOf(ryczaltSrMiejskikwotaWWalucie) );
				walutaList.add(0,walutaDelegacji);
				kursList.add(0,String.valueOf(kursDelegacji));
				kwotaPlnList.add(0, String.valueOf(ryczaltSrMiejskiKwotaWPln));
				
				if(results.size()>0) {
					segmentAList.add(0, results.get(0).get("CODE_A"));
					segmentBList.add(0, results.get(0).get("CODE_B"));
					segmentCList.add(0, results.get(0).get("CODE_C"));
					segmentDList.add(0, results.get(0).get("CODE_D"));
					segmentEList.add(0, results.get(0).get("CODE_E"));
					segmentFList.add(0, results.get(0).get("CODE_F"));
					segmentGList.add(0, results.get(0).get("CODE_G"));
					segmentHList.add(0, results.get(0).get("CODE_H"));
					segmentIList.add(0, results.get(0).get("CODE_I"));
					segmentJList.add(0, results.get(0).get("CODE_J"));
				} else {
					segmentAList.add(0,"");
					segmentBList.add(0,"");
					segmentCList.add(0,"");
					segmentDList.add(0,"");
					segmentEList.add(0,"");
					segmentFList.add(0,"");
					segmentGList.add(0,"");
					segmentHList.add(0,"");
					segmentIList.add(0,"");
					segmentJList.add(0,"");
					log.error("Brak serii kont dla pseudokodu: " + pseudokod2);
				}				
			}				
			
			
			// The column strings are rebuilt from the lists; a ';' goes only between entries, so n
			// rows give n-1 separators and an empty table gives empty strings.
			nieusuwalnyWiersz = "";
			pseudokod = "";
			segmentA = "";
			segmentB = "";
			segmentC = "";
			segmentD = "";
			segmentE = "";
			segmentF = "";
			segmentG = "";
			segmentH = "";
			segmentI = "";
			segmentJ = "";
			dataWydatku = "";
			opisWydatku = ""; 
			kwotaWWal = "";
			waluta = "";
			kurs = "";
			kwotaPln = "";

			for(int i=0;i<pseudokodList.size();i++) {
	        	nieusuwalnyWiersz+=nieusuwalnyWierszList.get(i);
	        	pseudokod+=pseudokodList.get(i);
	    		segmentA+=segmentAList.get(i);
	    		segmentB+=segmentBList.get(i);
	    		segmentC+=segmentCList.get(i);
	    		segmentD+=segmentDList.get(i);
	    		segmentE+=segmentEList.get(i);
	    		segmentF+=segmentFList.get(i);
	    		segmentG+=segmentGList.get(i);
	    		segmentH+=segmentHList.get(i);
	    		segmentI+=segmentIList.get(i);
	    		segmentJ+=segmentJList.get(i);
	        	dataWydatku+=dataWydatkuList.get(i);
	        	opisWydatku+=opisWydatkuList.get(i);
	        	kwotaWWal+=kwotaWWalList.get(i);
	        	waluta+=walutaList.get(i);
	        	kurs+=kursList.get(i);
	        	kwotaPln+=kwotaPlnList.get(i);        	
	        	
	        	if(i<pseudokodList.size()-1){
	        		nieusuwalnyWiersz+=";";
	        		pseudokod+=";";
	        		segmentA+=";";
	        		segmentB+=";";
	        		segmentC+=";";
	        		segmentD+=";";
	        		segmentE+=";";
	        		segmentF+=";";
	        		segmentG+=";";
	        		segmentH+=";";
	        		segmentI+=";";
	        		segmentJ+=";";
	        		dataWydatku+=";";
	        		opisWydatku+=";";
	        		kwotaWWal+=";";
	        		waluta+=";";
	        		kurs+=";";
	        		kwotaPln+=";";
	        	}
			}
			
			//w segmencie J wartosc WYBIERZ zastepowana numerem pracownika
			try
			{
				UserFinder userFinder = FinderFactory.getUserFinder();
				
				User user = userFinder.findByUserName(idpracd, new String[0]);
				
				String userNumberStr = user.getNumber();
				
				// The replacement runs on the joined string, so every 'WYBIERZ' in any t4jhandl
				// cell becomes the number of the user found by idpracd. If the lookup fails, the
				// text stays as it was and only the error is logged.
				segmentJ = segmentJ.replace("WYBIERZ", userNumberStr);
				
			}
			catch(Exception E)
			{
				log.error( E.getMessage() , E );
			}
			
	        zmProcesu.put("t4nieusuwalnywiersz", nieusuwalnyWiersz);
	        zmProcesu.put("t4pseu", pseudokod);
	        zmProcesu.put("t4akonto", segmentA);
	        zmProcesu.put("t4bmpk", segmentB);
	        zmProcesu.put("t4ccode", segmentC);
        	zmProcesu.put("t4dasort", segmentD);
        	zmProcesu.put("t4eobiekt", segmentE);
        	zmProcesu.put("t4fcode", segmentF);
        	zmProcesu.put("t4gcode", segmentG);
        	zmProcesu.put("t4hcode", segmentH);
        	zmProcesu.put("t4iproj", segmentI);
        	zmProcesu.put("t4jhandl", segmentJ);
	        
	        zmProcesu.put("t4datawyd", dataWydatku);
	        zmProcesu.put("t4opiswyd", opisWydatku);
	        zmProcesu.put("t4kwwal", kwotaWWal);
	        zmProcesu.put("t4waluta", waluta);        	        
	        zmProcesu.put("t4kurs", kurs);  
	        zmProcesu.put("t4kwpln", kwotaPln);        	

	        // The new t4 columns go into activityCtx before the totals are computed, so the
	        // t4kwpln read below already includes the generated rows.
	        activityCtx.putAll(zmProcesu);
	        
	        //Uaktualnienie sumy wydatków w PLN i kwoty do wypłaty/zwrotu
	        //W nazwach pol w procesie prefix "t3" oznacza faktury a prefix 't4" oznacza
	        //pozostale wydatki
	        log.debug("Uaktualnienie \"Suma wydatków w PLN\", \"Suma zaliczek w PLN\", \"Do wypłaty/do zwrotu\"");
	        // sumazalpln must be present; when it is empty, the totals are not recomputed, but the
	        // rebuilt table is still saved and committed.
	        String sumaZaliczekStr = activityCtx.get("sumazalpln").toString();
	        
	        if(sumaZaliczekStr!=null && !sumaZaliczekStr.equals("")) {
	        	//Suma zaliczek
		        double sumaZaliczek = Double.valueOf(sumaZaliczekStr);
		        log.debug("Suma Zaliczek: " + sumaZaliczek);
		        //Suma faktur
		        double sumaFaktur = 0.0;
		        //Suma wydatków pozostalych
		        double sumaWydatkowPozostalych = 0.0;
		        
        		// t3kwpln entries are summed with empty entries skipped, and split without a limit
        		// drops trailing empties: '100;50;' gives 150.0.
        		String sumaFakturStr = activityCtx.get("t3kwpln").toString();

        		if(sumaFakturStr!=null && !sumaZaliczekStr.equals("")) {
        			String[] sumaFakturTab = sumaFakturStr.split(";");
        			for(int i=0;i<sumaFakturTab.length;i++) {
        				if(!sumaFakturTab[i].equals("")) {
        					sumaFaktur += Double.valueOf(sumaFakturTab[i]);
        				}
        			}
        	        log.debug("Suma Faktur: " + sumaFaktur);
        		} else {
        			log.debug("Brak faktur");
        		}
        		
        		// Same summation over the rebuilt t4kwpln: '20;;5.5' gives 25.5.
        		String sumaWydatkowPozostalychStr = activityCtx.get("t4kwpln").toString();
        		
        		if(sumaWydatkowPozostalychStr!=null && !sumaWydatkowPozostalychStr.equals("")) {
        			String[] sumaWydatkowPozostalychTab = sumaWydatkowPozostalychStr.split(";");
        			for(int i=0;i<sumaWydatkowPozostalychTab.length;i++) {
        				if(!sumaWydatkowPozostalychTab[i].equals("")) {
        					sumaWydatkowPozostalych += Double.valueOf(sumaWydatkowPozostalychTab[i]);
        				}
        			}
        	        log.debug("Suma wydatkow pozostalych: " + sumaWydatkowPozostalych);
        		} else {
        			log.debug("Brak faktur");
        		}
        		
        		// sumawydpln is invoices plus other expenses, and zwrot is sumaZaliczek plus
        		// sumawydpln, both rounded to two places and stored as text. Example: 150.0 + 25.5
        		// gives 175.5, and with sumazalpln '-200' zwrot is -24.5.
        		float sumaWydatkow = (float)(Float.valueOf(P00031Util.Round((float)(sumaFaktur + sumaWydatkowPozostalych), 2)));
		        activityCtx.put("sumawydpln", String.valueOf(sumaWydatkow) );
        		
        		float doZwrotu = (float)(Float.valueOf(P00031Util.Round( (float)(sumaZaliczek + sumaWydatkow), 2)));
        		log.debug("Do zwrotu: " + doZwrotu);
        		activityCtx.put("zwrot", String.valueOf(doZwrotu));
	        	
	        } else 
	        	log.error("Brak sumy zaliczek");
	        
	        //Zapisujemy zmodyfikowaną mapę do procesu:
		    P00031Util.setActivityContextMap(st, processID, activityID, activityCtx);
		    
		    //Komitujemy transakcję:
		    st.commit();
	        
		} catch (NumberFormatException e) {
			log.error(e.getMessage(), e);
		} catch (Throwable e) {
			// Any other failure clears the Shark caches for this transaction and rolls it back,
			// each step in its own try so one failure does not stop the next.
			log.error(e.getMessage(), e);
			try {
				Shark.getInstance().emptyCaches(st);
			} catch (Exception ee) {
				log.error(ee.getMessage(), ee);
			}
			try {
				st.rollback();
			} catch (Exception r) {
				log.error(r.getMessage(), r);
			}
		}
		finally 
		{
			
	        // Cleanup order: connection first, then unlocking the processes and releasing the
	        // transaction, each guarded so a failure in one still lets the others run.
	        if(connection!=null)
	        	IntegrationIFS.disconnect(connection);
	        	
	        try 
	        {
	                Shark.getInstance().unlockProcesses(st);
	        } catch (Exception e) 
	        {
	                log.error(e.getMessage(), e);
	        }
	        try 
	        {
	                st.release();
	        } catch (Exception e) 
	        {
	                log.error(e.getMessage(), e);
	        }
	    }
		
	}

	/**
	 * Returns fixed lookup tables under ryczaltyKraje, srTransportu, rodzajPojazdu, waluty and
	 * inne; no database or workflow is read. The catch only logs, so the map is returned with
	 * whatever entries were put before a failure.
	 */
	@Override
	public HashMap<String, String[][]> odczytZmiennych() {
        log.trace("************************* odczytZmiennych() ********************");

		HashMap<String, String[][]> dane=new HashMap<String, String[][]>();
		
        try{
        		// waluta, stawka diety i ryczaltu za nocleg w poszczegolnych krajach swiata
    		String[][] panstwa={{"Afganistan","EUR","47","140"},
                {"Albania","EUR","41","120"},
                {"Algieria","EUR","50","200"},
                {"Andora","EUR","50","160"},
                {"Angola","USD","61","180"},
                {"Arabia Saudyjska","EUR","45","180"},
                {"Argentyna","USD","50","150"},
                {"Armenia","EUR","42","145"},
                {"Australia","AUD","88","250"},
                {"Austria","EUR","52","130"},
                {"Azerbejdżan","EUR","43","150"},
                {"Bangladesz","USD","50","120"},
                {"Belgia","EUR","48","160"},
                {"Białoruś","EUR","42","130"},
                {"Bośnia i\u00a0Hercegowina","EUR","41","100"},
                {"Brazylia","EUR","43","120"},
                {"Bułgaria","EUR","40","120"},
                {"Chile","USD","60","120"},
                {"Chiny","EUR","55","170"},
                {"Chorwacja","EUR","42","125"},
                {"Cypr","EUR","43","160"},
                {"Czechy","EUR","41","120"},
                {"Dania","DKK","406","1.300"},
                {"Egipt","USD","55","150"},
                {"Ekwador","USD","44","110"},
                {"Estonia","EUR","41","100"},
                {"Etiopia","USD","55","300"},
                {"Finlandia","EUR","48","160"},
                {"Francja","EUR","50","180"},
                {"Grecja","EUR","48","140"},
                {"Gruzja","EUR","43","140"},
                {"Hiszpania","EUR","50","160"},
                {"Indie","EUR","38","190"},
                {"Indonezja","EUR","41","110"},
                {"Irak","USD","60","120"},
                {"Iran","EUR","41","95"},
                {"Irlandia","EUR","52","160"},
                {"Islandia","EUR","56","160"},
                {"Izrael","EUR","50","150"},
                {"Japonia","JPY","7.532","22.000"},
                {"Jemen","USD","48","160"},
                {"Jordania","EUR","40","95"},
                {"Kambodża","USD","45","100"},
                {"Kanada","CAD","71","190"},
                {"Katar","EUR","41","200"},
                {"Kazachstan","EUR","41","140"},
                {"Kenia","EUR","41","150"},
                {"Kirgistan","USD","41","150"},
                {"Kolumbia","USD","49","120"},
                {"Kongo,","USD","66","220"},
                {"Demokratyczna Republika Konga","","",""},
                {"Korea Południowa","EUR","46","170"},
                {"Koreańska Republika Ludowo-Demokratyczna","EUR","48","170"},
                {"Kostaryka","USD","50","140"},
                {"Kuba","EUR","42","110"},
                {"Kuwejt","EUR","39","200"},
                {"Laos","USD","54","100"},
                {"Liban","USD","57","150"},
                {"Libia","EUR","52","100"},
                {"Liechtenstein","CHF","88","200"},
                {"Litwa","EUR","39","130"},
                {"Luksemburg","EUR","48","160"},
                {"Łotwa","EUR","57","132"},
                {"Macedonia","EUR","39","125"},
                {"Malezja","EUR","41","140"},
                {"Malta","EUR","43","180"},
                {"Maroko","EUR","41","130"},
                {"Meksyk","USD","53","140"},
                {"Mołdowa","EUR","41","85"},
                {"Monako","EUR","50","180"},
                {"Mongolia","EUR","45","140"},
                {"Niderlandy","EUR","50","130"},
                {"Niemcy","EUR","49","150"},
                {"Nigeria","EUR","46","240"},
                {"Norwegia","NOK","451","1.500"},
                {"Nowa Zelandia","USD","58","180"},
                {"Oman","EUR","40","240"},
                {"Pakistan","EUR","38","200"},
                {"Palestyńska Władza Narodowa","EUR","50","150"},
                {"Panama","USD","52","140"},
                {"Peru","USD","50","150"},
                {"Polska","PLN","30","0"},
                {"Portugalia","EUR","49","120"},
                {"Republika Południowej Afryki","USD","52","275"},
                {"Rosja","EUR","48","200"},
                {"Rumunia","EUR","38","100"},
                {"San Marino","EUR","48","174"},
                {"Senegal","EUR","44","120"},
                {"Republika Serbii i Republika Czarnogóry","EUR","40","100"},
                {"Singapur","USD","56","230"},
                {"Słowacja","EUR","43","120"},
                {"Słowenia","EUR","41","130"},
                {"USA (poza Nowym Jorkiem i Waszyngtonem)","USD","59","200"},
                {"USA (tylko Nowy Jork)","USD","59","350"},
                {"USA (tylko Waszyngton)","USD","59","300"},
                {"Syria","USD","50","150"},
                {"Szwajcaria","CHF","88","200"},
                {"Szwecja","SEK","459","1.800"},
                {"Tadżykistan","EUR","41","140"},
                {"Tajlandia","USD","42","110"},
                {"Tanzania","USD","53","150"},
                {"Tunezja","EUR","37","100"},
                {"Turcja","USD","53","173"},
                {"Turkmenistan","EUR","47","90"},
                {"Ukraina","EUR","41","180"},
                {"Urugwaj","USD","50","80"},
                {"Uzbekistan","EUR","41","140"},
                {"Wenezuela","USD","60","220"},
                {"Węgry","EUR","44","130"},
                {"Wielka Brytania","GBP","35","200"},
                {"Wietnam","USD","53","160"},
                {"Włochy","EUR","48","174"},
                {"Wybrzeże Kości Słoniowej","EUR","33","100"},
                {"Zimbabwe","EUR","39","90"},
                {"Zjednoczone Emiraty Arabskie","EUR","39","200"},
                {"Inne państwo","EUR","41","140"}};
    		
    		// Each ryczaltyKraje row has four text cells: country name, currency code and the two
    		// rates, kept exactly as written in the literal.
    		dane.put("ryczaltyKraje", panstwa);
    		
    		//tabela rodzaj srodka lokomocji
    		
    			String[][] rodzajeSrTransportu={{"Pojazd prywatny"},
    					{"Pojazd służbowy"},
    					{"Inny"}
    					};
    			
    				// Single-column rows, so each entry is a one-element array.
    				dane.put("srTransportu", rodzajeSrTransportu);
    
    			//rodzaj pojazdu
    				String[][] rodzajPojazdu={{"Samochod do 900 cm","0.5214"},
    						{"Samochod pow 900 cm","0.8358"},
    						{"Motocykl","0.2302"},
    						{"Motorower","0.1382"}
    						};
    					
    							// Two-cell rows: a label and a numeric string.
    							dane.put("rodzajPojazdu", rodzajPojazdu);

    							// waluty
    							String[][] waluty={{"PLN"}, 
    									{"EUR"}, 
    									{"USD"}, 
    									{"AUD"},
    									{"DKK"},
    									{"JPY"},
    									{"CAD"},
    									{"CHF"},
    									{"NOK"},
    									{"SEK"},
    									{"GBP"}    									
    									};
    								
    										// Every non-empty currency code used in ryczaltyKraje
    										// appears here, with PLN first.
    										dane.put("waluty", waluty);
    										
    										// Key-value pairs; StawkaDiety repeats the '30' given
    										// for Polska in ryczaltyKraje.
    										String[][] inne={{"StawkaDiety", "30" }, 
        									{"StawkaRyczltuZaNoclegDelKraj", "45"}
        									};
        								
        										dane.put("inne", inne);
        										
    										
    	
        }	
        catch(Exception E){
        	log.error( E.getMessage(), E );
        }	
		
		
		
		
		// The map is never null: at worst it is empty or partly filled.
		return dane;
	}

	

}
