/*
 * Reads the XLSFile entry from the current activity's APPLICATION_DATA extended attribute to
 * locate a workbook. Then, for each account number in the semicolon-separated input, it queries
 * the workbook's konta sheet for WYMAGANA DOKUMENTACJA values. The distinct values are returned as
 * one comma-joined string in o_Dokumentacja. The engine session must be connected before the
 * process and attribute lookups, and it is disconnected in the finally block on every path. The
 * workbook is only opened after that session has closed.
 */
package com.talrarex.util.extension;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class CheckAppendix {
    
    private static final String DRIVER_NAME = "sun.jdbc.odbc.JdbcOdbcDriver";
    public static Logger log = Logger.getLogger(CheckAppendix.class);

    /**
     * Parameters follow the engine's tool-agent convention: each AppParameter carries its value in
     * the_value, and results are written back by assigning the_value of o_Dokumentacja.
     */
    public static void execute(AppParameter p_SharkTransaction,
			AppParameter p_ProcessId,
			AppParameter p_ActivityId,
			AppParameter i_NazwaPromocj,
			AppParameter o_Dokumentacja)
			throws ClassNotFoundException {
        SharkTransaction t = (SharkTransaction) p_SharkTransaction.the_value;
        String sXLSFilePath = "";
        String processId = (String) p_ProcessId.the_value;
        String activityId = (String) p_ActivityId.the_value;
        String sNazwaPromocji = (String) i_NazwaPromocj.the_value;
        // Quote characters are stripped from the configured user name, so a property written as
        // "admin" yields admin.
        String username = Shark.getInstance().getProperties().getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]", "");
        String password = SystemProperties.getPassword(DefinedSystemParameter.ADMIN_PASSWORD);

        ExecutionAdministration ea = null;
        try {

            ea = Shark.getInstance().getAdminInterface().getExecutionAdministration();
            ea.connect(username, password, "KlientTestowy", null);
            WfProcess wfProcess = ea.getProcess(t, processId);
            String sProcName = wfProcess.manager().name();
            String sProcessDefId = Shark.getInstance().getAdminInterface().getAdminMisc().getProcessMgrProcDefId(t, sProcName);
            SharkFunctions.getPackageManager().getPackageByWfProcess(wfProcess).getWorkflowProcess(sProcessDefId);
            // Each row of the returned array is a name/value pair, with the attribute name at
            // index 0 and its value at index 1.
            String[][] ValName = Shark.getInstance().getAdminInterface().getAdminMisc().getActivitiesExtendedAttributeNameValuePairs(t, processId, activityId);
            for (int j = 0; j < ValName.length; j++) {
                if (ValName[j][0].compareToIgnoreCase("APPLICATION_DATA") == 0) {
                    String sAppData = ValName[j][1];
                    // APPLICATION_DATA is read as one key=value pair per line. For example, the
                    // line XLSFile=/data/a.xls maps XLSFile to /data/a.xls. Lines without an
                    // equals sign are ignored, and any text after a second equals sign is not
                    // kept.
                    String[] sVariables = sAppData.split("\n");
                    HashMap<String, String> hmVariable = new HashMap<String, String>();
                    for (int i = 0; i < sVariables.length; i++) {
                        String[] sVariable = sVariables[i].split("=");
                        if (sVariable.length > 1) {
                            hmVariable.put(sVariable[0], sVariable[1]);
                        }
                    }
                    // If the attribute appears more than once, the last one wins. If it lacks an
                    // XLSFile line, the path becomes null. If the attribute is absent, the path
                    // stays empty.
                    sXLSFilePath = hmVariable.get("XLSFile");
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and the workbook queries below are skipped, so the
            // output keeps its incoming value.
            log.error("Exception:" + e.getLocalizedMessage(), e);
            return;
        } finally {
            if (ea != null) {
                try {
                    ea.disconnect();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // For example, "111 X;222" yields two entries. Only the text before the first space of
        // each entry is used as the account number, so the queries use 111 and 222.
        String[] asNumeryKonta = sNazwaPromocji.split(";");

        // Throws ClassNotFoundException to the caller when the bridge driver class is not
        // available on the runtime.
        Class.forName(DRIVER_NAME);
        Connection con = null;
        String sAppendix = "";
        String sQuery = "";

        // The workbook path from APPLICATION_DATA is placed directly into the ODBC connection
        // string, so the sheet can be queried with SQL.
        String DATABASE_URL = "jdbc:odbc:Driver={Microsoft Excel Driver (*.xls)};DBQ=" + sXLSFilePath + ";DriverID=22;READONLY=false";

        // Tracks values already added, so each documentation entry appears once, even when several
        // accounts share it.
        HashMap hmAppendics = new HashMap();

        try {
            for (int k = 0; k < asNumeryKonta.length; k++) {
                String[] sNumeryKonta = asNumeryKonta[k].split(" ");
                // A fresh connection is opened for each account and closed at the end of that
                // iteration. Setting con to null afterwards keeps the finally block from closing
                // it a second time.
                con = DriverManager.getConnection(DATABASE_URL);
                sQuery = "select DISTINCT \"WYMAGANA DOKUMENTACJA\" from [konta$] where \"NR KONTA\" = ?";
                PreparedStatement stmt = con.prepareStatement(sQuery);
                stmt.setString(1, sNumeryKonta[0]);
                ResultSet rs = stmt.executeQuery();
                String sNazwaProm = "";
                while (rs.next()) {
                    String sAppx = rs.getString("WYMAGANA DOKUMENTACJA");
                    // Worked example: the first account returns A and B, and the second returns B
                    // and C. The result is "A, B, C", with a separator written only before entries
                    // after the first. Matching is case-sensitive.
                    if (!hmAppendics.containsKey(sAppx)) {
                        if (!(sAppendix.compareToIgnoreCase("") == 0)) {
                            sAppendix += ", ";
                        }
                        sAppendix += sAppx;
                        hmAppendics.put(sAppx, "TRUE");
                    }
                }
                rs.close();
                stmt.close();
                con.close();
                con = null;
            }
            // Assigned only after every account has been queried, so an SQLException leaves
            // o_Dokumentacja at its incoming value.
            o_Dokumentacja.the_value = sAppendix;
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }
}
