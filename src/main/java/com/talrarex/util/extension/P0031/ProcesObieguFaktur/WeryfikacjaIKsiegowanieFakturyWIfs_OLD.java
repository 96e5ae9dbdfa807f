package com.talrarex.util.extension.P0031.ProcesObieguFaktur;

import com.talrarex.util.Integrations.IntegrationIFS;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * The invoice's loading into IFS that the payment plan builds on: the rows of the payment plan
 * (term, amount and authorisation of each row of the plan's table, ";"-separated) go to IFS's
 * procedure Insert_Ext_Paym_Plan_Row_Data, one call a row. In test mode (test) the plan is sent
 * under the load id "test".
 */
public class WeryfikacjaIKsiegowanieFakturyWIfs_OLD {

	public static Logger log = Logger.getLogger(WeryfikacjaIKsiegowanieFakturyWIfs_OLD.class);

	public static boolean test = false;

	/**
	 * "ok" once IFS has taken every row of the plan, else the error of the first row that it refused.
	 */
	public static String Insert_Ext_Paym_Plan_Row_Data(HashMap<String, Object> dane, Connection con) throws Exception {
		String[] terms = dane.get("term_plat_tab").toString().split(";");
		String[] amounts = dane.get("kwota_plat_tab").toString().split(";", -1);
		String[] authorisations = dane.get("autoryzacja_tab").toString().split(";", -1);
		for (int i = 0; i < terms.length; i++) {
			ArrayList<Object[]> parameters = new ArrayList<Object[]>();
			parameters.add(new Object[] { dane.get("company"), "IN" });
			parameters.add(new Object[] { dane.get("load_id"), "IN" });
			parameters.add(new Object[] { dane.get("invoice_type"), "IN" });
			parameters.add(new Object[] { dane.get("invoice_no"), "IN" });
			parameters.add(new Object[] { dane.get("identity"), "IN" });
			parameters.add(new Object[] { dane.get("currency"), "IN" });
			parameters.add(new Object[] { dane.get("curr_rate"), "IN" });
			parameters.add(new Object[] { terms[i], "IN" });
			parameters.add(new Object[] { amounts[i], "IN" });
			parameters.add(new Object[] { authorisations[i], "IN" });
			parameters.add(new Object[] { "proc_result", "OUT" });
			HashMap<String, String> odp = IntegrationIFS.executeProcedure("Insert_Ext_Paym_Plan_Row_Data", parameters, con);
			if (odp == null || "false".equalsIgnoreCase(odp.get("proc_result")) || "err".equalsIgnoreCase(odp.get("proc_result"))) {
				String status = "Zapis wiersza planu płatności - ERROR" + (odp == null ? "" : ", odp z IFS: " + odp.get("proc_result"));
				log.error(status);
				return status;
			}
		}
		return "ok";
	}
}
