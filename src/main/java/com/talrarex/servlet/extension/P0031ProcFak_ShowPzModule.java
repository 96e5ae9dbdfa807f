/*
 * Builds the page that shows a delivery-note module for an invoice process, then forwards to
 * /gwt/PzModule/PzModule.jsp. doPost reads request parameters and pulls the comma-separated
 * "DocIds" variable from the workflow process through getVarFromProcesses. CheckDocumentsInClass
 * then sorts those ids by whether they belong to the "Faktury zakupu" document class. The first id
 * in that class becomes a ShowFile.do link. Tolerance settings are read from the procFakConfig
 * virtual table, and everything is handed to the JSP as request attributes. Any failure is logged
 * and, if nothing was sent yet, answered with HTTP 500.
 */
package com.talrarex.servlet.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.util.DocumentData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.virtualtables.Record;
import com.talrarex.util.virtualtables.VRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class P0031ProcFak_ShowPzModule extends HttpServlet
{

    private static final long serialVersionUID = 1L;
    /**
     * Shared by the servlet and both static helpers, so helper failures are logged under this
     * class.
     */
    public static Logger log = Logger.getLogger(P0031ProcFak_ShowPzModule.class);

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
        try
        {
            log.debug("Wywoluje metode doPost z servletu P0031ProcFak_ShowPzModule");
            // Base URL taken from the Shark engine properties; the invoice link below is built on
            // top of it.
            String contextPath = Shark.getInstance().getProperties().getProperty("HTTPLink");
            // Stays empty unless a DocIds entry is found in the document class, so the JSP
            // receives "" when there is no main invoice.
            String fakContextPath = ""; //docelowa sciezka do faktury głównej
            

            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");

            String activityId = request.getParameter("ActivityId");
            log.debug("Z requesta pobralem nastepujace ActivityId : " + activityId);
            String proccessId = request.getParameter("ProccessId");
            log.debug("Z requesta pobralem nastepujace ProcessId : " + proccessId);
            String wartoscZFaktury = request.getParameter("wartoscZFaktury");
            log.debug("Z requesta pobralem nastepujaca wartoscZFaktury :" + wartoscZFaktury);
            String sumarycznaWartoscNetto = request.getParameter("sumarycznaWartoscNetto");
            log.debug("Z requesta pobralem nastepujaca sumarycznaWartoscNetto :" + sumarycznaWartoscNetto);
            // Only the part before the first comma is kept: "A,B" gives "A", and a value without
            // commas passes whole.
            String spolka = request.getParameter("spolka").split(",")[0]; //tylko pierwszy z usera
            log.debug("Z requesta pobralem nastepujaca spolka :" + spolka);
            // The process variable is turned into text and later split on commas, so DocIds is
            // expected as a comma-separated id list.
            String docIds = getVarFromProcesses(proccessId, "DocIds").toString();
            log.debug("Z requesta pobralem nastepujace docIds :" + docIds);
            
            //Pierwszy niepusty dokument z klasy "Faktury zakupu" staje sie faktura glowna.
            if( docIds.compareTo("") != 0 )
            {
                try
                {
                    String tab[] = docIds.split(",");
                    // Each id is looked up against the class; the result keeps the input order, so
                    // the earliest listed matching id wins below.
                    HashMap<String, ArrayList<String>> allDocuments = CheckDocumentsInClass("Faktury zakupu", tab);
                    ArrayList<String> docInClass = allDocuments.get("DocInClass");
                    // Example: DocIds "7,9" with only 9 in the class yields contextPath +
                    // "/ShowFile.do?fileName=9&applet=true".
                    for( String docId : docInClass )
                    {
                        if(Tools.isNullOrEmpty(docId) == false)
                        {
                            fakContextPath = contextPath + "/ShowFile.do" + "?fileName=" + docId + "&applet=true";
                            break;
                        }
                    }

                }
                catch(Exception e)
                {
                    // A lookup failure is only logged, so the page is still rendered with an empty
                    // contextPath.
                    log.error(e.getMessage(), e);
                } 
            }      
            // Same first-element rule as for spolka.
            String nr_dostawcy = request.getParameter("dostawca").split(",")[0]; //tylko pierwszy z usera
            
            // Attribute names differ from the parameter names (ActivityId becomes ActivityID,
            // ProccessId becomes ProcessID).
            request.setAttribute("ActivityID", activityId);
            request.setAttribute("ProcessID", proccessId);
            request.setAttribute("DocIds", docIds);   
            request.setAttribute("NumerDostawcy", nr_dostawcy);   
            request.setAttribute("contextPath", fakContextPath);
            request.setAttribute("Spolka", spolka);
            request.setAttribute("wartoscZFaktury", wartoscZFaktury);
            request.setAttribute("sumarycznaWartoscNetto", sumarycznaWartoscNetto);

            log.debug("Pobranie danych dot tolerancji z tabeli wirtualnej");
            //pobieram dane z tabel wirtualnych, dotyczace tolerancji
            String tolerancja = "0";
            String limitDlaTolerancji = "0";
        
            //pobieram tolerancje
            ArrayList<Record> records1 = VRecord.getRecordsWhere("procFakConfig", "configId", "2");

            if(records1.size()>0)
            {
                tolerancja = records1.get(0).getValue("configVal").toString();
            }

            //pobieram limit dla tolerancji
            ArrayList<Record> records2 = VRecord.getRecordsWhere("procFakConfig", "configId", "3");

            if(records2.size()>0)
            {
                limitDlaTolerancji = records2.get(0).getValue("configVal").toString();
            }

            request.setAttribute("tolerancja", tolerancja);
            request.setAttribute("limitDlaTolerancji", limitDlaTolerancji);
            
            String nextJSP = "/gwt/PzModule/PzModule.jsp";
            ServletContext context = request.getServletContext();
            RequestDispatcher dispatcher = context.getRequestDispatcher(nextJSP);
            // After the forward the response is usually committed, which is why the error path
            // checks isCommitted before sending 500.
            dispatcher.forward(request, response); 

            log.debug("Zakonczylem wywolanie servletu P0031ProcFak_ShowPzModule");
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
            if(!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

        
    }

    /**
     * Resolves the class by name and checks each id with GetDocumentByFileId under that class id.
     * Found ids go to "DocInClass" and missing ones to "DocNotInClass", in input order, with
     * duplicates kept. If any step throws, the error is logged and the map is returned without
     * either key, because both puts come after the loop.
     */
    public static HashMap<String, ArrayList<String>> CheckDocumentsInClass(String className, String[] docIds)
    {
        DBManagement dbm = new DBManagement();
        HashMap<String, ArrayList<String>> allDocuments = new HashMap<String, ArrayList<String>>();
        ArrayList<String> docInClass = new ArrayList<String>();
        ArrayList<String> docNotInClass = new ArrayList<String>();
        
        try
        {
            DocClassTable docClass = dbm.getDocClassByName(className);

            // A missing class is turned into an exception so the single catch handles it.
            if(docClass == null) throw new NullPointerException();

            String docClassId = docClass.getId().toString();

            if(docIds == null) throw new NullPointerException();            

            for(String docId : docIds)
            {
                DocumentData attachmentDoc = DBManagement.GetDocumentByFileId(docClassId, docId);
                
                if(attachmentDoc == null)
                {
                    docNotInClass.add(docId);
                }
                else
                {
                    docInClass.add(docId);
                }
            }

            allDocuments.put("DocInClass", docInClass);
            allDocuments.put("DocNotInClass", docNotInClass);    
        }
        catch(Exception e)
        {
            log.error(e.getMessage(), e);
        }
        return allDocuments;
    }
    
    /**
     * Opens a Shark transaction and connects as the default administrator. It loads the process,
     * reads its context map and returns the value stored under varId, or null if there is no such
     * key. On any Throwable it returns "" after clearing caches and rolling back. On every path it
     * then unlocks processes and releases the transaction.
     */
    public static Object getVarFromProcesses(String ProcessID, String varId)
    {
        // Returned unchanged when the lookup fails.
        Object docIds = "";

        SharkTransaction st = null;
        try
        {
            st = Shark.getInstance().createTransaction();
            // replaceAll strips double quotes from the configured values, so a property written as
            // "x" with quotes becomes x.
            String username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            String password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            ExecutionAdministration ea = null;
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();

            ea.connect(st, username, password, "KlientTestowy", null);
            
            WfProcess wfProcess = ea.getProcess(st, ProcessID);
            
            Map mapa = SharkFunctions.GetProcessContext(st, wfProcess);

            docIds = mapa.get(varId);    
        }
        catch(Throwable e)
        {
            log.error(e.getMessage(), e);

            try
            {
                // Caches are emptied before the rollback; each step has its own try so one failure
                // does not skip the next.
                Shark.getInstance().emptyCaches(st);
            }
            catch(Exception e1)
            {
                log.error(e1.getMessage(), e1);
            }

            try
            {
                st.rollback();
            }
            catch(Exception e2)
            {
                log.error(e2.getMessage(), e2);
            }
        }
        finally
        {
            // The finally block runs after both success and failure: processes are unlocked first,
            // then the transaction is released, each guarded separately.
            try
            {
                Shark.getInstance().unlockProcesses(st);
            }
            catch(Exception e1)
            {
                log.error(e1.getMessage(), e1);
            }

            try
            {
                st.release();
            }
            catch(Exception e2)
            {
                log.error(e2.getMessage(), e2);
            }
        }
        return docIds;
    }
    
}
