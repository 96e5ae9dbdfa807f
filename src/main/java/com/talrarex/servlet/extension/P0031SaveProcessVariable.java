/*
 * Takes a form submitted over AJAX, saves it as process variables of a Shark workflow activity,
 * and answers with a small XML document holding a status item. doPost, which doGet also calls,
 * runs saveVariable. saveVariable first builds a name/value list by looking up each request
 * parameter name in the variable set store for the given activity and process. Then, for a
 * logged-in session user who holds an assignment on that activity, it opens one Shark transaction
 * as the default administrator. Each listed variable already in the activity context is converted
 * to the type of its current value and written to both the process and activity contexts before a
 * single commit. Any failure rolls the transaction back and surfaces to doPost as the "error"
 * status.
 */
package com.talrarex.servlet.extension;

import com.talrarex.database.variableSet.VariableSetManager;
import com.talrarex.database.variableSet.VariableSetPrimaryKey;
import com.talrarex.database.variableSet.VariableSetTable;
import com.talrarex.struts.action.ShowWorkListAction;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.SharkFunctions;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * Serwlet zapisujący zmienne formularza do kontekstu procesu i aktywności.
 */
public class P0031SaveProcessVariable extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static Logger log = Logger.getLogger(P0031SaveProcessVariable.class);

    /**
     * Destruction of the servlet. <br>
     */
    public void destroy() {
        super.destroy();
    }

    /**
     * The doGet method of the servlet.
     *
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

    	// GET and POST are handled the same way; doPost does all the work.
    	doPost(request, response);

    }

    /**
     * The doPost method of the servlet. <br>
     *
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // saveVariable rethrows engine failures after its rollback, so they give "error". It
        // returns null without a session or assignment, and "ok" is then sent though nothing was saved.
        String status = "ok";
        AjaxXmlBuilder ajaxXmlBuilder = null;
		PrintWriter out =null;
        try {
        	ajaxXmlBuilder = new AjaxXmlBuilder();
	    	out = response.getWriter();
        	// The list returned by saveVariable is ignored; only whether it throws decides the
        	// status.
        	saveVariable(request);
        } catch(Exception e) {
        	status = "error";
        	log.error(e.getMessage(),e);
        } finally {
	    	//wyslanie stringu xml
			try{
				// The response always carries exactly one "status" item, "ok" or "error".
				ajaxXmlBuilder.addItem("status",status);
	        	String sAjaxResponse  = ajaxXmlBuilder.toString();

				out.print(sAjaxResponse);
			}catch(Exception e){
				log.error(e.getMessage(),e);
			}
			finally{
				// The writer is closed here even when building or printing the XML failed.
				if(out!=null)
					out.close();
			}
        }
    }

   /* wywolywana przy zapisie zmiennych
    * @param request req
    * @return lista zapisanych zmiennych albo null, gdy nic nie zapisano
    */

    private List<VariableListForm> saveVariable(HttpServletRequest request) {
        // Every request parameter becomes a candidate variable, including ActivityId and
        // ProccessId themselves; names that are not in the activity context are dropped later.
        Map<String, String[]> variables = request.getParameterMap();
        Set<String> keys = variables.keySet();
        List<VariableListForm> variableListForms = null;

        SharkTransaction sharkTransaction = null;
    	ExecutionAdministration ea = null;
        WfAssignment currentAssignment = null;
        ShowWorkListAction swfa = null;
        String activityId = null;
    	String processKey = null;

        try {
            // The list exists before the loop, so a request without parameters leaves it empty,
            // skips the save block and ends at the final return null.
            variableListForms = new ArrayList<VariableListForm>();
            activityId = request.getParameter("ActivityId");
            processKey = request.getParameter("ProccessId");

            for (String key : keys) {
                String sKey = key.toString();
                // Only the first value of a repeated parameter is read, and the text before any
                // "=" is just a starting value that the lookup below always replaces.
                String[] parts = variables.get(key)[0].split("=");
                String variableName = sKey;
                String variableValue = parts[0];

                //W tym miejscu mech wyszukuje czy zmienna już istnieje.
                VariableSetPrimaryKey variableSetPrimaryKey = new VariableSetPrimaryKey();
                variableSetPrimaryKey.setSActivityId(activityId);
                variableSetPrimaryKey.setSProcessId(processKey);
                variableSetPrimaryKey.setSVariableId(variableName);
                // The value saved is the one stored for this activity, process and variable name,
                // not the submitted text.
                VariableSetTable setTable = VariableSetManager.getVariableSetValue(variableSetPrimaryKey);
                if (setTable != null) {
                    variableValue = setTable.getSVariableValue();
                } else {
                    // A name with no stored row gets the empty string. Later that gives 0.0 for
                    // Double, the current value for Float and Long, false for Boolean, the epoch
                    // for Date, and "" for anything else.
                    variableValue = "";
                }

                VariableListForm variableListForm = new VariableListForm();
                variableListForm.setVarName(variableName);
                variableListForm.setVarValue(variableValue);
                variableListForms.add(variableListForm);
            }

            //*********************** Rozpoczynam zapis zmiennych do zleceniazlecanego do Sharka
            if (variableListForms != null && !variableListForms.isEmpty()) {

                /*sprawdzenie czy w sesji jest zalogowany użytkownik*/
                HttpSession session = request.getSession(false);
                // getSession(false) does not create a session; without an existing session
                // carrying "username", nothing is written and null is returned.
                if ( session != null && (String)session.getAttribute("username")!=null) {
                    log.debug("activityId: " + activityId + " processKey: " + processKey);
                    log.debug("username: " + (String)session.getAttribute("username") + "\n");

    		        final String domain = (String) session.getAttribute("domain");

    		    	// The administrator credentials come from Shark's properties with any double
    		    	// quotes stripped.
    		    	String username = Shark.getInstance().
    		    	getProperties().
    		    	getProperty(
    		    			"DEFAULT_ADMINISTRATOR_USERNAME").
					replaceAll("[\"]","");

    		    	String password = Shark.getInstance().
    		    	getProperties().
    		    	getProperty(
    		    			"DEFAULT_ADMINISTRATOR_PASSWORD").
					replaceAll("[\"]","");

    		    	// One transaction covers the state change and both context writes, so they
    		    	// commit or roll back together.
    		    	sharkTransaction = Shark.getInstance().createTransaction();

    		    	// Connect to Shark AdminInterface as the default administrator
    		    	ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
    		    	ea.connect(sharkTransaction, username, password,"KlientTestowy",null);

    		    	// The assignment is looked up for the session user, not for the administrator,
    		    	// so nothing is saved unless that user holds this activity.
    		    	currentAssignment = ea.getAssignment(sharkTransaction, processKey, activityId, (String)session.getAttribute("username"));
    		    	if(null == currentAssignment) {
    		    		swfa = new ShowWorkListAction();
    		    	    return null;
    		    	}

    		    	WfProcess curentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processKey);
    		    	WfActivity currentActivity =  SharkFunctions.GetWfActivity(sharkTransaction, ea, processKey,activityId);

    		    	//sprawdzenie czy zlecenie jest juz przyjete, jesli nie to aktywnosc jest uruchamiana
    		    	if(!currentAssignment.get_accepted_status()) {
    		    		// An activity whose assignment is not yet accepted is moved to
    		    		// open.running before its variables are written.
    		    		log.debug("zmieniam stan na OPEN");
    		    		currentActivity.change_state(sharkTransaction, "open.running");
    		    	}

    		    	log.debug("Ustawiamy zmienne z formularza");

                    // Both maps are read once, changed in the loop and written back only after
                    // every variable is handled.
                    Map processContextMap = curentProcess.process_context(sharkTransaction);

                    Map activityContextMap = currentActivity.process_context(sharkTransaction);


                    for (VariableListForm variableListForm : variableListForms) {
                        String name = variableListForm.getVarName();
                        String value = variableListForm.getVarValue();

                        log.debug("Name: " + name + " Value: " + value);

                        if (name == null) {
                            log.debug("B\u0142\u0105d w trakcie zapisu prze zmiennej :" + name);
                            continue;
                        }

                        // zapisywane sa tylko zmienne dostepne w kontekscie aktywnosci
                        if (!activityContextMap.containsKey(name)) {
                            log.debug("Pomijam zmienna spoza kontekstu aktywnosci: " + name);
                            continue;
                        }

                        //Dodamy interpretację i ewentualnie konwersję danych.
                        Object obj = activityContextMap.get(name);
                        // The target type comes from the variable's current value in the activity
                        // context; a null current value fails every instanceof test and takes the
                        // string branch.
                        if( obj instanceof java.lang.Double ){
                        	try{
                        		log.debug("double");
                        		// usunięcie ukośników wstecznych
                        		String sTmp  = value.replaceAll("[\\\\]","");

                        		// przecinek dziesiętny zamieniany na kropkę
                        		sTmp  = sTmp.replaceAll("[,]",".");

                        		// usunięcie spacji
                        		sTmp = sTmp.replaceAll("[ ]","");

                        		log.debug("float:"+sTmp);
	                        	// Example: "1 234,5" becomes "1 234.5", then "1234.5", which
	                        	// parses to 1234.5. "1.234,5" becomes "1.234.5", which fails to
	                        	// parse and falls to the catch.
	                        	Double Tmp  = new Double(sTmp);
	                        	log.debug("float:"+Tmp);
	                        	if( Tmp == null )
	                        		Tmp = Double.valueOf("0");
	                        	obj = Tmp;
                        	}
                        	catch(Exception e){
                        		// Any parse failure, including an empty or null value, stores 0.0
                        		// instead of failing the request.
                        		Double Tmp  = new Double("0");
                        		log.debug("float exception:"+Tmp);
                            	if( Tmp == null )
	                        		Tmp = Double.valueOf("0");
                            	obj = Tmp;
                        	}
                        }
                        else if( obj instanceof java.lang.Float ){
                        	log.debug("float");
                        	// Float and Long values are not cleaned up. An empty value keeps the
                        	// current context value; any other parse failure here propagates to
                        	// the outer catch, which rolls back every variable of this request.
                        	if( value != null && value.length() > 0 )
                        		obj = Float.valueOf(value);
                        }
                        else if( obj instanceof java.lang.Long ){
                        	log.debug("Long");
                        	// An empty value keeps the current context value.
                        	if( value != null && value.length() > 0 )
                        		obj = new Long(value);
                        }
                        else if( obj instanceof java.lang.Boolean ){
                        	log.debug("bool");
                        	// A missing value counts as "NIE".
                        	if( value == null )
                        		value = "NIE";
                        	// Only "TAK" or "on", in any letter case, give true; every other
                        	// string, including the empty one, gives false.
                        	if( value.compareToIgnoreCase("TAK")== 0 ||
                        		value.compareToIgnoreCase("on") == 0 )
                        		obj = Boolean.valueOf("true");
                        	else
                        		obj = Boolean.valueOf("false");

                        }
                        else if (obj instanceof java.util.Date) {
                           try{
                        		log.debug("Date");
                        		// Backslash, dash and dot separators are all turned into slashes
                        		// before the legacy Date.parse reads the text.
                        		value  = value.replaceAll("[\\\\]","/");
                        		value  = value.replaceAll("[-]","/");
                        		value  = value.replaceAll("[.]","/");
                           		java.util.Date Tmp  = new java.util.Date(java.util.Date.parse(value));
                           		obj = Tmp;
                           }
                           catch(Exception e){
                           		// Text that cannot be parsed, including the empty string, becomes
                           		// the epoch instead of failing the request.
                           		java.util.Date Tmp  = new java.util.Date(0);
                           		obj = Tmp;
                           }
                        }
                        else {
                        	//String
                        	log.debug("string");
                        	// String and every type not tested above receive the raw text
                        	// unchanged.
                        	obj = value;
                        }

                        log.debug("Set result: " + name + ": " + value);
                        // The same converted object goes into both maps, so the process and the
                        // activity hold the same value.
                        processContextMap.put(name, obj);
                        activityContextMap.put(name, obj);
                    }
                    //Zapisuje zestaw zmiennych.
                    log.debug("Set context");
                    // Both contexts are written in the one transaction, so the commit below makes
                    // them visible together.
                    curentProcess.set_process_context(sharkTransaction, processContextMap);
                    currentActivity.set_process_context(sharkTransaction, activityContextMap);
          	    	// This is the only path that returns the list; every other normal exit returns
          	    	// null.
          	    	sharkTransaction.commit();

                    return variableListForms;
                }
            }
        } catch (Throwable throwable) {
        	// Any Throwable, Errors included, is caught here.
        	log.error(throwable.getMessage(), throwable);
        	try {
        		// The engine caches are emptied before the rollback.
        		Shark.getInstance().emptyCaches(sharkTransaction);
        	} catch(Exception e) {
        		log.error(e.getMessage(), e);
        	}
        	try {
	        	// The rollback undoes the state change and any context already written in this
	        	// request.
	        	sharkTransaction.rollback();
        	} catch(Exception e) {
        		log.error(e.getMessage(), e);
        	}
        	// Wrapping and rethrowing makes doPost answer "error".
        	throw new RuntimeException(throwable);
        } finally {
        	try {
        		// Unlocking and releasing are attempted on every exit, the early null returns and
        		// the commit path included; their failures are only logged.
        		Shark.getInstance().unlockProcesses(sharkTransaction);
        	} catch(Exception e) {
        		log.error(e.getMessage(), e);
        	}
        	try {
	        	sharkTransaction.release();
        	} catch(Exception e) {
        		log.error(e.getMessage(), e);
        	}
        }

        // Reached when the variable list is empty or no user is logged in.
        return null;
    }
}
