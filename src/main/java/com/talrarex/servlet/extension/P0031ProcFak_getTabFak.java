/*
 * Returns, as JSON for a grid store, the invoice lines of type "NPZ" copied from the context of a
 * completed workflow activity. doPost connects to Shark as the default administrator and loads the
 * process by ProcessId. It then scans the completed activities whose name matches the task number
 * nrZad and keeps only the most recently finished one. That activity's semicolon-joined "t3…"
 * variables are split into parallel arrays, and one record is emitted per matching line. The
 * transaction is cleared and the admin session disconnected in finally, whatever the outcome.
 */
package com.talrarex.servlet.extension;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.talrarex.util.json.extjs.objects.JsonStore;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.timebase.UtcT;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;

public class P0031ProcFak_getTabFak extends HttpServlet
{

    private static final long serialVersionUID = 1L;
    public static Logger log = Logger.getLogger(P0031ProcFak_getTabFak.class);

    /**
     * Destruction of the servlet. <br>
     */
    @Override
    public void destroy()
    {
        super.destroy();
    }

    /**
     * The doGet method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to get.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET is handled exactly like POST.
        doPost(request, response);
    }

    /**
     * The doPost method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to post.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {

        String processId = request.getParameter("ProcessId");
        String nrZad = request.getParameter("nrZad");
        
        SharkTransaction st = null;
        ExecutionAdministration ea = null;

        // Stays null when the process is not found or no activity matches, in which case the store
        // is given null records.
        List<Map<String, String>> jsonRecords = null;
        PrintWriter printWriter = null;
        try
        {
            // processId is a precondition: concat on a null value throws, and the catch then
            // answers 500.
            log.debug("Pobranie procesu o processID: ".concat(processId));
            st = Shark.getInstance().createTransaction();
            String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(st, username, password, "KlientTestowy", null);
            WfProcess wfProcess = ea.getProcess(st, processId);

            if(wfProcess != null)
            {
                log.debug("Proces został znaleziony");
                
                // Only activities in state "closed.completed" are considered.
                WfActivityIterator activityIterator = wfProcess.get_activities_in_state(st, "closed.completed");
                int activityCount = activityIterator.how_many();
                // 0 means no matching activity has been accepted yet.
                long bufActivityTime = 0L;
                for(int i=0; i < activityCount; i++)
                {
                    WfActivity activity = activityIterator.get_next_object(st);
                    String activityName = activity.name(st);
                    
                    // nrZad "4" or "5" accepts either company verification activity (with or
                    // without ZZ); "6" accepts only the accounting verification. Any other nrZad
                    // matches nothing.
                    if( ( (nrZad.compareTo("4") == 0)|| (nrZad.compareTo("5") == 0)  )  &&    (  activityName.compareTo("5. Weryfikacja w spółce (bez ZZ)") == 0   || activityName.compareTo("4. Weryfikacja w spółce (z ZZ)") == 0    ) ) 
                    {
                        log.debug("Zadanie zostalo znalezione: ".concat(activityName));
                    }
                    else if( (nrZad.compareTo("6") == 0)  && activityName.compareTo("6. Weryfikacja księgowa") == 0 )
                    {
                        log.debug("Zadanie zostalo znalezione: ".concat(activityName));
                    }
                    else
                    {
                        continue; //nie to zadanie
                    }

                    UtcT activityTime = activity.last_state_time(st);
                    
                    log.debug("last_state_time"+activityTime.getTime());
                    
                    // Running maximum: with last_state_time values 100, 300, 200 in iteration
                    // order, 100 is taken, 300 replaces it, and 200 is skipped. On equal times the
                    // earlier one found is kept.
                    if( bufActivityTime != 0L ) 
                    {
                        //kopiujemy tylko z najnowszego zadania
                        if( activityTime.getTime() <= bufActivityTime )
                        {
                            log.debug("Zadanie jest STARSZYM zadaniem od poprzednio znalezionego. PRZERYWAMY kopiowanie.");
                            continue;
                        }
                        else
                        {
                            log.debug("Zadanie jest NOWSZYM zadaniem od poprzednio znalezionego. Kontynuujemy kopiowanie.");
                        }
                    }
                    
                    log.debug("Zbuforowanie activityTime");
                    
                    bufActivityTime = activityTime.getTime(); //bufor ostatniej petli, by wchodzic na nowsza.
                    
                    // A fresh list per accepted activity drops the rows of the older one, so only
                    // the newest activity's lines are returned.
                    jsonRecords = new ArrayList<Map<String, String>>();
                    Map activityCtx = SharkFunctions.GetActivityContext(st, activity);
                    Map<String, String[]> columns = new HashMap<String, String[]>();
                    // Each key names a context variable that holds one column as a ";"-joined
                    // list, with one entry per invoice line.
                    String keyTab[]={ "t3idliniivat", "t3jednomiary","t3ilosc","t3cenajednnetto","t3wartoscnetto","t3typlinii","t3pseudo","t3akonto","t3bmpk","t3ccode","t3dasort","t3eobiekt","t3fcode","t3gcode","t3hcode","t3iproj","t3jhandl","t3zlecrobocze","t3idklienta","t3uwagi"};
                    String value;


                    for(int j=0; j<keyTab.length; j++)
                    {                   
                        value =(String) activityCtx.get(keyTab[j]);

                        if(value!=null)
                        {
                            // A limit of -1 keeps trailing empty entries: "a;;" gives ["a","",""],
                            // so positions stay aligned across the columns.
                            columns.put(keyTab[j], value.split(";",-1));
                        }
                        else
                        {
                            // The key is kept with a null array so that every row still gets that
                            // column, filled with "" below.
                            columns.put(keyTab[j], null);
                        }
                    }

                    // t3typlinii decides the row count; every other non-null column is indexed by
                    // the same j and must be at least as long.
                    int iloscRec = columns.get("t3typlinii").length;
                    
                    for(int j=0;j<iloscRec;j++)
                    {
                        String typLinii = columns.get("t3typlinii")[j];
                        
                        Map<String, String> oneRow = new HashMap<String, String>();

                        // Only lines typed "NPZ" are copied. Example: t3typlinii "NPZ;X;NPZ" with
                        // t3ilosc "2;5;1" yields two rows, with t3ilosc "2" and "1".
                        if(typLinii.compareTo("NPZ") == 0)
                        {
                            log.debug("Linia "+j+". jest o typie NPZ. Kopiujemy");
                            // Holds all 20 keys, since every key was put above, so every row has
                            // the same columns.
                            Object keySet[] = columns.keySet().toArray();

                            for(int k=0; k<keySet.length; k++)
                            {
                               String values[] =  columns.get(keySet[k]);

                               if(values != null)
                               {
                                    oneRow.put( (String)keySet[k] , values[j] );
                               }
                               else
                               {
                                    oneRow.put( (String)keySet[k] , "" );
                               }

                            }

                            jsonRecords.add(oneRow);
                        }

                    }
                }
                
            }
            else
            {
                log.debug("Proces NIE został znaleziony");
            }
            
            JsonStore jsonStore = new JsonStore();
            jsonStore.setRecords(jsonRecords);

            GsonCustomUtils gsonCustomUtils = new GsonCustomUtils();
            // The store is serialized with the project's Gson helper into the JSON shape the grid
            // store reads.
            String sJsonData = gsonCustomUtils.getJsonForExtJsonStore(jsonStore);
            
            // The content type is set only on the success path; errors go through sendError
            // instead.
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            printWriter = response.getWriter();
            printWriter.print(sJsonData);
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
            // 500 is sent only if nothing has been written yet.
            if(!response.isCommitted()) response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        finally
        {
            // Cleanup runs for success and failure alike: the transaction is cleared first, then
            // the admin session is closed.
            if(st != null) SharkFunctions.ClearSharkTransaction(st);
            if(ea != null)
            {
                try
                {
                    // BaseException from disconnect is logged, while NotConnected is ignored.
                    ea.disconnect();
                }
                catch(BaseException ex)
                {
                    log.error(ex.getMessage(), ex);
                }
                catch(NotConnected notConnected)
                {
                }
            }
        }
    }
}
