/*
 * Form setter that fills the booking fields for the supplier named by the "nip" context value. It
 * runs a query against the account-by-NIP view through SQLTools. It copies konto, subkonto and mpk
 * from the first returned row into the process context, sets the share to 100 and uses the gross
 * amount as the booked net amount. With no matching row, the context comes back unchanged.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.extension.P0050.SQLTools;
import com.valdador.pwfl.form.acceptance.VariablesSetter;
import com.valdador.pwfl.form.stereotype.Setter;
import com.valdador.pwfl.form.util.object.AcceptanceActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;

import java.util.List;
import java.util.Map;

@Setter(description="Setter ustawia dekret dla danego dostawcy")
public class UstawDekretDlaDostawcy implements VariablesSetter {
	/**
	 * The NIP is used as the LIKE pattern with no wildcards added, so it matches exactly unless
	 * the value itself contains % or _.
	 */
	private static final String GET_ACCOUNT = "SELECT * FROM pm_cust_konto_nip_view WHERE nip LIKE '%s'";
	
	@Override
	public Map<String, Object> set(AcceptanceActivityForm form, CustomParameter... args) {
		Map<String, Object> mProcessMap = form.getProcessContext();
		String nip = (String) mProcessMap.get("nip");
		// apostrofy podwajane, aby wartość nie wyszła poza literał SQL
		String query = String.format(GET_ACCOUNT, nip == null ? null : nip.replace("'", "''"));
		
		SQLTools sqlTools = new SQLTools();
		List<Map<String, Object>> dbData = sqlTools.selectQuery(query);
		if (dbData.size() > 0) {
			Map<String, Object> dbRecord = dbData.get(0);
			
			mProcessMap.put("konto", dbRecord.get("konto"));
			mProcessMap.put("subkonto", dbRecord.get("subkonto"));
			mProcessMap.put("mpk", dbRecord.get("mpk"));
			mProcessMap.put("procent", "100");
			String sBrutto = mProcessMap.get("kwota_brutto_w_walucie").toString();
			mProcessMap.put("kwota_netto_w_walucie_dekret", sBrutto);
		}

		return mProcessMap;
	}
}
