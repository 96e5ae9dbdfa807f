/*
 * Automatic task of the "zamZakupu" process that loads a purchase order and its acceptance path.
 * SQL templates stored in the local data source are filled with the order number "nrZZ" and run on
 * an IFS connection. The order query must return exactly one row; its fields go into the process
 * context. The path query builds approver entries: steps separated by "," and logins within a step
 * by ";", with unknown logins dropped. Every step must keep at least one known login. Errors set
 * status "Błąd przesyłu danych" and are saved as an activity comment.
 */
package com.talrarex.util.extension.P0031.zamZakupu;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031GetAcceptancePath
{
	public static Logger log = Logger.getLogger(P0031GetAcceptancePath.class);

  public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId)
  {
	  log.trace("*************** P0031GetAcceptancePath execute *****************");

	  // Get params
	  SharkTransaction t   = (SharkTransaction)trans.the_value;
	  String sProcessId = (String)processId.the_value;
	  String sActivityId = (String)activityId.the_value;
      String sError = null;

      try
      {
          // Connect to Shark
          String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
          String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");

          ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
          ea.connect(t, username, password, "KlientTestowy", null);
          
          // Pobieranie informacji o procesie
          WfProcess wfProcess = ea.getProcess(t, sProcessId);
          // The context map is read once and changed in memory; nothing put into it persists
          // unless set_process_context below is reached.
          Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
          
          Runtime r = Runtime.getRuntime();
          r.gc();
          
          String sProcessDefId = "zamZakupu";

          String sNumerZZ = (String)processContextMap.get("nrZZ");
          String sOsobyAkceptujace = "";
          // Stays 0 unless a path is built and every step passes validation, so a count of 0 marks
          // a missing or invalid path.
          long lLiczbaWymaganychAkcept = 0;
          String sDostawca = "";
          String sNazwaDostawcy = "";
          double dWartoscNetto = 0;
          String sWaluta = "";
          String sSporzadzil = "";
          String sSpolka = "";
          String sUmiejscowienie = "";

          String sStatus = "";
   
          // Połączenie z bazą danych MPM
          Connection conn1 = null;                	
    		    
	    	try {
	    		InitialContext initialContext = new InitialContext();
	    		DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
	    		// conn1 reaches the database that holds the query templates; it is closed in the
	    		// outer finally.
	    		conn1 = dataSource.getConnection();
	    	
                Statement stat1 = conn1.createStatement();
                
                // Pobieranie szablonu zapytania
                String sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE processId='" + sProcessDefId + "' AND name='Pełne dane zamówienia'";
                log.debug("Query: " + sQuery);
                ResultSet rsWynik1 = stat1.executeQuery(sQuery);
                log.debug("Query executed");
                if (rsWynik1.next())
                {
              	  sQuery = rsWynik1.getString("query");
              	  // Every occurrence of the placeholder is replaced by the order number before the
              	  // query is sent to IFS.
              	  sQuery = sQuery.replaceAll("@numerZZ@", sNumerZZ);
              	  
        	      Connection conn2 = null;    	    
                  try {
                      // conn2 serves both IFS queries and is released in the finally block whether
                      // the queries succeed or not.
                      conn2 = IntegrationIFS.getConnection();

                	  log.debug("Query: " + sQuery);
                      List<Map<String, String>> listWynik2 = IntegrationIFS.executeQuery(conn2, sQuery);
                      log.debug("Query executed");
              	  
              	  	// Exactly one order row is required; zero or several rows go to the error
              	  	// branch.
              	  	if (listWynik2.size() == 1)
              	  	{
                      Map<String, String> mapWynik2 = listWynik2.get(0);
                      
                      sDostawca = mapWynik2.get("DOSTAWCA");
                      sNazwaDostawcy = mapWynik2.get("NAZWADOSTAWCY");
                      // A non-numeric WARTOSC throws NumberFormatException, which only the
                      // outermost catch handles; the context is then not written at all.
                      dWartoscNetto = Double.valueOf(mapWynik2.get("WARTOSC"));
                      sWaluta = mapWynik2.get("WALUTA");
                      sSporzadzil = mapWynik2.get("KODUZYTKOWNIKA").toUpperCase();
                      // The upper-case login is kept if it is known; otherwise the lower-case form
                      // is used if that one is known; if neither is known it stays upper-case.
                      if (CzyUzytkownikIstnieje(sSporzadzil) == false && CzyUzytkownikIstnieje(sSporzadzil.toLowerCase()) == true)
                      {
                    	  sSporzadzil = sSporzadzil.toLowerCase();
                      }
                      sSpolka = mapWynik2.get("SPOLKA");
                      sUmiejscowienie = mapWynik2.get("UMIEJSCOWIENIE");
             	
                      processContextMap.put("dostawca", sDostawca); 
                      processContextMap.put("nazwaDostawcy", sNazwaDostawcy); 
                      processContextMap.put("wartoscNetto", dWartoscNetto); 
                      processContextMap.put("waluta", sWaluta); 
                      processContextMap.put("sporzadzil", sSporzadzil); 
                      processContextMap.put("spolka", sSpolka); 
                      processContextMap.put("umiejscowienie", sUmiejscowienie); 
                      
                      
                      // Szczegółowe informacje o zamówieniu zostały pobrane
                      // i zapisane w mapie procesu
              	  
              	  
                      // Pobieranie ścieżki akceptacji zamówienia
                	  try
        	          {
        	        	  // Pobieranie szablonu zapytania
        	        	  sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE processId='" + sProcessDefId + "' AND name='Ścieżka akceptacji'";
        	        	  log.debug("Query: " + sQuery);
        	        	  // Running stat1 again closes the previous result set, which has already
        	        	  // been read.
        	        	  rsWynik1 = stat1.executeQuery(sQuery);
        	        	  log.debug("Query executed");
        	        	  if (rsWynik1.next())
        	        	  {
        	        		  sQuery = rsWynik1.getString("query");
        	        		  sQuery = sQuery.replaceAll("@orderNumber@", sNumerZZ);
        	        		  
        	        		  // Pobieranie ścieżki akceptacji zamówienia o numerze sNumerZZ
        	        		  try
        	        		  {
        	        			  log.debug("Query: " + sQuery);
        	        			  listWynik2 = IntegrationIFS.executeQuery(conn2, sQuery);
        	        			  log.debug("Query executed");
        	        			  
        	        			  // Rows are grouped by comparing each KROK with the previous
        	        			  // row's, so steps must arrive ordered. A step number that
        	        			  // reappears after another becomes a separate step.
        	        			  if (listWynik2.size() > 0)
        	        			  {
        	        				int poprzedniKrok = 0;
        	        				int obecnyKrok = 1;
        	        				String uzytkownik = "";
        	        				for(int i=0; i<listWynik2.size(); i++)
        	        				{
	            	        			  mapWynik2 = listWynik2.get(i);
	            	        			  
	            	        			  obecnyKrok = Integer.valueOf(mapWynik2.get("KROK"));
	            	        			  uzytkownik = mapWynik2.get("UZYTKOWNIK").toUpperCase();
	            	        			  
			                    		  String istniejacyLogin = UstalLoginWorkflow(uzytkownik);
			                    		  // Kolejny krok oddzielany przecinkiem, osoby w tym samym kroku średnikiem
			                    		  if (poprzedniKrok != obecnyKrok)
			                    		  {
			                    			  // The comma is added even when the previous step
			                    			  // kept no login. Example: rows
			                    			  // (1,A),(1,B),(2,unknown X),(3,C) give "A;B,,C",
			                    			  // whose empty segment is rejected below.
			                    			  if (i > 0)
			                    			  {
			                    				  sOsobyAkceptujace = sOsobyAkceptujace + ",";
			                    			  }
			                    			  poprzedniKrok = obecnyKrok;
			                    		  }
			                    		  if (istniejacyLogin != null)
			                    		  {
			                    			  // ";" is added only between logins of the same step:
			                    			  // never at the start and never right after a comma.
			                    			  if (sOsobyAkceptujace.equals("") == false && sOsobyAkceptujace.endsWith(",") == false)
			                    			  {
			                    				  sOsobyAkceptujace = sOsobyAkceptujace + ";";
			                    			  }
			            	        		  sOsobyAkceptujace = sOsobyAkceptujace + istniejacyLogin;
			                    		  }
			                    		  else
			                    		  {
			                    			  log.info("Użytkownik '" + uzytkownik + "' nie istnieje w systemie, został usunięty ze ścieżki akceptacji.");
			                    		  }

        	        				}
        	            	        
        	        				// The limit -1 keeps trailing empty segments, so "A," yields
        	        				// two steps, with the empty second one flagged, instead of
        	        				// one.
        	        				String[] sTemp = sOsobyAkceptujace.split(",", -1);
        	        				lLiczbaWymaganychAkcept = sTemp.length;
        	        				
        	        				log.debug("Ścieżka akceptacji zamówienia nr " + sNumerZZ + " : " + sOsobyAkceptujace);
        	        				log.debug("Liczba kroków akceptacji: " + lLiczbaWymaganychAkcept);
            	        	      
        	        				// Sprawdzanie, czy każdy krok w ścieżce akceptacji ma przydzieloną przynajmniej jedną istniejącą osobę
        	        				for (int i = 0; i < lLiczbaWymaganychAkcept; i++)
        	        				{
        	        					if (sTemp[i].equals(""))
        	        					{
        	        						sError = "Login osoby akceptującej numer " + (i + 1) + " jest pusty. Proces nie mógł być kontynuowany.";
        	        						log.error(sError);
        	        						lLiczbaWymaganychAkcept = 0;
        	        					}
        	        					else
        	        					{
	        	        					// A step passes when at least one of its ";"-separated
	        	        					// logins resolves to a known user.
	        	        					Boolean czyOk = CzyKtorasOsobaIstnieje(sTemp[i]);
	        	        					if (czyOk == false)
	        	        					{
	        	        						sError = "Spośród osób o loginach: " + sTemp[i] + " w systemie nie istnieje żadna osoba. Proces nie może być kontynuowany.";
	        	        						log.error(sError);
	        	        						lLiczbaWymaganychAkcept = 0;
	        	        					}        	        							
        	        					}        	        						
        	        				}
        			            }
        	        			else
        	        			{
        	        				// An empty path result leaves the count at 0 and the path
        	        				// empty.
        	        				sError = "Pobrana z bazy danych ścieżka akceptacji jest nieprawidłowa. Nie znaleziono żadnego rekordu w bazie danych.";
    	        					log.error(sError);
        	        			}
        		              }
        		              catch(SQLException e)
        		              {
        		            	  log.error(e.getMessage(), e);
        		            	  sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych IFS. Pobranie danych o ścieżce akceptacji nie było możliwe. Błąd: " + e;
        		              }
        	        	  }
        	        	  else
        	        	  {
        	        		  sError = "Szablon zapytania do bazy danych nie jest zdefiniowany w bazie danych. Proces nie mógł być kontynuowany.";
        	        		  log.error(sError);
        	        	  }
        	          }
        	          catch(SQLException e)
        	          {
    		        	  sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych MPM. Błąd: " + e;
    		        	  log.error(e.getMessage(), e);
        	          }              		
              		}
              		else
              		{
        	        	sError = "Pobrane z bazy danych szczegółowe informacje o zamówieniu są niepoprawne. Nie znaleziono żadnego rekordu lub znaleziono ich zbyt wiele.";
        	        	log.error(sError);
              		}
        	    }
        	    catch(SQLException e)
        	    {
    		    	sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych IFS. Pobranie szczegółowych danych zamówienia nie było możliwe. Błąd: " + e;
    		    	log.error(e.getMessage(), e);
        	    }
        	    catch (ClassNotFoundException e)
        	    {
        	        sError = "Połączenie z bazą danych IFS nie było możliwe ze względu na brak odpowiednich sterowników.";
        	        log.error(e.getMessage(), e);
                }
        	    finally
        	    {
        	    	// Runs after both IFS queries, on success or on any caught error.
        	    	IntegrationIFS.disconnect(conn2);
        	    }
                }
                else
                {
              	  sError = "Szablon zapytania do bazy danych nie jest zdefiniowany w bazie danych. Proces nie mógł być kontynuowany.";
              	  log.error(sError);
                }
	    	}
	    	catch(SQLException e)
	    	{
	        	sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych MPM. Błąd: " + e;
	        	log.error(e.getMessage(), e);
	    	}
	        finally
	        {	
				// Closing is attempted only when a connection was obtained; a failure to close is
				// logged and ignored.
				if (conn1 != null)
				{
		    		try
		    		{
		    			conn1.close();
		    		}
		    		catch(Exception e)
		    		{
		    			log.error(e.getMessage(), e);
		    		}
				}        		        	
	        }
      
          if (sError != null)
          {
        	  sStatus = "Błąd przesyłu danych";
          }
          else
          {
        	  sStatus = "Zatwierdzanie";
          }
          processContextMap.put("status", sStatus);
          
          // Whenever an error was recorded before this point, the count written here is 0; the
          // path string may be partial.
          processContextMap.put("osobyAkceptujace", sOsobyAkceptujace);
          processContextMap.put("liczbaWymaganychAkceptacji", lLiczbaWymaganychAkcept);
          // One write stores the order details, status, path and count together.
          wfProcess.set_process_context(t, processContextMap);
      }
      catch(Exception e)
      {
    	  // Failures outside the inner handlers skip the context write; only the comment below
    	  // records them.
    	  sError = "Podczas wykonywania zadania automatycznego wystąpił błąd." + "\n" + e;
          log.error(e.getMessage(), e);
      }
      finally
      {
          if (sError != null)
          {
              // The error text is stored as an "admin" comment on this activity, stamped with the
              // current time in milliseconds.
              DBManagement dbm = new DBManagement();
              Date dDate = new Date();
              Long lTime = dDate.getTime();
              
              CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
              dbm.addComments(ctComment);
          }
      }

	  log.trace("*************** P0031GetAcceptancePath execute finished ********");	  
  }
  
  /**
   * A login counts as existing when Tools.GetRealUserName returns something other than the login
   * itself.
   */
  private static Boolean CzyUzytkownikIstnieje(String login)
  {
	  String dane = Tools.GetRealUserName(login);
	  if (dane.compareTo(login) == 0)
	  {
		  return false;
	  }
	  return true;
  }
  
  /**
   * Returns true on the first known login among the ";"-separated entries, false if none is known.
   */
  private static Boolean CzyKtorasOsobaIstnieje(String osoby)
  {
	  Boolean answer = false;
	  String temp[] = osoby.split(";");
	  for (int i = 0; i < temp.length; i++)
	  {
		  if (CzyUzytkownikIstnieje(temp[i]) == true)
		  {
			  answer = true;
			  break;
		  }
	  }
	  return answer;
  }
  
  /**
   * Returns the login as given if it is known, otherwise its lower-case form if that is known,
   * otherwise null.
   */
  private static String UstalLoginWorkflow(String uzytkownik)
  {
	  String answer = null;
	  if (CzyUzytkownikIstnieje(uzytkownik) == false)
	  {
		  if (CzyUzytkownikIstnieje(uzytkownik.toLowerCase()) == true)
		  {
			  answer = uzytkownik.toLowerCase();
		  }            	        					  
	  }
	  else
	  {
		  answer = uzytkownik;
	  }
	  return answer;
  }
}
