/*
 * Helper methods for a workflow process. They check a user's role through a named dictionary query
 * and flatten a JSON dossier from a web service into a process-variable map. They derive invoice
 * prices, VAT and totals from that map, write the process context to both the Shark engine and the
 * PlusWorkflow process service, build sequence-based record and invoice numbers, and read an
 * invoice date and contractor data with SQL. Line data travels as semicolon-joined strings with
 * one entry per line: translateDoss writes id_linii, cena_z_zamowienia, ilosc_zwalo and stawka_vat
 * in that form, and setAddictionalAmounds splits the same keys by position. All methods except
 * translateDoss are static and share the class-level finder and process service.
 */
package com.valdador.plugin.lm.util.extension.P0015.ckd_pw;

import com.talrarex.CUF.util.DataChoosers.ExecuteQueryDataChooser;
import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.extension.P0015.Functions;
import com.talrarex.util.extension.P0015.ckd.JsonValues;
import com.talrarex.util.extension.P0015.ckd.integrations.DossierTranslator;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.plugin.lm.DirectDB.copyInitData.MPK;
import com.valdador.plugin.lm.DirectDB.copyInitData.dao.MPKDao;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.hibernate.type.StandardBasicTypes;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean, because translateDoss needs the injected MPK DAO; the static helpers can be called
 * without an instance.
 */
@Service
public class PWTools {
    public static Logger log = Logger.getLogger(PWTools.class);
    
    /**
     * Used only by translateDoss, so that method must be called on the Spring-managed bean, not on
     * an instance created with new.
     */
    @Autowired
    private MPKDao mpkDao;
    
    /**
     * Looked up once when the class loads and shared by getInvoiceDate and getCustomerDataByNip.
     */
    private static SQLFinder finder = FinderFactory.getSQLFinder();

    /**
     * Looked up once when the class loads; setProcessContextMap uses it as the second target for
     * the context update.
     */
    private static ProcessService processService = ServiceFactory.getProcessService();
    
    /**
     * Public, static and not final, so any caller can reassign these status and document-class
     * names for every user of the class.
     */
    public static String _closed_ls = "Zamkniete-LS";
    public static String _closed = "Zamkniete";
    public static String _closed_fv = "Zamkniete-faktura";
    public static String _closed_canceled = "Zamkniete-anulowane";
    public static String _status_for_cancel = "Anulacja faktury";
	public static String _lsDocClassName = "CKD - Listy sporne";
	public static String _lsFileDesc = "List sporny dla dostawcy";
	public static String _fvDocClassName = "CKD – Faktury sprzedaży"; // ten minus innego typu !!!
	public static String _fvFileDesc = "Faktura sprzedaży";
	public static String _fvCorFileDesc = "Faktura korygująca";
	
	// Korzystamy z zapytania pobierającego dane do słownika
	public static boolean hasUserRole(String sRole, String sUser, String sSklep)
	{
	   // The store label may look like "01234 - Name". Only text after the first " - " at a
	   // position above zero becomes the store criterion, so that input gives "Name". A null store
	   // throws NullPointerException.
	   if(  sSklep.indexOf(" - ") > 0)
	    {
	        sSklep = sSklep.split(" - ")[1];
	    }
	    DataChooser dc =new ExecuteQueryDataChooser();
	    Map<String, String> customKeys = new HashMap<String, String>();
	    customKeys.put("NameForQuery" , "ckd_check_user_role");
	    Map<String, String> criteria = new HashMap<String, String> ();
	    criteria.put("user",sUser);
	    criteria.put("role",sRole);
	    criteria.put("sklep",sSklep);
	    // Fetches at most 50 rows. The role name is passed as the sort column with DESC order. Any
	    // returned row counts as holding the role.
	    List<Map<String, String>> result = dc.getDataChooserResult(0, 50, sRole, "DESC", criteria, customKeys);
	    if(result.size() > 0) 
	    {
	        
	        return true;
	    }  
	    return false;
	}


    
	// Metoda mapująca dane na bazie odpowiedzi internetowej
	public Map<String, Object> translateDoss(JSONObject doss) throws Exception
	{	
		// Scalar fields come from the first key of the "rec" object only; any further records are
		// ignored. A missing "rec" throws JSONException, which the catch below logs and rethrows
		// to the caller.
		Map<String, Object> result = new HashMap<String, Object>();

		try{
			
			log.debug("translateDoss - naglowek zwrotu ");
			JSONObject recs = doss.getJSONObject("rec");
			// najwyzsze parametry
			
			Iterator<String> it = recs.keys();

			if (it.hasNext())
			{
				JSONObject rec = recs.getJSONObject(it.next());
				
				String numrecmagString = JsonValues.asString(rec, "numrecmag");
				
				log.debug("translateDoss - nr bonu wyscia: " + numrecmagString);
				
				// nr_bonu_wyjsciazamowienia
				result.put("nr_bonu_wyjsciazamowienia", JsonValues.asString(rec, "numcde")); 
				// nr_odbioru
				result.put("nr_odbioru",numrecmagString);
				// data_zamowienia
				result.put("data_zamowienia",Functions.getDate(DossierTranslator.changeStringToDate(JsonValues.asString(rec, "datcde")), "yyyy-MM-dd"));
				// nr_dostawcy_ipao
				result.put("nr_dostawcy_ipao",JsonValues.asString(rec, "codfou"));
				// dostawca
				result.put("dostawca",JsonValues.asString(rec, "nomfou28"));
				
				// waluta
				if (rec.has("waluta"))
					result.put("waluta",JsonValues.asString(rec, "waluta"));
				
				// MPK
				if (rec.has("dzial"))
				{
					// Looks the department number up as an MPK. If found, the value becomes "mpk -
					// opis"; otherwise the raw number is stored unchanged.
					String sDzialNo = JsonValues.asString(rec, "dzial");
					
					MPK tmp_mpk = mpkDao.getMPKByNrCkd(sDzialNo);
					
					String sDzial="";
					
					if (tmp_mpk == null)
					{
						sDzial = sDzialNo;
					}else
					{
						sDzial = tmp_mpk.getMpk() + " - " + tmp_mpk.getOpis();
					}
									
					result.put("dzial", sDzial);
				}
				
				// data_waloryzacji
				result.put("data_waloryzacji",Functions.getDate(DossierTranslator.changeStringToDate(JsonValues.asString(rec, "datvalrec")), "yyyy-MM-dd"));
			}

			
			log.debug("translateDoss - linie zwrotu ");
	
			// linie_rec
			JSONObject ordersLinesJSON = null;
			
			// linie rec
			if (doss.optJSONObject("linie_rec") != null)
			{
				// Each key of linie_rec is an order, and each key inside an order is a line. Order
				// entries that are not JSON objects are skipped.
				ordersLinesJSON = doss.getJSONObject("linie_rec");
							
				Iterator<String> it_zam = ordersLinesJSON.keys();
				
				// numery porządkowe w obrębie linii rec
				int lp = 0;
				
				
				// iterowanie po zamówieniach
				while (it_zam.hasNext())
				{
					String sOrder_no = it_zam.next();
					
					JSONObject orderJSON = null;
				
					if(ordersLinesJSON.optJSONObject(sOrder_no) != null )
					{
						orderJSON = ordersLinesJSON.getJSONObject(sOrder_no);
						
						Iterator<String> itLines = orderJSON.keys();
						
							
						// iterowanie po liniach
						while (itLines.hasNext())
						{
							// numery porządkowe w obrębie linii rec
							lp++;
							
							String current_line = itLines.next();
							JSONObject lineJSON = orderJSON.getJSONObject(current_line);

							// The first line found sets each column, and every later line appends
							// ";" plus its value. Example: order "A1" with lines "3" and "4" gives
							// id_linii "A1_3;A1_4" and lp "1;2". If linie_rec is present but has
							// no lines, none of these keys is added. That differs from the else
							// branch, which sets them to empty strings.
							if (result.containsKey("id_linii"))
							{
								// id_linii
								result.put("id_linii", result.get("id_linii") + ";" + sOrder_no + "_" + current_line);
								// lp
								result.put("lp", result.get("lp") + ";" + String.valueOf(lp));
								result.put("referencja_lm", result.get("referencja_lm") + ";" + JsonValues.asString(lineJSON, "numart"));
								result.put("opis", result.get("opis") + ";" + JsonValues.asString(lineJSON, "desart"));
								result.put("ilosc_wz", result.get("ilosc_wz") + ";" + String.valueOf(lineJSON.getDouble("qteartvalo")));
								result.put("uszkodzenia",result.get("uszkodzenia") + ";" + String.valueOf(lineJSON.getDouble("qteartcasse")));
							
								// The valuation value is the quantity times the price, where the
								// price was passed to RoundValue with 2. Example: quantity 4 and
								// price 2.5 give 10.0. The same formula appears in the first-line
								// branch.
								double ilosc_zwalo = lineJSON.getDouble("qteartref");
								result.put("ilosc_zwalo",result.get("ilosc_zwalo") + ";" + String.valueOf(ilosc_zwalo));
								
								double cena_z_zamowienia = Functions.RoundValue(lineJSON.getDouble("priachrec") ,2);
								result.put("cena_z_zamowienia", result.get("cena_z_zamowienia") + ";" + String.valueOf(cena_z_zamowienia));

								double wartosc_walo = Functions.RoundValue(ilosc_zwalo * cena_z_zamowienia, 2); 
								result.put("wartosc_waloryzacji",result.get("wartosc_waloryzacji") + ";" + wartosc_walo);
								
								result.put("stawka_vat",result.get("stawka_vat") + ";" + JsonValues.asString(lineJSON, "vat"));
						
							
							}else
							{
								// id_linii
								result.put("id_linii", sOrder_no + "_" + current_line);
								// lp
								result.put("lp", String.valueOf(lp));
								result.put("referencja_lm", JsonValues.asString(lineJSON, "numart"));
								result.put("opis", JsonValues.asString(lineJSON, "desart"));
								result.put("ilosc_wz", String.valueOf(lineJSON.getDouble("qteartvalo")));
								result.put("uszkodzenia", String.valueOf(lineJSON.getDouble("qteartcasse")));
							
								double ilosc_zwalo = lineJSON.getDouble("qteartref");
								result.put("ilosc_zwalo", String.valueOf(ilosc_zwalo));

								double cena_z_zamowienia = Functions.RoundValue(lineJSON.getDouble("priachrec") ,2);
								result.put("cena_z_zamowienia", String.valueOf(cena_z_zamowienia));
								
								double wartosc_walo = Functions.RoundValue(ilosc_zwalo * cena_z_zamowienia, 2); 
								result.put("wartosc_waloryzacji", String.valueOf(wartosc_walo));	
								
								result.put("stawka_vat",JsonValues.asString(lineJSON, "vat"));
								
							}
						}
					}
				} 
			
			}else
			{
				// With no linie_rec, every line column is still present as an empty string, so
				// later code that reads these keys finds them.
				result.put("id_linii", "");
				result.put("lp", "");
				result.put("referencja_lm", "");
				result.put("opis", "");
				result.put("ilosc_wz", "");
				result.put("uszkodzenia", "");
				result.put("ilosc_zwalo", "");
				result.put("cena_z_zamowienia", "");
				result.put("wartosc_waloryzacji", "");	
				result.put("stawka_vat", "");
				
			}
			

		}catch(Exception e)
		{
			log.error("translateDoss - blad pobierania danych: " + e.getMessage(), e);
			throw e;
		}
		
		return result;
	}
	 
	         
	 
	
	/*
	 * Uzupełnia dane podane w danych z WS o dane wyliczane na podstawie danych z WS
	 */
	public static Map<String, Object> setAddictionalAmounds(Map<String, Object> processmap,  Map<String, Object> ws_data) throws Exception
	{	    
		/*
		NA PODSTAWIE PODANYCH DANYCH LINII WYLICZYMY:
		 -kwota_netto,
		 -kwota_vat, 
		 -kwota_brutto,
		*/
		
		String [] colIDs = {"rabat", "id_linii"};
	   	// Discounts come from the form table in processmap, matched to web-service lines by
	   	// id_linii. All other line data comes from ws_data, whose semicolon strings are indexed in
	   	// parallel by position i. Those strings must therefore hold the same number of entries.
	   	List<Map<String, String>> tab_wal_mapa = DynamicTableFunctions.convertFromMapToListOfMaps(processmap, colIDs);
	   	
	   	// Przygotowanie tabeli VAT
	   	List<Map<String, String>> tab_vat = new ArrayList<Map<String, String>>();

	   	//  Tabelę VATów zapełniamy znanymi wartościami
	   	String vat_keys[] = {"23","8","5","0","zw"}; 
	   	
	   	for (String key : vat_keys)
	   	{  
	   		Map<String, String> line = new HashMap<String, String>();
	   		line.put("zb_stawka_vat", key);
	   		line.put("zb_kwota_netto", "0");
	   		line.put("zb_kwota_vat", "0");
	   		line.put("zb_kwota_brutto", "0");
	   		
	   		tab_vat.add(line);
	   	}
		   	
	   	// Przygotowanie zmiennych
		String sCenaFra="";String sWartoscFra="";
		String sVat="";
		String sBrutto="";
		String sRabat="";
		
		
            // If id_linii is blank, the line outputs below are stored as empty strings and every
            // VAT table row stays at 0.
            if(!StringUtils.isBlank((String) ws_data.get("id_linii")))
            {
            		// Dane liniowe
		   String[] sIds = ((String) ws_data.get("id_linii")).split(";");
		   String[] sCenaZam = ((String) ws_data.get("cena_z_zamowienia")).split(";");
		   String[] sIloscZwalo = ((String) ws_data.get("ilosc_zwalo")).split(";");
		   String[] sStawka = ((String) ws_data.get("stawka_vat")).split(";");
		   
		   
	            for (int i=0; i<sIds.length; i++){
			String sId = sIds[i];                    
			double rabat = 0.0;
			
			// Compares ids ignoring case. If several rows match, the last one wins; if none match,
			// the discount stays 0.
			for (Map<String, String> poz : tab_wal_mapa)
		    {                       
		        if (sId.compareToIgnoreCase(poz.get("id_linii")) == 0)
		        {
		            rabat = Functions.changeStringToDouble(poz.get("rabat"));
		        }
		    }					   
			   
			// Ilość 
			double ilosc = Functions.changeStringToDouble(sIloscZwalo[i]);  
			double cena_zam = Functions.changeStringToDouble(sCenaZam[i]);
			
			// Cena z podziałem na rabat
		        double cena_fak =  Functions.RoundValue(((cena_zam * (100 - rabat)) / 100), 2);

			// Wartość faktury
			double wartosc_fak = Functions.RoundValue(ilosc * cena_fak, 2);
			// Stawka
			double stawka = 0;
			
			// A rate that changeStringToDouble rejects, such as "zw", leaves the rate at 0 for the
			// line VAT. The line can still match the "zw" row of the table by its text.
			try{
				stawka = Functions.changeStringToDouble(sStawka[i]);
			}catch (Exception e) {
				log.debug("Stawka nieliczbowa przyjmuje 0");
			}
			
			// VAT
			double vat = Functions.RoundValue(wartosc_fak*(stawka/100), 4) ;  
			
			// Korekta
			if (wartosc_fak < 0)	
				vat = -1 * Functions.RoundValue(-1 * wartosc_fak*(stawka/100), 4);
			
	            // Wartości liniowe dla wyniku procesu				
			sCenaFra += cena_fak + ";";					
			sWartoscFra += wartosc_fak + ";";					
			sVat += vat + ";";					
			sBrutto += Functions.RoundValue(wartosc_fak + vat, 4) + ";";					
			sRabat += rabat + ";";
			
				 // sumujemy do kolumny VAT-owej
				 for (Map<String, String> line: tab_vat)
				 {
				     // Matches on the original rate text, not the parsed number, so "8" matches
				     // but "8.0" would not.
				     if(line.get("zb_stawka_vat").compareToIgnoreCase(sStawka[i]) == 0)
				     {
				         line.put("zb_kwota_netto", String.valueOf(Functions.RoundValue(Double.valueOf(line.get("zb_kwota_netto")) + wartosc_fak, 2)));
				     }
				 }
			    
			
		
	    	}
            
	    	// procentowe stawki dla VAT
	    	 for (Map<String, String> line: tab_vat)
			 {
	    		 	double stawka = 0;
	    		 
	    		 	// The table VAT is computed once per rate from the summed net and rounded to 2
	    		 	// places. It can therefore differ from the sum of the 4-place line VATs.
	    		 	if(line.get("zb_stawka_vat").compareToIgnoreCase("zw") != 0 )
	    		 		stawka = Double.parseDouble(line.get("zb_stawka_vat"));
	    		 
	    		    double netto = Double.valueOf(line.get("zb_kwota_netto"));
	    		    
				    double kwota_vat = Functions.RoundValue((netto * stawka)/100, 2);

					line.put("zb_kwota_vat", String.valueOf(kwota_vat));

					line.put("zb_kwota_brutto", String.valueOf(Functions.RoundValue(kwota_vat + netto, 2)));
	    		 
			 }
	   	
		   // Removes the trailing ";" left by the loop. This runs only inside the non-blank
		   // branch, where the loop has appended at least one entry.
		   sCenaFra = sCenaFra.substring(0, sCenaFra.length() - 1);
		   sWartoscFra = sWartoscFra.substring(0, sWartoscFra.length() - 1);					
		   sVat = sVat.substring(0, sVat.length() - 1);					   
		   sBrutto = sBrutto.substring(0, sBrutto.length() - 1);					
		   sRabat= sRabat.substring(0, sRabat.length() - 1);
            }
   
                    
   	ws_data.put("cena_fakturowania", sCenaFra);
   	ws_data.put("wartosc_faktury_sprzedazy", sWartoscFra);
   	ws_data.put("kwota_vat", sVat);
   	ws_data.put("kwota_brutto", sBrutto);
   	ws_data.put("rabat", sRabat);
           
    	        
   	// These quantity and valuation totals are read from processmap, the form data, not from
   	// ws_data.
   	ws_data.put("suma_ilosc_wz", Functions.sumColumn((String) processmap.get("ilosc_wz") ) );
   	ws_data.put("suma_uszkodzenia", Functions.sumColumn((String) processmap.get("uszkodzenia") ));
   	ws_data.put("suma_ilosc_zwalo", Functions.sumColumn((String) processmap.get("ilosc_zwalo") ));
   	ws_data.put("suma_waloryzacji", Functions.sumColumn((String) processmap.get("wartosc_waloryzacji") ));
        
   	String [] vatIDs = {"zb_stawka_vat", "zb_kwota_netto", "zb_kwota_vat", "zb_kwota_brutto"};
   	// The VAT table columns must be merged into ws_data first, because the three totals below read
   	// them back from ws_data.
   	ws_data.putAll(DynamicTableFunctions.convertFromListOfMapsToMap(tab_vat, vatIDs));
   	
        
   	ws_data.put("suma_netto_fra",  Functions.sumColumn((String) ws_data.get("zb_kwota_netto") ));
   	ws_data.put("suma_vat",  Functions.sumColumn((String) ws_data.get("zb_kwota_vat") ));
   	ws_data.put("suma_brutto",  Functions.sumColumn((String) ws_data.get("zb_kwota_brutto") ));
	
   	return ws_data;
}

	
	// Metoda ustawiająca zmienne procesu z mapy, która pochodzi z formularza.
	public static boolean setProcessContextMap(SharkTransaction st, String sProcessId, Map processCtx) throws Exception
	{
	// Both updates use the same context map. The returned status comes only from the Shark update;
	// the processService call returns nothing and signals failure only by throwing.
	log.trace("************************* "+"setProcessContextMap(SharkTransaction, sProcessId=" + sProcessId + ", Map) ********************");
	
		boolean status = false;		  
	        ExecutionAdministration ea = null;
	        
		try 
		{		    
			// Double-quote characters are removed from the configured administrator credentials
			// before they are used to connect.
			String username = SystemProperties.getString("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
			String password = SystemProperties.getString("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
			
			
	                ea = Shark.getInstance()
	                .getAdminInterface().getExecutionAdministration();

	                ea.connect(st, username, password, "KlientTestowy", null);
	                                        	
			WfProcess wfProcess = ea.getProcess(st, sProcessId);
			
			status = SharkFunctions.SetProcessContext(st, wfProcess, processCtx);
			
		        // Dodajemy też aktualizację poprzez PlusWorkflow
		        processService.setProcessContext(sProcessId, processCtx);
			
			
			
		} catch (Exception e)
		{	throw e; 
		}finally{
			try
			{
			  // Disconnects only when an administration handle was obtained. An exception thrown
			  // by disconnect propagates from the finally block.
			  if(st != null && ea != null)
			  {
			    ea.disconnect(st);
			  }
			}catch(Exception e)
			{
			  throw e;
			}
		}
		
		return status;
	}
        
        
        /**
         * The store label must start with a code of at least five characters before any " - "; a
         * shorter code makes substring throw. For "01234 - Name", the sequence key is "CKD_PW" +
         * current year + "_01234". The number is "<year>-01234-<next value of that key>", where
         * generateNextValue is called with 5.
         */
        public static String getIdRec(String sSklep) {
		String sResult = "";		
		String sDate = Functions.getCurrentDate("yyyy");
		
		sSklep = sSklep.split(" - ")[0];
		sSklep = sSklep.substring(0, 5);
		
		StringBuffer sb = new StringBuffer();

		sb.append("CKD_PW");
		sb.append(sDate);
		sb.append("_");
		sb.append(sSklep);
		
		
		String sValue = sb.toString();
		
		log.trace("** CKD ** getIdRec pobueram wartosc sequencera " + sValue);
		
		String sVal = Functions.generateNextValue(sValue, 5);
		sb.delete(0, sb.length());
		
		sb.append(sDate);
		sb.append("-");
		sb.append(sSklep);
		sb.append("-");
		sb.append(sVal);
		
		sResult = sb.toString();
		
		log.trace("** CKD ** getIdRec nadano nr dla procesu PW " + sResult);
		
		return sResult;
	}
	
	
	/**
	 * The year is the text before the first "-" in sDate, so the date must start with the year.
	 * Corrections use the KorFV key and the "/KCK/N/" marker; ordinary invoices use FV and
	 * "/CK/N/". For store 01234, the number takes the form "<value>/CK/N/01234/<year>", with the
	 * value produced by generateValue called with 3.
	 */
	public static String getFvNr(boolean is_correct, String sDate, String sSklep) {
		String sResult = "";
		
		String sYear = sDate.split("-")[0];
		
		StringBuffer sb = new StringBuffer();

		if (is_correct)
		{
			sb.append("CKD_PW");
			sb.append("_");
			sb.append("KorFV");
			sb.append("_");
		}
		else
		{
			sb.append("CKD_PW");
			sb.append("_");
			sb.append("FV");
			sb.append("_");
		}
		
		sb.append(sYear);
		sb.append(sSklep);
		
		String sValue = sb.toString();
		
		log.trace("** CKD ** getFvNr pobueram wartosc sequencera " + sValue);
		
		String sVal = Functions.generateValue(sYear, sSklep, sValue, 3);
		sb.delete(0, sb.length());
		
		
		sb.append(sVal);
		
		if(is_correct)
			sb.append("/KCK/N/");
		else 
			sb.append("/CK/N/");
		
		sb.append(sSklep);
		sb.append("/");
		sb.append(sYear);
		
		sResult = sb.toString();
		
		log.trace("** CKD ** getFvNr nadano nr faktury " + sResult);

		
		return sResult;
	}
    
    /* Na podstawie procesID wyciągamy zmienną data_wystawienia_faktury z pierwszych dwóch
     * zadań fakturowania procesu (pierwsza niepusta wartość).
     */
    public static String getInvoiceDate(String sProcessid) 
    {
        // The subquery takes the two earliest-activated accounting invoicing activities whose id
        // contains the process id. The outer query keeps only non-empty invoice-date values from
        // them. It has no ORDER BY of its own, so the row returned first is the database's choice.
        // Without rows the result is the empty string.
        String sQuery = "select variablevaluevchar from activitydata where activity in (select objectid from  activities where id like '%_" + escapeSql(sProcessid) + "_4_pw_ksiegowosc_fakturowanie' order by activated asc limit 2) and variabledefinitionid = 'data_wystawienia_faktury' and variablevaluevchar!=''";
        log.debug("Query: " +sQuery);
        SQLBuilder builder = new SQLBuilder();	    
	builder.setQuery(sQuery);
	builder.addScalar("variablevaluevchar", StandardBasicTypes.STRING);
	
	List<Map<String, Object>> data = finder.find(builder);
        
        String sList = "";
        
        if (data.size() > 0)
        {
            sList = (String) data.get(0).get("variablevaluevchar");
        }        
        
        return sList;
    }
    
    /**
     * The NIP is matched case-insensitively, with apostrophes doubled, and limited to the two
     * customer classes and to names starting with "AR" plus one more character, since _ is a LIKE
     * wildcard. Exactly one match is required: zero or several matches, or any query error, return
     * an empty map. Errors are logged, not thrown. A null NIP throws before the query is built.
     */
    public static Map<String, String> getCustomerDataByNip(String sNip)
    {
        Map<String,String> contractor = new HashMap<String, String>(); 
        List<Map<String, String>> results = new ArrayList<Map<String, String>>();
        
        String query = "select name as nazwa, oracle_no as nr_oracle, customer_no as nr_klienta, site_code as siedziba, payment_terms as termin_platnosci from pm_custom_contractors where upper(nip) = '" + escapeSql(sNip.toUpperCase()) + "' and upper(customer_class) in ('XXLMPL_DOSTAWCY', 'XXLMPL_INTERCO') and name like 'AR_%'";

	log.debug("Query: " +query);
        
	try 
	{
            SQLBuilder builder = new SQLBuilder();
            builder.setQuery(query);
			
            List<Map<String, Object>> finder_results = finder.find(builder);
	        
            if (finder_results.size() > 0)
            {
                for(Map<String, Object> wiersz : finder_results)
                {
                    Map<String, String> oneResult = new HashMap<String, String>();
                    
                    for (String key : wiersz.keySet())
                    {
                        // Every column is cast to String, so the selected columns must come back
                        // as text.
                        oneResult.put(key, (String) wiersz.get(key));
                    }
                    results.add(oneResult);
                }
            }
            
            if(results.size() == 1)
            {
                contractor = results.get(0);
            }else
            {
                log.debug("Odnaleziono " + results.size()+ ". Nie ustawiam numeru klienta.");
            }
		
        } catch (Exception e) 
        {
            log.error("WYstąpił błąd podczas wyszukwiania nabywcy: " + e.getMessage(),e);	
        } 
        
        return contractor;
    }

    // Podwaja apostrofy, aby wartość nie mogła wyjść poza literał SQL
    private static String escapeSql(String sValue)
    {
        // Null passes through as null; any other value has each apostrophe doubled. Example:
        // O'Brien becomes O''Brien.
        if (sValue == null)
        {
            return null;
        }
        return sValue.replace("'", "''");
    }
}
