/*
 * Drives the Shark workflow engine as its default administrator. Each engine method reads the
 * administrator name and password from the engine properties, connects an ExecutionAdministration
 * under a transaction, resolves the process, activity or assignment through SharkFunctions, and
 * reads or rewrites their context maps. Overloads that create their own transaction commit it and
 * then clear it in finally; overloads that receive a transaction leave the commit to the caller.
 * Context writes follow one pattern: read the current map, merge new values into it, then write
 * the whole map back. One method instead queries the engine tables directly through
 * InternalDataBase, joined to a per-definition index table.
 */
package com.talrarex.Integrations;

import com.talrarex.util.SharkFunctions;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

/**
 * Wszystkie transakcje wyjsciowe tworzone przez ten interfejs sa komitowane i czyszczone w przypadku calkowitego powrotu z metody
 */
public class SharkClientFunctions {
    
    public static Logger log = Logger.getLogger(SharkClientFunctions.class);
    
    /**
     * Wykonuje akceptacje aktywnosci o nadanych parametrach, przypisuje do niej i do procesu podane kontekti nastepnie komiuje i czysci transakcje
     *
     * @param processId
     * @param activityId
     * @param userId
     * @param contextMap
     * @return true jesli sie uda
     */
    static public Boolean acceptTaskAndSetVariable(String processId, String activityId, String userId, Map<String, String> contextMap) throws Exception {
        // Stays null until the transaction is created below, so the finally block can tell whether
        // there is anything to clear.
        SharkTransaction sharkTransaction = null;
        String username = null;
        String password = null;
        ExecutionAdministration ea = null;
        WfProcess curentProcess = null;
        WfActivity currentActivity = null;
        WfAssignment currentAssignment = null;
        
        Boolean result = false;
        
        try {
            
            //logowanie do silnika
            username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            // Both credentials come from engine properties with every double quote removed, so a
            // value stored as "admin" becomes admin. A missing property gives null, and replaceAll
            // then throws NullPointerException before any transaction exists.
            password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            sharkTransaction = Shark.getInstance().createTransaction();
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            // Connecting binds the administration interface to this transaction. Every lookup
            // below uses the same transaction, and the finally block disconnects only when ea was
            // obtained.
            ea.connect(sharkTransaction,
                    username,
                    password,
                    "KlientTestowy", null);
            
            //pobranie procesu i kontekstu
            curentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
            Map<String, String> processContextMap = curentProcess.process_context(sharkTransaction);
            
            //pobranie aktywnosci i kontekstu
            if (activityId == null) {
                // Without an explicit activity id, the ActivityId variable of the process context
                // is used; if that is absent too, null goes on to the lookups.
                activityId = processContextMap.get("ActivityId");
            }
            currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
            // The assignment is the one userId holds on this activity; its accepted status decides
            // below whether the activity still has to be started.
            currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userId);
            Map<String, String> activityContextMap = currentActivity.process_context(sharkTransaction);
            
            //akceptacja i przypisanie parametrow
            if (!currentAssignment.get_accepted_status(sharkTransaction)) {
                // An assignment that is not yet accepted moves the activity to open.running first;
                // complete is then called in both cases.
                currentActivity.change_state(sharkTransaction, "open.running");
            }
            
            // putAll overwrites matching keys: a process context {a=1, b=2} merged with {b=3}
            // becomes {a=1, b=3}, and keys only in the old map stay.
            processContextMap.putAll(contextMap);
            activityContextMap.putAll(contextMap);
            curentProcess.set_process_context(sharkTransaction, processContextMap);
            currentActivity.set_process_context(sharkTransaction, activityContextMap);
            // Runs after both context writes, so the activity result is built from the merged
            // activity map.
            SharkFunctions.SetActivityResult(sharkTransaction, currentActivity, activityContextMap);
            
            //komplecja i commit
            currentActivity.complete(sharkTransaction);
            // Commit comes after complete, so the state change and the context writes go in one
            // commit. result becomes true only here, so on a normal return the method always
            // returns true and failures arrive as exceptions.
            sharkTransaction.commit();
            result = true;
        } catch (Exception e) {
            throw e;
        } finally {
            // Disconnect runs before clearing because it still uses the transaction. An exception
            // thrown here replaces any exception already leaving the try block.
            try {
                if (ea != null) {
                    ea.disconnect(sharkTransaction);
                }
                if (sharkTransaction != null) {
                    // Also reached when commit was never called, so after a failure the
                    // transaction is cleared without being committed.
                    SharkFunctions.ClearSharkTransaction(sharkTransaction);
                }
            } catch (Exception e) {
                throw e;
            }
        }
        return result;
    }
    
    /**
     * Wykonuje akceptacje aktywnosci o nadanych parametrach, przypisuje do procesu podany kontekst i konczy aktywnosc, bez commitu transakcji
     *
     * @param sharkTransaction
     * @param processId
     * @param activityId
     * @param userId
     * @param contextMap
     * @return
     */
    static public Boolean acceptTaskAndSetVariable(SharkTransaction sharkTransaction, String processId, String activityId, String userId, Map<String, String> contextMap, String taskId) throws Exception {
        
        // Works inside the caller's transaction: it neither commits nor clears it and only
        // disconnects ea. Unlike the overload above, a null activityId is passed straight to the
        // lookups.
        String username = null;
        String password = null;
        ExecutionAdministration ea = null;
        WfProcess curentProcess = null;
        WfActivity currentActivity = null;
        WfAssignment currentAssignment = null;
        
        Boolean result = false;
        
        try {
            
            //logowanie do silnika
            username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction,
                    username,
                    password,
                    "KlientTestowy", null);
            
            //pobranie procesu i kontekstu
            curentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
            Map<String, String> processContextMap = curentProcess.process_context(sharkTransaction);
            
            //pobranie aktywnosci i kontekstu
            currentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
            currentAssignment = SharkFunctions.GetWfAssignment(sharkTransaction, ea, processId, activityId, userId);
            
            Map<String, String> activityContextMap = currentActivity.process_context(sharkTransaction);
            
            //akceptacja i przypisanie parametrow
            if (!currentAssignment.get_accepted_status(sharkTransaction)) {
                currentActivity.change_state(sharkTransaction, "open.running");
            }
            
            processContextMap.putAll(contextMap);
            activityContextMap.putAll(contextMap);
            // Both the process and the activity context receive contextMap.
            curentProcess.set_process_context(sharkTransaction, processContextMap);
            currentActivity.set_process_context(sharkTransaction, activityContextMap);
            SharkFunctions.SetActivityResult(sharkTransaction, currentActivity, activityContextMap);
            
            //komplecja
            currentActivity.complete(sharkTransaction);
            // The caller decides on commit; this method only reports true once complete has
            // returned without an exception.
            result = true;
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // Only the administration session is closed here; the transaction is left to the
                // caller.
                if (ea != null) {
                    ea.disconnect(sharkTransaction);
                }
            } catch (Exception e) {
                throw e;
            }
        }
        return result;
    }
    
    /**
     * Ustawia zmienna towar_odebrano_mies w procesie i aktywnosci, ale nie commituje transakcji
     *
     * @param sharkTransaction
     * @param processId
     * @param activityId
     * @param contextMap
     * @return
     */
    static public Boolean setVariable(SharkTransaction sharkTransaction, String processId, String activityId, Map<String, String> contextMap) throws Exception {
        
        // Although it takes a whole map, only the towar_odebrano_mies entry is copied. Other keys
        // are ignored, and a missing key puts null under that name.
        String username = null;
        String password = null;
        ExecutionAdministration ea = null;
        WfProcess curentProcess = null;
        WfActivity curentActivity = null;
        try {
            //logowanie do silnika
            username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction,
                    username,
                    password,
                    "KlientTestowy", null);
            
            //pobranie procesu i kontekstu
            curentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
            Map<String, String> processContextMap = curentProcess.process_context(sharkTransaction);
            
            curentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
            curentActivity.process_context(sharkTransaction);
            
            String miesiac = contextMap.get("towar_odebrano_mies");
            
            processContextMap.put("towar_odebrano_mies", miesiac);
            
            curentProcess.set_process_context(sharkTransaction, processContextMap);
            // The activity is given the whole process map, not its own context.
            curentActivity.set_process_context(sharkTransaction, processContextMap);
        } catch (Exception e) {
            throw e;
        }
        // No commit happens here; both writes rest on the caller's transaction.
        return true;
    }
    
    /**
     * Creates, commits and clears its own transaction. It falls back to the ActivityId process
     * variable when activityId is null, and writes every entry of contextMap rather than one key.
     */
    static public Boolean setVariable(String processId, String activityId, Map<String, String> contextMap) throws Exception {
        
        String username = null;
        String password = null;
        
        SharkTransaction sharkTransaction = null;
        ExecutionAdministration ea = null;
        
        WfProcess curentProcess = null;
        WfActivity curentActivity = null;
        
        try {
            //logowanie do silnika
            username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            sharkTransaction = Shark.getInstance().createTransaction();
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction,
                    username,
                    password,
                    "KlientTestowy", null);
            
            //pobranie procesu i kontekstu
            curentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
            
            Map<String, String> processContextMap = curentProcess.process_context(sharkTransaction);
            if (activityId == null) {
                activityId = processContextMap.get("ActivityId");
            }
            
            log.debug("ProcessId " + processId);
            log.debug("ActivityId : " + activityId);
            curentActivity = SharkFunctions.GetWfActivity(sharkTransaction, ea, processId, activityId);
            curentActivity.process_context(sharkTransaction);
            processContextMap.putAll(contextMap);
            curentProcess.set_process_context(sharkTransaction, processContextMap);
            // Both targets receive the same merged process map, so a key set in contextMap also
            // appears in the activity context.
            curentActivity.set_process_context(sharkTransaction, processContextMap);
            sharkTransaction.commit();
        } catch (Exception e) {
            throw e;
        } finally {
            if (ea != null) {
                ea.disconnect(sharkTransaction);
            }
            // Called without a null check, so it also runs when createTransaction failed and
            // sharkTransaction is still null.
            SharkFunctions.ClearSharkTransaction(sharkTransaction);
        }
        return true;
    }
    
    /**
     * Reads the process context in a transaction of its own. It commits even though nothing was
     * written, then disconnects and clears in finally. The returned map is the one read inside
     * that transaction.
     */
    static public Map<String, String> getProcessVariable(String processId) throws Exception {
        
        String username = null;
        String password = null;
        
        SharkTransaction sharkTransaction = null;
        ExecutionAdministration ea = null;
        
        WfProcess curentProcess = null;
        
        try {
            //logowanie do silnika
            username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            sharkTransaction = Shark.getInstance().createTransaction();
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction,
                    username,
                    password,
                    "KlientTestowy", null);
            
            //pobranie procesu i kontekstu
            curentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
            Map<String, String> processContextMap = curentProcess.process_context(sharkTransaction);
            
            
            sharkTransaction.commit();
            return processContextMap;
        } catch (Exception e) {
            throw e;
            
        } finally {
            try {
                if (ea != null) {
                    ea.disconnect(sharkTransaction);
                }
                SharkFunctions.ClearSharkTransaction(sharkTransaction);
            } catch (Exception e) {
                throw e;
            }
        }
    }
    
    /**
     * Read-only variant for a caller's transaction: it does no commit, no disconnect and no
     * clearing.
     */
    static public Map<String, String> getProcessVariable(SharkTransaction sharkTransaction, String processId) throws Exception {
        
        String username = null;
        String password = null;
        
        ExecutionAdministration ea = null;
        
        WfProcess curentProcess = null;
        
        try {
            //logowanie do silnika
            username = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME").replaceAll("[\"]", "");
            password = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD").replaceAll("[\"]", "");
            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(sharkTransaction,
                    username,
                    password,
                    "KlientTestowy", null);
            
            //pobranie procesu i kontekstu
            curentProcess = SharkFunctions.GetWfProcess(sharkTransaction, ea, processId);
            Map<String, String> processContextMap = curentProcess.process_context(sharkTransaction);
            return processContextMap;
        } catch (Exception e) {
            throw e;
            
        }
    }
    
    /**
     * processId is the process instance to match; procId is the suffix that selects the index
     * table pm_idx_<procId>. The connection opened here is released in finally, also when the
     * query fails.
     */
    public static ArrayList<HashMap<String, String>> getProcessAndActivitiesInfo(String processId, String procId) throws Exception {
        Connection con = null;
        ArrayList<HashMap<String, String>> result = null;
        try {
            
            con = InternalDataBase.connect();
            // escape quotes so the id cannot break out of the SQL literal
            String safeProcessId = processId == null ? null : processId.replace("'", "''");
            // The suffix becomes part of a table name, not a quoted literal, so it is checked
            // against a strict pattern before the query is built. For example, procId abc_1 yields
            // table pm_idx_abc_1.
            checkTableSuffix(procId);
            // Joins each process to its state, its definition, its activities with their states,
            // and its assignments, plus the index row for the same process. One row comes out per
            // activity and assignment pair, so an activity with three assignments gives three
            // rows, and at most 20 rows are returned. A null processId becomes the text null
            // inside the quoted literal.
            String query = "select processdefinitions.processdefinitionid as procDefId, processes.id as procid,processes.name as procname,processes.description as procdescription, resourcerequesterid, processes.created as processcreate, processes.laststatetime as processlaststatetime,"
                    + "processes.limittime as processlimittime, processstates.name as statename,  activities.id as activityid,"
                    + " activities.processid, activities.name as activityname, activitystates.name as activitystate, "
                    + "activities.resourceid as activityuser,"
                    + "activities.activated as activityActivated, activities.accepted as activityAccepted, activities.laststatetime as activityLastStateTime, activities.limittime as activityLimitTime,"
                    + " pm_idx_" + procId + ".osoba_odbierajaca , assignmentstable.resourceid as assignmentuser"
                    + " from processes,processdefinitions, processstates , activities,activitystates, pm_idx_" + procId + " , assignmentstable"
                    + " WHERE "
                    + "activitystates.objectid = activities.state and "
                    + "processes.id = activities.processid and "
                    + "processes.state = processstates.objectid and "
                    + "processdefinition =  processdefinitions.objectid and "
                    + "pm_idx_" + procId + ".processId = processes.id  and "
                    + "assignmentstable.activityid = activities.id  and "
                    + "pm_idx_" + procId + ".processId = '" + safeProcessId + "' LIMIT 20 OFFSET 0";
            // Rows come back as maps keyed by column name, with SQL NULLs as empty strings.
            result = InternalDataBase.executeQuery(con, query);
        } catch (Exception e) {
            throw e;
            
        } finally {
            // distconnect ignores a null connection, so a failed connect leaves nothing to release
            // here.
            InternalDataBase.distconnect(con);
        }
        return result;
    }
    
    /**
     * Allows only ASCII letters, digits, underscore and dollar, at least one character. A null,
     * empty or a-b suffix throws IllegalArgumentException.
     */
    private static void checkTableSuffix(String suffix) {
        if (suffix == null || !suffix.matches("[A-Za-z0-9_$]+")) {
            throw new IllegalArgumentException("Invalid process definition id: " + suffix);
        }
    }
}
