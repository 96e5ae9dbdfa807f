/*
 * Starts a workflow process of definition proczap in package FarmFrites from XML posted in the
 * xmlData parameter. doPost turns the XML into a map of values and adds combined supplier, item
 * and quantity entries. It then replaces the approver and buyer logins with accounts that exist in
 * the workflow user store and hands the map to createProcess. createProcess opens a Shark
 * transaction and connection as admin, creates the process and copies map entries into same-named
 * process variables, converted to each variable's type. It then stores the values, starts the
 * process and commits, and the client gets an AjaxXmlBuilder XML reply reporting success or
 * failure.
 */
package com.valdador.pwfl.servlet.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.extension.P0013Xml.XmlFunctions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.NotEnabled;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class createProcessFromXml extends HttpServlet {

    private static final long serialVersionUID = 2623207993634905840L;
    public static Logger log = Logger.getLogger(createProcessFromXml.class);

    /**
     * Destruction of the servlet. <br>
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * The doGet method of the servlet. <br>
     * <p>
     * This method is called when a form has its tag value method equals to get.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException      if an error occurred
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // GET is not supported here: HttpServlet's default doGet answers with a method-not-allowed
        // or bad-request error.
        super.doGet(request, response);
    }

    /**
     * The doPost method of the servlet. <br>
     * <p>
     * This method is called when a form has its tag value method equals to post.
     *
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException      if an error occurred
     */
    public void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        HashMap<String, String> hmIndecies = null;
        String xmlData = request.getParameter("xmlData");
        java.io.PrintWriter out = null;
        AjaxXmlBuilder ajaxXmlBuilder = null;
        String sAjaxResponse = "";
        UserGroupAdministration uga = null;
        try {
            ajaxXmlBuilder = new AjaxXmlBuilder();

            // Content type and charset are set before getWriter so that the writer encodes the XML
            // reply as UTF-8.
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            out = response.getWriter();
            // The keys read below come from this map; a missing buyer_index, item_name, qty or um
            // makes split throw, and the request ends in the error reply.
            hmIndecies = XmlFunctions.parseXmlResponse(xmlData);
            uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
            // Missing supplier parts appear as the text null, so supplier_id 12 with no
            // supplier_name gives 12/null.
            String dostawca = hmIndecies.get("supplier_id") + "/" + hmIndecies.get("supplier_name");
            hmIndecies.put("dostawca", dostawca);

            // The buyer_index list drives the pairing. Each entry is joined with the item name at
            // the same position, missing names become empty, and extra names are dropped. For
            // example, buyer_index A;B with item_name x gives A/x;B/. split drops trailing empty
            // entries, so A;B; counts as two.
            String[] zamawiajacyIdTab = hmIndecies.get("buyer_index").split(";");
            String[] nazwapozTab = hmIndecies.get("item_name").split(";");
            StringBuilder towar = new StringBuilder();
            for (int i = 0; i < zamawiajacyIdTab.length; i++) {
                String nazwapoz = null;
                try {
                    nazwapoz = nazwapozTab[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    nazwapoz = "";
                }
                // The separator goes before every entry except the first, since the builder is
                // blank only before the first append.
                if (!StringUtils.isBlank(towar.toString())) {
                    towar.append(";");
                }
                towar.append(zamawiajacyIdTab[i]);
                towar.append("/");
                towar.append(nazwapoz);
            }

            // Quantities pair with units the same way but are joined by a space: qty 5;3 with um
            // kg gives "5 kg;3 " with a trailing space.
            String[] iloscTab = hmIndecies.get("qty").split(";");
            String[] jednTab = hmIndecies.get("um").split(";");
            StringBuilder ilosc = new StringBuilder();
            for (int i = 0; i < iloscTab.length; i++) {
                String jedn = null;
                try {
                    jedn = jednTab[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    jedn = "";
                }
                if (!StringUtils.isBlank(ilosc.toString())) {
                    ilosc.append(";");
                }
                ilosc.append(iloscTab[i]);
                ilosc.append(" ");
                ilosc.append(jedn);
            }

            hmIndecies.put("towar", towar.toString());
            hmIndecies.put("ilosc", ilosc.toString());
            String akceptujacy = hmIndecies.get("req_appr_code1");
            String zamawiajacy = hmIndecies.get("buyer_login");
            log.debug("Sprawdzenie osob akceptujacych i zamawijacych.");
            try {

                // Each login is kept if it exists. Otherwise the login prefixed with plant.ffp.pl/
                // is used if that exists, and failing both it falls back to admin.
                if (!uga.doesUserExist(akceptujacy)) {
                    if (uga.doesUserExist("plant.ffp.pl/" + akceptujacy)) {
                        akceptujacy = "plant.ffp.pl/" + akceptujacy;
                    } else {
                        akceptujacy = "admin";
                    }
                }
                if (!uga.doesUserExist(zamawiajacy)) {
                    if (uga.doesUserExist("plant.ffp.pl/" + zamawiajacy)) {
                        zamawiajacy = "plant.ffp.pl/" + zamawiajacy;
                    } else {
                        zamawiajacy = "admin";
                    }
                }

            } catch (Exception e) {
                // A lookup failure is only logged; the logins keep whatever values they had
                // reached, and process creation still goes ahead.
                log.error(e.getMessage(), e);
            }

            hmIndecies.put("req_appr_code1", akceptujacy);
            hmIndecies.put("buyer_login", zamawiajacy);

            // The process is always created as user admin with package FarmFrites and definition
            // proczap; the map supplies its variable values.
            createProcess("admin", "FarmFrites", "proczap", hmIndecies);
            ajaxXmlBuilder.addItem("Utworzono proces", "Utworzono proces");
            sAjaxResponse = ajaxXmlBuilder.toString();
            out.print(sAjaxResponse);
        } catch (Exception e) {
            // Any failure, including one rethrown by createProcess, is reported to the client as
            // an XML item rather than as an HTTP error status.
            log.error(e.getMessage(), e);
            ajaxXmlBuilder.addItem("Błąd przy towrzeniu procesu", "Błąd przy tworzeniu procesu");
            sAjaxResponse = ajaxXmlBuilder.toString();
            out.print(sAjaxResponse);
        }
    }

    /**
     * Creates, fills and starts one process inside a single Shark transaction. It logs and
     * rethrows on failure, and always disconnects and clears the transaction.
     */
    public static void createProcess(String sUserName, String sPackageId,
            String sProcessDefId, HashMap<String, String> hmIndecies) throws Exception {
        WfProcess shProcess = null;
        SharkTransaction sharkTransaction = null;
        // The XPDL package definition is always fetched for FarmFrites. It is used both to find
        // the process definition and to save variable values.
        org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage("FarmFrites");
        SharkConnection shConn = Shark.getInstance().getSharkConnection();
        String sProcName = "";
        log.debug("Creating process......" + sPackageId + " " + sProcessDefId);
        try {
            sharkTransaction = Shark.getInstance().createTransaction();
            // The connection is opened as admin with the password from Shark's
            // DEFAULT_ADMINISTRATOR_PASSWORD property, whatever sUserName is; sUserName is only
            // passed to the default-variable setup.
            shConn.connect(sharkTransaction, "admin", Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD"), "KlientTestowy", "");
            shProcess = shConn.createProcess(sharkTransaction, sPackageId, sProcessDefId);
            log.debug("Creating process  ... " + sPackageId + " " + sProcessDefId);

            WorkflowProcess wp = pack.getWorkflowProcess(sProcessDefId);
            // Variables are set, the process started and the transaction committed only when the
            // package defines sProcessDefId. Otherwise the method returns with the created process
            // uncommitted, and the transaction is cleared in finally.
            if (wp != null) {
                Tools.SetDefaultVariablesForCreateProcess(sharkTransaction, sUserName, shProcess, sProcessDefId, pack);
                // The context map holds the variables with their current values after the defaults
                // were set; each value's Java type decides how the posted text is converted.
                Map processContextMap = shProcess.process_context(sharkTransaction);
                Iterator iterProcessVariable = processContextMap.keySet().iterator();
                log.debug("Uzupełnienie danych dla procesu :" + sProcName + " ......");

                while (iterProcessVariable.hasNext()) {
                    String sVariableValue = "";
                    String sVariableName = (String) iterProcessVariable.next();
                    String sIndexId = hmIndecies.get(sVariableName);

                    // Variables with no matching key, or with an empty posted value, keep their
                    // current value.
                    if (sIndexId != null && sIndexId.compareTo("") != 0) {
                        sVariableValue = sIndexId;
                        log.debug("Odczyt zmiennej dla procesu :" + sProcName + "| sVariableName:" + sVariableName + " sVariableValue:" + sVariableValue);

                        Object c = processContextMap.get(sVariableName);

                        // Doubles accept Polish-style input: backslashes and spaces are removed
                        // and commas become dots, so "1 234,5" becomes 1234.5. Text that still
                        // cannot be parsed becomes 0.0.
                        if (c instanceof java.lang.Double) {
                            try {
                                System.out.println("double1:" + sVariableValue);
                                sVariableValue = sVariableValue.replaceAll("[\\\\]", "");
                                sVariableValue = sVariableValue.replaceAll("[,]", ".");
                                sVariableValue = sVariableValue.replaceAll("[ ]", "");

                                System.out.println("double2:" + sVariableValue);
                                c = new Double(sVariableValue);
                                System.out.println("double:" + c);
                                if (c == null) {
                                    c = Double.valueOf("0");
                                }
                            } catch (Exception e) {
                                System.out.println("catch");
                                c = new Double("0");
                                c = Double.valueOf("0");
                                log.error(e.getMessage(), e);
                            }
                        } else if (c instanceof java.lang.Float) {
                            System.out.println("float");
                            c = Float.valueOf(sVariableValue);
                        } else if (c instanceof java.lang.Long) {
                            System.out.println("Long");
                            c = new Long(sVariableValue);
                        } else if (c instanceof java.lang.Boolean) {
                            System.out.println("bool");
                            if (sVariableValue == null) {
                                sVariableValue = "NIE";
                            }
                            if (sVariableValue.compareToIgnoreCase("TAK") == 0
                                    || sVariableValue.compareToIgnoreCase("on") == 0) {
                                c = Boolean.valueOf("true");
                            } else {
                                c = Boolean.valueOf("false");
                            }
                        } else if (c instanceof java.util.Date) {
                            System.out.println("Date");
                            try {
                                if (sVariableValue != null && sVariableValue.compareToIgnoreCase("") != 0) {
                                    c = new java.util.Date(java.util.Date.parse(sVariableValue));
                                } else {
                                    c = new java.util.Date(0);
                                }
                            } catch (Exception e) {
                                c = new java.util.Date(0);
                                log.debug("ERROR:" + e.getMessage());
                            }
                        } else {
                            System.out.println("string");
                             c = sVariableValue;
                        }
                        log.debug("Ustawienie contextu dla procesu :" + sProcName);
                        try {
                            // A failing put is only logged, and the loop goes on with the next
                            // variable.
                            processContextMap.put(sVariableName, c);
                        } catch (Exception e) {
                            log.debug("ERROR:" + e.getMessage());
                        }
                        log.debug("Ustawienie contextu dla procesu :" + sProcName + "  OK");
                    }
                    System.out.println("sVariableName: " + sVariableName + " sVariableValue:" + sVariableValue);
                 
                }

                // The updated context is written back to the process before the values are saved
                // to the database and before start, so the process begins with the posted values.
                shProcess.set_process_context(sharkTransaction, processContextMap);
                log.debug("Ustawienie contextu zmiennej DocIds dla procesu :" + sProcName + "    OK");
                DBManagement dbm = new DBManagement();
                dbm.SaveVariableValuesToDB(sharkTransaction, pack, shProcess, processContextMap);
                log.debug("Starting process:" + sProcName);
                // Start and commit happen in the same transaction; if either throws, nothing is
                // committed and the exception is rethrown below.
                shProcess.start(sharkTransaction);
                sharkTransaction.commit();
                log.debug("Starting process:" + sProcName + " successful");

            }

        } catch (BaseException e) {
            // Each catch logs and rethrows the same exception, so doPost sees the original failure
            // type.
            log.debug("Error in Creating process" + e.getMessage());
            log.error(e.getMessage(), e);
            throw e;
        } catch (NotConnected e) {
            log.debug("Error in Creating process" + e.getMessage());
            log.error(e.getMessage(), e);
            throw e;
        } catch (NotEnabled e) {
            log.debug("Error in Creating process" + e.getMessage());
            log.error(e.getMessage(), e);
            throw e;
        } catch (InvalidData e) {
            log.debug("Error in Creating process" + e.getMessage());
            log.error(e.getMessage(), e);
            throw e;
        } catch (UpdateNotAllowed e) {
            log.debug("Error in Creating process" + e.getMessage());
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.debug("Error in Creating process:" + e.getMessage() + " :" + sProcName);
            log.error(e.getMessage(), e);
            throw e;
        } finally {
            // The finally block runs on success and failure alike: the connection is disconnected
            // using the same transaction, and the transaction is then cleared.
            log.debug("Rozlaczenie..");
            if (shConn != null) {
                shConn.disconnect(sharkTransaction);
            }
            log.debug("Czyszczenie tranzakcji...");
            SharkFunctions.ClearSharkTransaction(sharkTransaction);
        }

    }
}
