/*
 * Sets the process variable "dzialanie" that picks the next step of a running workflow process,
 * based on acceptance flags and amounts in the process context. execute connects the Shark
 * execution administration with the scheduler credentials from the Shark properties, finds the
 * current activity and its process, and reads the process context. It then counts the acceptances
 * given and, where needed, compares the requested limit with the insured value plus the
 * "limit_spolka" margin through CzyKwotaWyzszaOdLimitu, before writing the context back. Any
 * failure is stored as a comment on the process and activity instead of being thrown. The private
 * CzyUprawnionyDoSamodzielnejAkceptacji check reads a query template from the workflow database,
 * fills in a user number and runs the query against the IFS database.
 */
package com.talrarex.util.extension.P0031.kredyt;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;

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
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0031CheckRightsAndPath {
    // czysty logger
    public static Logger log = Logger.getLogger( P0031CheckRightsAndPath.class );
    
    /**
     * Reads the transaction, process id and activity id from the_value of the three parameters;
     * the casts expect a SharkTransaction and two Strings. The outcome is either an updated
     * "dzialanie" in the process context or an error comment.
     */
    public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId)
    {
        log.trace("*************** kredyt.P0031CheckRightsAndPath *****************");
        
        SharkTransaction t = (SharkTransaction)trans.the_value;
        String sProcessId = (String)processId.the_value;
        String sActivityId = (String)activityId.the_value;
        
        String sError = null;
        
        try 
        {
        	// Double quote characters are stripped from the configured user name and password
        	// before they are used to connect.
        	String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
			String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
			ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            // The admin interface must be connected in this transaction before GetWfActivity can
            // look up the activity through it.
            ea.connect(t, username, password, "KlientTestowy", null);
        	
        	WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);
        	
        	// Variables are read from and written to the process that owns the activity, not to
        	// the activity itself.
        	WfProcess wfProcess = currentActivity.container(t);
            
            //Pobranie zmiennych
            Map<String, Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);
            
            // numerAkceptacji ends as 0, 1 or 2, and the final acceptance counts only after a
            // preliminary one. Example: akceptacjaWstepna "Tak" with akceptacjaOstateczna "Nie"
            // gives 1, both "Tak" give 2, and "Nie" with "Tak" gives 0. The comparison is
            // case-sensitive, so "tak" does not count.
            int numerAkceptacji = 0;
            String akceptacjaWstepna = (String)processContextMap.get("akceptacjaWstepna");
            String akceptacjaKoncowa = (String)processContextMap.get("akceptacjaOstateczna");
            if(akceptacjaWstepna.equals("Tak"))
            {
            	numerAkceptacji++;
            	if(akceptacjaKoncowa.equals("Tak"))
                {
                	numerAkceptacji++;
                }
            }
            	
            
            // limit_spolka must be stored as a Long; any other type makes this cast throw, which
            // ends in the error comment below.
            Long parametr = (Long)processContextMap.get("limit_spolka");
            
            // With only the preliminary acceptance, the route depends on whether the accepting
            // person may accept alone.
            if(numerAkceptacji ==1)
            {
            	String idPracownika = (String) processContextMap.get("akceptujacyWstepnie");
            	String samodzielnaAkceptacja = (String)processContextMap.get("samodzielnaAkceptacja");
            	Boolean uprawnienie = false;
            	// Any non-null value other than "Nie" grants sole acceptance; null or "Nie" sends
            	// the process to "akceptacja ostateczna" without an amount check.
            	if(samodzielnaAkceptacja != null && samodzielnaAkceptacja.equals("Nie") == false)
            	{
            		uprawnienie = true;
            	}
            	else
            	{
            		uprawnienie = false;
            	}
            	
            	if(uprawnienie)
            	{
            		Double wnioskowanaKwota = (Double)processContextMap.get("akceptowanyLimit");
            		Double sumaUbezpieczenia = (Double)processContextMap.get("wartoscUbezpieczenia");
            		// Above the limit the process goes to "akceptacja holding", otherwise to
            		// "eksport danych".
            		Boolean ponadLimit = CzyKwotaWyzszaOdLimitu(wnioskowanaKwota, sumaUbezpieczenia, parametr);
            		if(ponadLimit)
            		{
            			processContextMap.put("dzialanie","akceptacja holding");
            		}
            		else
            		{
            			processContextMap.put("dzialanie","eksport danych");
            		}
            	}
            	else
            	{
            		processContextMap.put("dzialanie","akceptacja ostateczna");
            	}
            }
            else if(numerAkceptacji == 2)
            {
            	// With both acceptances the samodzielnaAkceptacja flag is not read; only the
            	// amount check decides. With 0 acceptances "dzialanie" keeps its previous value,
            	// but the context is still written back.
            	Double wnioskowanaKwota = (Double)processContextMap.get("akceptowanyLimit");
        		Double sumaUbezpieczenia = (Double)processContextMap.get("wartoscUbezpieczenia");
            	Boolean ponadLimit = CzyKwotaWyzszaOdLimitu(wnioskowanaKwota, sumaUbezpieczenia, parametr);
            	if(ponadLimit)
        		{
        			processContextMap.put("dzialanie","akceptacja holding");
        		}
        		else
        		{
        			processContextMap.put("dzialanie","eksport danych");
        		}
            }
            
            // The whole context map, including any new "dzialanie", is written back within
            // transaction t.
            wfProcess.set_process_context(t, processContextMap);
        }
        catch (Exception e)
        {
            // Every exception in the block, such as a failed cast, a missing context value or a
            // failed lookup, becomes this message with the exception text appended.
            sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
            
            log.error(e.getMessage(), e);
        }
        finally
        {
            // jeśli podczas wykonania wystąpił błąd to go dodaj do opisań zadania
            if (sError != null)
            {
                // The error is saved as a comment for this process and activity, authored as
                // "admin" and stamped with the current time in milliseconds.
                DBManagement dbm = new DBManagement();
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
                
                dbm.addComments(ctComment);
            }
        }
        
        log.trace("*************** kredyt.P0031CheckRightsAndPath finished ********");
    }
    
    /**
     * Returns true only when the template exists, the IFS query returns exactly one row and the
     * resolved identifier is not "USERX". Every other outcome leaves false and records the reason
     * as a comment on the given process and activity.
     */
    private static Boolean CzyUprawnionyDoSamodzielnejAkceptacji(String idPracownika, String processId, String activityId)
    {
        Boolean czyUprawniony = false;
        
        String sError = null;
        
        String sProcessDefId = "kredyt";
        
        Connection conn1 = null;
        
        try
        {
            // pobranie połączenia z bazą danych
            InitialContext initialContext = new InitialContext();        

            // The workflow database connection comes from the JNDI data source and is closed in
            // the outer finally block.
            DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");

            conn1 = dataSource.getConnection();
                            
            Statement stat1 = conn1.createStatement();

            // The template is selected by the fixed process definition id "kredyt" and a fixed
            // name; only the first matching row is used.
            String sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE processId='"+sProcessDefId+"' AND name='Uprawnienia samodzielnej akceptacji'";   
            
            log.debug("Query: " + sQuery);
            
            ResultSet rsWynik1 = stat1.executeQuery(sQuery);

            log.debug("Query executed");
            
            if (rsWynik1.next())
            {
                	UserFinder userFinder = FinderFactory.getUserFinder();
        			// When a user with that username exists, the user's number replaces
        			// idPracownika; otherwise the value passed in is substituted unchanged.
        			User user = userFinder.findByUserName(idPracownika);
                    if(user != null)
                    	idPracownika = user.getNumber();
                    
                    sQuery = rsWynik1.getString("query");
                            
                    // Every @login@ placeholder in the template is replaced with the identifier.
                    sQuery = sQuery.replaceAll("@login@", idPracownika);                

                    Connection conn2 = null;

                    try
                    {
                        conn2 = IntegrationIFS.getConnection();

                        log.debug("Query: " + sQuery);
                        
                        List<Map<String, String>> listWynik2 = IntegrationIFS.executeQuery(conn2, sQuery);

                        log.debug("Query executed");
                        
                        // Exactly one row is required; zero rows or several rows are recorded as
                        // an error.
                        if (listWynik2.size() == 1)
                        {
                            // The identifier "USERX" is refused even when its single row is found.
                            if(idPracownika.equals("USERX"))
                            {
                            	czyUprawniony = false;
                            }
                            else
                            {
                            	czyUprawniony = true;
                            }
                        }
                        else
                        {
                            sError = "Pobrane z bazy danych IFS informacje o uprawnieniach do akceptacji są niepoprawne. Nie znaleziono żadnego rekordu lub znaleziono ich zbyt wiele.";
                            
                            log.error(sError);
                        }
                    }
                    catch (SQLException e)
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
                        // The IFS connection is released whether the query succeeded or failed.
                        IntegrationIFS.disconnect(conn2);
                    }
            }
            else
            {
                sError = "Szablon zapytania do bazy danych IFS nie jest zdefiniowany w bazie danych. Pobranie danych nie było możliwe.";
                
                log.error(sError);
            }
        }
        catch (Exception e)
        {
            sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych MPM. Błąd: " + e;
            
            log.error(e.getMessage(), e);
        }
        finally
        {
            // jeśli podczas wykonania wystąpił błąd to go dodaj do opisań zadania
            if (sError != null)
            {
                DBManagement dbm = new DBManagement();
                Date dDate = new Date();
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(processId, activityId, "admin", sError, lTime);
                
                dbm.addComments(ctComment);
            }
            
            // Closing happens after any error comment is saved, and a failure to close is only
            // logged.
            try
            {
                // zawsze zamykaj połączenie z bazą danych aby inne Taski również mogły korzystać z połączenia
                if (conn1 != null)
                {
                    conn1.close();
                }
            }
            catch (Exception inner_e)
            {
                log.error(inner_e.getMessage(), inner_e);
            }
        }
        
        return czyUprawniony;
    }
    
    /**
     * Compares whole units: each value is cut to a long before the test, so fractions are dropped.
     * Example: kwota 10500.9, ubezpieczenie 10000.4 and PARAMETR 500 give 10500 > 10500, which is
     * false; kwota 10501.0 gives true. A null argument throws, and execute turns that into an
     * error comment.
     */
    private static Boolean CzyKwotaWyzszaOdLimitu(Double kwota, Double ubezpieczenie, Long PARAMETR)
    {
    	log.debug("Kwota: " + String.valueOf(kwota) + " Ubezpieczenie: " + String.valueOf(ubezpieczenie) + " Parametr: " + String.valueOf(PARAMETR));
    	if(kwota.longValue() > (ubezpieczenie.longValue() + PARAMETR) )
    		return true;
    	return false;
    }
    
}
