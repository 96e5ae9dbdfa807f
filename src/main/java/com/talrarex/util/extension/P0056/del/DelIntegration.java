/*
 * Looks up a user's default CPK and SBU through a stored procedure run by HrSystemIntegration. It
 * returns them as one "CPK;SBU" string, or null when the procedure gives no result.
 */
package com.talrarex.util.extension.P0056.del;

import com.talrarex.util.extension.P0056.HrSystemIntegration;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class DelIntegration {

    public static Logger log = Logger.getLogger(DelIntegration.class);

    public static String getDefaultCpkSbu(String userLogin) {

        // The call string comes from the Shark engine properties; when it is missing or empty, the
        // built-in default below is used.
        String procedureCall = Shark.getInstance().getProperties().getProperty("DELEGACJE_PROC_STRING");
        if (StringUtils.isEmpty(procedureCall)) {
            procedureCall = "{Call LDAP00FREAD(?,?,?,?,?)}";
        }
        log.debug("PROC String: " + procedureCall);

        // A login without "/" has no element 1, and this line throws
        // ArrayIndexOutOfBoundsException.
        userLogin = userLogin.split("/")[1]; // NEED TO REMOVE OU (UN/DEMO) to get DEMO
        log.debug("Login: " + userLogin);
        // Each entry pairs an output parameter name with its type; CPK and SBU are later read from
        // the result map by these names.
        ArrayList<Object[]> outParameters = new ArrayList<>();
        outParameters.add(new Object[]{"IP", "integer"});
        outParameters.add(new Object[]{"MAIL", "string"});
        outParameters.add(new Object[]{"SBU", "string"});
        outParameters.add(new Object[]{"CPK", "string"});
        HashMap<String, Object> results = HrSystemIntegration.procedureCheckIfAccountIsIndividual(procedureCall, outParameters, userLogin);
        if (results != null && results.size() != 0) {
            // CPK comes first, then SBU, separated by ";".
            return results.get("CPK").toString() + ";" + results.get("SBU").toString();
        }
        return null;
    }
}
