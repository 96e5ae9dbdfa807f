/*
 * Returns the option rows for one column of an expense-line table. The column named by the colName
 * custom key picks a stored SQL text through P00031Util. Placeholders for row range, search key,
 * company and user name are filled in, and the text runs through IntegrationIFS. The rows may then
 * be extended: segment columns can get a default OPCJA/BLOKADA row, b_mpk rows get a CODE_A value
 * from the pseudocode or the kontaA_B virtual table, and pseudocode rows get the user's number in
 * CODE_J. The connection opened for the main query is closed in the finally block.
 */
package com.talrarex.util.extension.P0031.RozliczenieDelegacji;

import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.extension.P0031.P00031Util;
import com.talrarex.util.form.datachooser.DataChooser;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DATA_CHOOSER_TabelaWydatkowPozostalych implements DataChooser {

	public static Logger log = Logger.getLogger(DATA_CHOOSER_TabelaWydatkowPozostalych.class);
	
	// podwojenie apostrofow w wartosci wstawianej do zapytania SQL
	private static String escapeSql(String value) {
		// Null passes through unchanged, but every caller passes a non-null value. The result is
		// spliced into SQL text, with O'Brien becoming O''Brien.
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public List<Map<String, String>> getDataChooserResult(int nStartItem,
			int nLimit, String sOrderProperty, String sOrder,
			Map<String, String> mCriteria, Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResult() ********************");
		
		List<Map<String, String>> results = new ArrayList<Map<String, String>>();
		
		Connection connection = null;
		
		try 
		{	
			String queryKey = mCriteria.get("GetDataChooserContentServlet_parameter_query");
			// A missing query key throws NullPointerException here, which the last catch logs, so
			// an empty list is returned. The star wildcard becomes SQL's %, and an empty key
			// matches everything.
			queryKey = queryKey.replace("*", "%");//przygotowanie do zapytania SQL
			if(queryKey.equals("")){
				 queryKey = "%";
			}
			String spolka = mCriteria.get("spolka");
			// An empty company means any company. A missing one leaves @spolka@ unreplaced in the
			// SQL text.
			if(spolka!=null && spolka.equals("")){
				spolka = "%";
			}
			String sTaskUserName = mCriteria.get("sTaskUserName");
			
			String sPseudokod = mCriteria.get("t4pseu");
			String idpracd = mCriteria.get("idpracd");
			
			String query = "";
			
			String colName = mCustomKeys.get("colName");
			
		    // For example, start 20 and limit 10 give 30. The size method passes 0 and
		    // Integer.MAX_VALUE, giving 2147483647.
		    int nEndItem = nStartItem + nLimit;
		    int startItem = nStartItem;
		    
		    String defaultAkontoFromPseudokod = "WYBIERZ";
		    String queryGetAkontoFromPseudokod = "";
		    
			//Przygotowanie zapytan
		    if(colName.compareTo("pseudokody")==0)
		    {
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, pseudokody");
		    }
		    if(colName.compareTo("a_konto")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, a_konto");
		    }
		    if(colName.compareTo("b_mpk")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";} 
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, mpk");
				
				// This second query gives the A-account for the chosen pseudocode (t4pseu). It
				// uses the same range, company and user name, with the pseudocode as its key.
				queryGetAkontoFromPseudokod = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, akonto na podstawie pseudokodu");
				if(queryGetAkontoFromPseudokod!=null && !queryGetAkontoFromPseudokod.equals(""))
				{
					queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@nEndItem@", String.valueOf(nEndItem)).replace("@startItem@", String.valueOf(startItem));
					if(sPseudokod!=null)
						queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@klucz@", escapeSql(sPseudokod));
					if(spolka!=null)
						queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@spolka@", escapeSql(spolka));
				
					if(sTaskUserName!=null)
						queryGetAkontoFromPseudokod = queryGetAkontoFromPseudokod.replace("@userName@", escapeSql(sTaskUserName));
				}
		
		    }
		    if(colName.compareTo("c_code")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, c_code");
		    }
		    if(colName.compareTo("d_asortyment")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, d_asortyment");
		    }
		    if(colName.compareTo("e_obiekt")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, e_obiekt");
		    }
		    if(colName.compareTo("f_code")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, f_code");
		    }
		    if(colName.compareTo("g_code")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, g_code");
		    }
		    if(colName.compareTo("h_code")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, h_code");
		    }
		    if(colName.compareTo("i_projekt")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, i_projekt");
		    }
		    if(colName.compareTo("j_handl")==0)
		    {
		    	if(queryKey.compareToIgnoreCase("WYBIERZ")==0){queryKey="%";}
				query = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, j_handl");
		    }
		    
			//podstawienie parametrow do zapytania
		    if(query!=null && !query.equals(""))
		    {
				// queryKey cannot be null at this point, so escapeSql can feed replace directly.
				query = query.replace("@nEndItem@", String.valueOf(nEndItem)).replace("@startItem@", String.valueOf(startItem)).replace("@klucz@", escapeSql(queryKey));
				if(spolka!=null)
					query = query.replace("@spolka@", escapeSql(spolka));
				
				if(sTaskUserName!=null)
					query = query.replace("@userName@", escapeSql(sTaskUserName));
				
				//egzekucja zapytanie
				connection = IntegrationIFS.getConnection();
				
				log.debug("Query:"+query);
				
				results = IntegrationIFS.executeQuery(connection, query);

				// dla klucza OPCJA/BLOKADA dodanie pozycji domyslnej do listy
				try
				{
					// This test uses the transformed key. Typing OPCJA or BLOKADA adds a default
					// row for any of the ten segment columns, but not for pseudokody.
					if ((queryKey.compareToIgnoreCase("OPCJA") == 0 || queryKey.compareToIgnoreCase("BLOKADA") == 0) 
							&&
							(colName.compareTo("a_konto")==0	|| 
							 colName.compareTo("b_mpk")==0		|| 
							 colName.compareTo("c_code")==0		||
							 colName.compareTo("d_asortyment")==0|| 
							 colName.compareTo("e_obiekt")==0	|| 
							 colName.compareTo("f_code")==0		|| 
							 colName.compareTo("g_code")==0		||
				 		     colName.compareTo("h_code")==0		|| 
				 		     colName.compareTo("i_projekt")==0	|| 
				 		     colName.compareTo("j_handl")==0)
							)
					{
						log.debug("Pobranie domyslnej wartosci dla konta: " + colName);
						String defaultValueQuery = "";
						
						boolean IsPseudokodSet = false;
						if (sPseudokod != null && sPseudokod.compareTo("") != 0)
						{
							IsPseudokodSet = true;
						}
						
						// With a pseudocode set, its own row is fetched with range 0 to 1. The
						// column's segment value is appended only if it is OPCJA or BLOKADA, e.g.
						// b_mpk reads CODE_B.
						if (IsPseudokodSet == true)
						{
							defaultValueQuery = P00031Util.getQueryFromDB("zlom_fak", "Tab linie faktur, pseudokody");	
							 defaultValueQuery = defaultValueQuery.replace("@nEndItem@", String.valueOf(1)).replace("@startItem@", String.valueOf(0)).replace("@klucz@", escapeSql(sPseudokod));
							if(spolka!=null) defaultValueQuery = defaultValueQuery.replace("@spolka@", escapeSql(spolka));
						}
						else if (sPseudokod == null)
						{
							log.debug("Obsluga starego typu procesu: sPseudokod==null");
							// nazwy kolumn i odpowiadajace im kody segmentow
							String		colDesc[] = { "a_konto", "b_mpk", "c_code", "d_asortyment", "e_obiekt", "f_code", "g_code", "h_code", "i_projekt", "j_handl" };
							String 		colCode[] = { "CODE_A", "CODE_B", "CODE_C", "CODE_D", "CODE_E", "CODE_F", "CODE_G", "CODE_H", "CODE_I", "CODE_J" };
							for (int i = 0; i != colDesc.length; ++i)
							{
								if (colName.compareTo(colDesc[i]) == 0)
								{
									String sColCode = colCode[i];		
									Map<String,String> defRow = new HashMap<String,String>();
									defRow.put(sColCode, queryKey);
									defRow.put("DESCRIPTION", queryKey);
									defRow.put("COUNT", "1");
									results.add(defRow);
									log.debug("Do listy dodano pozycje domyslna: " + sColCode + "=" + queryKey);
									break;
								}
							}
						}
						
						if(defaultValueQuery.compareTo("")!=0)
						{
							List<Map<String,String>> defaultValueResults = IntegrationIFS.executeQuery(connection, defaultValueQuery);
							// nazwy kolumn i odpowiadajace im kody segmentow
							String		colDesc[] = { "a_konto", "b_mpk", "c_code", "d_asortyment", "e_obiekt", "f_code", "g_code", "h_code", "i_projekt", "j_handl" };
							String 		colCode[] = { "CODE_A", "CODE_B", "CODE_C", "CODE_D", "CODE_E", "CODE_F", "CODE_G", "CODE_H", "CODE_I", "CODE_J" };
						
							for (int i = 0; i != colDesc.length; ++i)
							{
								if (colName.compareTo(colDesc[i]) == 0)
								{
									String sColCode = colCode[i];
									// An empty result throws on get(0), and the enclosing catch
									// logs it, leaving the main rows unchanged.
									String defVal = defaultValueResults.get(0).get(sColCode);
									if (defVal.compareToIgnoreCase("OPCJA") == 0 || defVal.compareToIgnoreCase("BLOKADA") == 0)
									{
										Map<String,String> defRow = new HashMap<String,String>();
										defRow.put(sColCode, defVal);
										defRow.put("DESCRIPTION", defVal);
										defRow.put("COUNT", "1");
										results.add(defRow);
										log.debug("Do listy dodano pozycje domyslna: " + sColCode + "=" + defVal);
										break;
									}
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					log.error("Błąd podczas pobierania domyslnej wartości dla segmentu konta.", e);
				}
				
			    if(colName.compareTo("b_mpk")==0)
			    {
			    	try{
			    		log.debug("Query: "+queryGetAkontoFromPseudokod);
			    		// If the fetched A-account is non-null and not WYBIERZ, it overwrites
			    		// CODE_A on every row. Otherwise each row looks up kontaA_B by its CODE_B
			    		// and company, taking the first record's segmentA, or WYBIERZ when nothing
			    		// matches. An empty result here throws on get(0), so no row gets CODE_A.
			    		defaultAkontoFromPseudokod = IntegrationIFS.executeQuery(connection, queryGetAkontoFromPseudokod).get(0).get("CODE_A");
			    		log.debug("Pobranie A-Konta na podstawie B-MPK");
			    		String t4akontoBuf = defaultAkontoFromPseudokod;
			    		if(t4akontoBuf==null)t4akontoBuf = "WYBIERZ";
			    		for(int i=0; i<results.size(); i++)
			    		{
			    			if(t4akontoBuf.compareTo("WYBIERZ")!=0)
			    			{
			    				results.get(i).put("CODE_A", t4akontoBuf);
			    			}else{
				    			String b_mpk = results.get(i).get("CODE_B");
				    			Map<String, String> conditions = new HashMap<String, String>();
				    			conditions.put("segmentB",b_mpk);
				    			conditions.put("spolka",spolka);
				    			List<Record> records = VRecord.getRecordsWhere("kontaA_B", conditions);
				    			if(records.size()>0){
				    				results.get(i).put("CODE_A", records.get(0).getValue("segmentA").toString());
				    			}else{
				    				results.get(i).put("CODE_A", t4akontoBuf);
				    			}
			    			}
			    			
			    		}	    		
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				
			    if(colName.compareTo("pseudokody")==0)
			    {
			    	try{
						// On pseudocode rows, a CODE_J of WYBIERZ is replaced by the number of the
						// user named in idpracd. A null number leaves rows unchanged, and a lookup
						// failure is only logged.
						UserFinder userFinder = FinderFactory.getUserFinder();
						User user = userFinder.findByUserName(idpracd);
						String userNumber = user.getNumber();
						if(userNumber!=null){
							String userNumberStr = userNumber.toString();
							for(int i=0; i<results.size(); i++)
				    		{
				    			String jhandl = results.get(i).get("CODE_J");
				    			if(jhandl.compareTo("WYBIERZ")==0){
				    				results.get(i).put("CODE_J", userNumberStr);
				    			}
				    		}
						}
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
				
			    
		    }
		}
		catch (SQLException ex) 
		{
			// Errors raised before executeQuery leave the empty list to be returned. Later steps
			// catch their own errors, so rows already fetched are kept.
			log.error(ex.getMessage(), ex);
		}
		catch (ClassNotFoundException cnfe) 
		{
			log.error(cnfe.getMessage(), cnfe);
		}
		catch (Exception e) 
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			IntegrationIFS.disconnect(connection);
		}	
		
		return results;
	}

	@Override
	public int getDataChooserResultSize(Map<String, String> mCriteria,
			Map<String, String> mCustomKeys) {
		log.trace("************************* getDataChooserResultSize() ********************");
		
		// The count runs the whole query and its post-processing again with start 0 and no limit,
		// then returns the list size.
		return getDataChooserResult(0, Integer.MAX_VALUE, null, null, mCriteria, mCustomKeys).size();
	}
	
}
