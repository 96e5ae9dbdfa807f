/*
 * Fills in the process variables of a document archiving step. It reads the process context,
 * collects e-mail addresses from the IFS database for the contractor, company and document kind,
 * and joins them with commas into "email". For an "FV" document it also loads a stored SQL
 * template from the workflow database, runs it against IFS and keeps the amount in "wartosc". It
 * then sets "dzialanie" to EMAIL or KONIEC and writes the context back. Failures are collected in
 * sError and saved as an admin comment on the activity at the end.
 */
package com.talrarex.util.extension.P0031.archDokWew;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.Integrations.IntegrationIFS;
import com.talrarex.util.SharkFunctions;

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

/**
 * Plugin do zmiennej procesowej. Odczytywanie danych dla procesu archiwizacji dokumentów wewnętrznych.
 * Pobieranie kwoty faktury oraz sprawdzenie adresów e-mail do wysłania wiadomości.
 *
 */
public class P0031Archivisation
{       
    public static Logger log = Logger.getLogger(P0031Archivisation.class);

    /**
     * Wykonywanie pluginu
     *
     * @param trans
     * @param processId
     * @param activityId
     */
    public static void execute(AppParameter trans, AppParameter processId, AppParameter activityId)
    {
        log.trace("*************** P0031Archivisation *****************");
        
        // These casts sit outside the try, so a parameter of the wrong type throws out of execute
        // and no comment is written.
        SharkTransaction t = (SharkTransaction) trans.the_value;
        String sProcessId = (String) processId.the_value;
        String sActivityId = (String) activityId.the_value;

        String sError = null; //zmienna przechowująca błędy
        try
        {
            // pobieranie obiektu ExecutionAdministration
            String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
            // Double quotes are stripped from both scheduler properties. A missing property gives
            // a NullPointerException, which the outer catch turns into a comment.
            String password = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]", "");
            ExecutionAdministration ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            // The connection must be made before GetWfActivity, which receives ea and uses it to
            // find the activity.
            ea.connect(t, username, password, "KlientTestowy", null);
            //pobranie obiketu aktywności
            WfActivity currentActivity = SharkFunctions.GetWfActivity(t, ea, sProcessId, sActivityId);

            //pobieranie procesu i konktestu procesu
            WfProcess wfProcess = currentActivity.container(t);
            // The map is changed in place. The "email", "wartosc" and "dzialanie" entries reach
            // the process only through set_process_context near the end.
            Map<String,Object> processContextMap = SharkFunctions.GetProcessContext(t, wfProcess);

            String sProcessDefId = "archDokWew";
            String sNumerDokumentu = (String) processContextMap.get("nrDokumentu");
            String sRodzajDokumentu = (String) processContextMap.get("rodzajDokumentu");
            // Stays "n.d." for any document kind other than FV. The FV branch clears it first, so
            // a failed amount lookup stores an empty string instead.
            String sWartosc = "n.d.";
            
            Connection conn1 = null;
            Statement stat1 = null;
            Connection conn2 = null;
            try
            {
                // This IFS connection serves both the e-mail query and the amount query. It is
                // released last, in the finally block.
                conn2 = IntegrationIFS.getConnection();
                
                //pobranie adresow email
                String emailsQuery = "SELECT VALUE AS EMAIL FROM PARTY_TYPE_ID_PROPERTY WHERE IDENTITY = '@nr_kontrahenta@' AND COMPANY = '@spolka@' AND CODE LIKE '@rodzaj_dokumentu@%'";
                String spolka = (String) processContextMap.get("idSpolki");
                // The query placeholders are filled by plain text replacement with apostrophes
                // doubled. A null contractor, company or document kind throws there and goes to
                // the outer catch, which skips the rest, including saving the context.
                String nr_kontrahenta = (String) processContextMap.get("nrKontrahenta");
                // apostrofy w wartościach są podwajane, aby nie wychodziły poza literał SQL
                emailsQuery = emailsQuery.replace("@nr_kontrahenta@", nr_kontrahenta.replace("'", "''")).replace("@spolka@", spolka.replace("'", "''")).replace("@rodzaj_dokumentu@", sRodzajDokumentu.replace("'", "''"));
                List<Map<String,String>> listWynik2 = IntegrationIFS.executeQuery(conn2, emailsQuery);
                // With no rows, "email" keeps whatever value the context already had. With rows
                // that are all empty, it becomes "" and the step ends with KONIEC.
                if(listWynik2.size() > 0 )
                {
                    String adresyEmail = "";
                    // Blank addresses are skipped and commas go only between kept ones. For
                    // example, rows "a@x", "" and "b@y" give "a@x,b@y".
                    for(int i=0; i < listWynik2.size(); i++)
                    {
                        Map<String,String> mapWynik2 = listWynik2.get(i);
                        String email = mapWynik2.get("EMAIL");
                        if( email.compareTo("") != 0)
                        {
                            if(adresyEmail.compareTo("") == 0)
                            {
                                adresyEmail = email;
                            }
                            else
                            {
                                adresyEmail = adresyEmail.concat(",").concat(email);
                            }
                        }
                    }

                    //ustawianie odpowiedniego adresu email
                    processContextMap.put("email", adresyEmail);
                }
                else
                {
                    log.info("Brak adresów email dla faktury o numerze: " + sNumerDokumentu);
                }
                
                // The comparison ignores case, so "fv" also takes the amount branch.
                if(sRodzajDokumentu.compareToIgnoreCase("FV") == 0)
                {
                    sWartosc = "";
                    InitialContext initialContext = new InitialContext();
                    DataSource dataSource = (DataSource) initialContext.lookup("java:comp/env/PlusWorkflowResource");
                    conn1 = dataSource.getConnection();
                    stat1 = conn1.createStatement();
                    // The template is chosen by the process definition id and the fixed name, and
                    // is read from the workflow database, not from IFS.
                    String sQuery = "SELECT query FROM pm_cust_zlomrex_queries WHERE processId='" + sProcessDefId + "' AND name='Kwota faktury'";
                    log.debug("Query: " + sQuery);
                    ResultSet rsWynik1 = stat1.executeQuery(sQuery);
                    log.debug("Query executed");

                    if (rsWynik1.next())
                    {
                        // The template is expected to contain @NrDokumentu@. Every occurrence is
                        // replaced by the document number with apostrophes doubled, and the query
                        // then runs on the IFS connection.
                        sQuery = rsWynik1.getString("query");
                        //podmiana parametrów
                        sQuery = sQuery.replace("@NrDokumentu@", sNumerDokumentu.replace("'", "''"));
                        try
                        {
                            log.debug("Query: " + sQuery);
                            listWynik2 = IntegrationIFS.executeQuery(conn2, sQuery);
                            log.debug("Query executed");
                            // Exactly one row is accepted and its KWOTA column is used. Zero rows
                            // or two rows both record an error and leave the value empty.
                            if(listWynik2.size() == 1)
                            {
                                Map<String,String> mapWynik2 = listWynik2.get(0);
                                sWartosc = mapWynik2.get("KWOTA");
                            }
                            else
                            {
                                sError = "Brak kwoty dla faktury o numerze: ." + sNumerDokumentu;
                                log.debug(sError);
                            }
                        }
                        catch(SQLException e)
                        {
                            // These inner failures are only recorded. The value is still stored,
                            // and the context is still saved afterwards.
                            sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych IFS."
                                                    + " Pobranie szczegółowych danych zamówienia nie było możliwe. Błąd: " + e;
                            log.error(e.getMessage(), e);
                        }
                        catch(Exception e)
                        {
                            sError = "Połączenie z bazą danych IFS nie było możliwe ze względu na niewyjaśniony błąd.";
                            log.error(e.getMessage(), e);
                        }
                    }
                    else
                    {
                        sError = "Szablon zapytania do bazy danych nie jest zdefiniowany w bazie danych."
                                                   + " Proces nie mógł być kontynuowany.";
                        log.error(sError);
                    }
                }
                // Reached only when no SQLException escapes the block above. A failure in the
                // e-mail query or the template lookup leaves "wartosc" unset, yet the code still
                // goes on to choose "dzialanie".
                processContextMap.put("wartosc", sWartosc);
            }
            catch(SQLException e)
            {
                // Only SQLException is caught here. A failing JNDI lookup or a null value passes
                // to the outer catch, which means the context is not saved.
                sError = "Wystąpił błąd podczas wykonywania zapytania do bazy danych MPM. Błąd: " + e;
                log.error(e.getMessage(), e);
            }
            finally
            {
                // The statement is closed before its connection, each in its own try, so a failure
                // on one close does not stop the other.
                if (stat1 != null)
                {
                    try
                    {
                        stat1.close();
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                }
                if (conn1 != null)
                {
                    try
                    {
                        conn1.close();
                    }
                    catch (Exception e)
                    {
                        log.error(e.getMessage(), e);
                    }
                }
                IntegrationIFS.disconnect(conn2);
            }
            
            //sprawdzanie czy istnieje adres email
            String sEmail = (String) processContextMap.get("email");
            // A missing or empty address sends the process to KONIEC.
            if(sEmail != null && !sEmail.isEmpty())
            {
                processContextMap.put("dzialanie", "EMAIL");
            }
            else
            {
                processContextMap.put("dzialanie", "KONIEC");
            }
            //zapis wartosci context procesu
            wfProcess.set_process_context(t, processContextMap);
        }
        catch (Exception e)
        {
            // Reaching this catch means set_process_context was never called, so every change made
            // to the map in this run is lost.
            sError = "Podczas wykonywania zadania automatycznego wystąpił błąd.\n" + e;
            log.error(e.getMessage(), e);
        }
        finally
        {
            // sError holds only the last message assigned. For example, an inner query error
            // followed by an outer exception leaves only the outer text. The comment is written
            // under the activity with the author "admin".
            if(sError != null)
            {
                // wysyłanie komentarza
                DBManagement dbm = new DBManagement();
                Date dDate = new Date();
                // The comment time is stored in milliseconds since the epoch.
                Long lTime = dDate.getTime();
                CommentsTable ctComment = new CommentsTable(sProcessId, sActivityId, "admin", sError, lTime);
                dbm.addComments(ctComment);
            }
        }

        log.trace("*************** P0031Archivisation execute finished ********");
    }
}
